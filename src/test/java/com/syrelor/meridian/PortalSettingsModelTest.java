package com.syrelor.meridian;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PortalSettingsModelTest extends PortalTest {

    private List<Object> fetchLogo() {
        final List<Object> heard = new ArrayList<>();
        PortalSettingsModel settings = new PortalSettingsModel();
        settings.addObserver((observable, logo) -> heard.add(logo));
        settings.fetchSiteLogo(RuntimeEnvironment.getApplication());
        waitFor(() -> !heard.isEmpty());
        return heard;
    }

    @Test
    public void observerGetsTheSiteLogoUrl() {
        assertEquals("http://localhost:8077/api/file/logo.png", fetchLogo().get(0));
    }

    @Test
    public void observerGetsNoImageWithoutALogoSetting() throws Exception {
        synchronized (portal.data()) {
            portal.data().put("settings", new JSONArray());
        }
        assertEquals("no_image", fetchLogo().get(0));
    }
}
