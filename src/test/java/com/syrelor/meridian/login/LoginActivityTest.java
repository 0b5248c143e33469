/*
 * Checks the login screen opened from the launcher. A successful login finishes with result code
 * 150, returns the first name and saves the session. The portal's logo setting is shown, or the
 * logo view is hidden when the setting is missing. Invalid input is stopped before any request,
 * and the portal's error text is shown on a refusal. Request codes 22 and 23 in the starting
 * intent prefill the fields and show a message. A separate test counts Volley CacheDispatcher
 * threads to check that PortalSettingsModel's requests stop their queues.
 */
package com.syrelor.meridian.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.CacheDispatcher;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.syrelor.meridian.MainActivityTest;
import com.syrelor.meridian.PortalSettingsModel;
import com.syrelor.meridian.PortalTest;
import com.syrelor.meridian.litetuition.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends PortalTest {

    /** The login screen as the launcher's log-in button opens it. */
    private static LoginActivity openFromLauncher() throws Exception {
        Activity main = MainActivityTest.launch();
        click(main, R.id.main_login_button);
        return Robolectric.buildActivity(LoginActivity.class, started(main)).setup().get();
    }

    private static void logInAs(LoginActivity login, String email, String password) {
        type(login, R.id.login_login_email_edit, email);
        type(login, R.id.login_login_password_edit, password);
        click(login, R.id.login_login_button);
    }

    @Test
    public void logInSavesTheSessionAndReturnsTheFirstName() throws Exception {
        LoginActivity login = openFromLauncher();
        logInAs(login, "ben@example.com", "secret2");
        waitFor(login::isFinishing);
        // Besides the result, the login saves a token that must be a key in the portal's tokens
        // map for user 2, plus the user id and stripe_account_id in the default preferences.
        assertEquals(150, shadowOf(login).getResultCode());
        assertEquals("Ben", shadowOf(login).getResultIntent().getStringExtra("user_name"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        synchronized (portal.data()) {
            assertEquals(2, portal.data().getJSONObject("tokens").getJSONObject(prefs.getString("auth_token", "")).getInt("user_id"));
        }
        assertEquals(2, prefs.getInt("id", -1));
        assertEquals(32, prefs.getInt("stripe_account_id", -1));
    }

    @Test
    public void showsThePortalsLogoOrHidesItsViewWithoutOne() throws Exception {
        ImageView logo = openFromLauncher().findViewById(R.id.login_site_logo);
        waitFor(() -> logo.getDrawable() instanceof GlideDrawable);
        synchronized (portal.data()) {
            // Replacing settings with an empty array removes the logo setting, so a second login
            // screen must hide its logo view.
            portal.data().put("settings", new JSONArray());
        }
        ImageView none = openFromLauncher().findViewById(R.id.login_site_logo);
        waitFor(() -> none.getVisibility() == View.GONE);
    }

    @Test
    public void portalSettingsRequestsEndTheirQueues() {
        // The test counts the dispatcher threads first, then fires both settings requests. The
        // wait passes only once the scale factor has become 1.5 and the thread count is back at
        // its starting value, which shows that each request's queue was stopped.
        int before = volleyThreads();
        PortalSettingsModel settings = new PortalSettingsModel();
        settings.fetchSiteLogo(RuntimeEnvironment.getApplication());
        settings.fetchScaleFactor(RuntimeEnvironment.getApplication());
        waitFor(() -> settings.scaleFactor == 1.5f && volleyThreads() == before);
    }

    private static int volleyThreads() {
        // Each started Volley RequestQueue runs one CacheDispatcher thread, and getAllStackTraces
        // lists only live threads, so this count follows the number of running queues.
        return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }

    @Test
    public void badEmailOrEmptyPasswordSendsNothing() throws Exception {
        LoginActivity login = openFromLauncher();
        String incorrect = login.getString(R.string.login_status_incorrect_info);
        logInAs(login, "ben@example", "secret2");
        // The email without a dotted domain is refused on the screen, and the incorrect-info
        // snackbar is shown.
        waitFor(() -> incorrect.equals(snackbar(login)));
        logInAs(login, "ben@example.com", "");
        // The empty-password attempt gets half a second. The same snackbar text and an unfinished
        // activity afterwards show that neither attempt logged in.
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(incorrect, snackbar(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsThePortalsMessage() throws Exception {
        LoginActivity login = openFromLauncher();
        logInAs(login, "ben@example.com", "wrong");
        waitFor(() -> "Wrong email or password".equals(snackbar(login)));
    }

    @Test
    public void pledgeRequestsShowTheirMessageAndPrefillTheFields() {
        String[] messages = {"Your pledge went through. Log in to see it.", "Your account was created, but the pledge failed: Card declined"};
        // Each request code picks its message at index request - 22. For 23, the pledge_error
        // extra is part of the shown text.
        for (int request = 22; request <= 23; request++) {
            Intent intent = new Intent().putExtra("intent_request", request).putExtra("email", "ben@example.com")
                    .putExtra("password", "secret2").putExtra("pledge_error", "Card declined");
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
            waitFor(() -> snackbar(login) != null);
            assertEquals(messages[request - 22], snackbar(login));
            assertEquals("ben@example.com", ((EditText) login.findViewById(R.id.login_login_email_edit)).getText().toString());
            assertEquals("secret2", ((EditText) login.findViewById(R.id.login_login_password_edit)).getText().toString());
        }
    }
}
