/*
 * Tests the sign-up screen, reached from the launcher through the login screen's sign-up button. A
 * valid form finishes the screen with the success toast, and the new user can then log in and is
 * saved with id 4. Each of the three invalid forms shows the same toast and leaves the screen
 * open.
 */
package com.syrelor.meridian.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.syrelor.meridian.MainActivityTest;
import com.syrelor.meridian.PortalTest;
import com.syrelor.meridian.litetuition.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SignUpActivityTest extends PortalTest {

    /** The sign-up screen as the login screen's sign-up button opens it. */
    private static SignUpActivity openFromLogin() throws Exception {
        Activity main = MainActivityTest.launch();
        click(main, R.id.main_login_button);
        Activity login = Robolectric.buildActivity(LoginActivity.class, started(main)).setup().get();
        click(login, R.id.login_sign_up_button);
        return Robolectric.buildActivity(SignUpActivity.class, started(login)).setup().get();
    }

    /**
     * fields maps by position onto the five edit ids: first name, last name, email, password, then
     * confirmation. Passing fewer than five values throws ArrayIndexOutOfBoundsException.
     */
    private static void signUp(SignUpActivity signUp, String... fields) {
        int[] ids = {R.id.signup_first_name_edit, R.id.signup_last_name_edit, R.id.signup_email_edit,
                R.id.signup_password_edit, R.id.signup_password_confirm_edit};
        for (int i = 0; i < ids.length; i++) {
            type(signUp, ids[i], fields[i]);
        }
        click(signUp, R.id.signup_button);
    }

    @Test
    public void signUpRegistersAUserWhoCanThenLogIn() throws Exception {
        SignUpActivity signUp = openFromLogin();
        signUp(signUp, "Dora", "Lee", "dora@example.com", "pass4", "pass4");
        waitFor(signUp::isFinishing);
        assertEquals(signUp.getString(R.string.signup_message_success), ShadowToast.getTextOfLatestToast());
        // The login goes through the login screen, so the preferences then hold the new user's id.
        logIn("dora@example.com", "pass4");
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(signUp).getInt("id", -1));
    }

    @Test
    public void missingFieldBadEmailOrDifferentPasswordsShowTheToast() throws Exception {
        SignUpActivity signUp = openFromLogin();
        signUp(signUp, "Dora", "", "dora@example.com", "pass4", "pass4");
        signUp(signUp, "Dora", "Lee", "dora@example", "pass4", "pass4");
        signUp(signUp, "Dora", "Lee", "dora@example.com", "pass4", "pass5");
        // One toast for each refused submit, so three in all: a missing last name, an email
        // without a dotted domain, and passwords that differ.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Please double check your field", ShadowToast.getTextOfLatestToast());
        assertFalse(signUp.isFinishing());
    }
}
