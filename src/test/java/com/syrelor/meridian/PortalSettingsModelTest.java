package com.syrelor.meridian;

import static org.junit.Assert.assertEquals;

import com.syrelor.meridian.litetuition.R;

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
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "file/logo.png", fetchLogo().get(0));
    }

    @Test
    public void observerGetsNoImageWithoutALogoSetting() throws Exception {
        synchronized (portal.data()) {
            portal.data().put("settings", new JSONArray());
        }
        assertEquals("no_image", fetchLogo().get(0));
    }
}
