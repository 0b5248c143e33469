/*
 * Checks how the payment-info screen recovers from a refused saved token. A stale token placed in
 * the default preferences makes the screen's request fail. That failure must clear the token, show
 * the auth-error toast and start the login screen for a result with request code 21. After a real
 * login and a returned result code of 150, the phone list loads one row.
 */
package com.syrelor.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.login.LoginActivity;
import com.syrelor.meridian.user.PaymentInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class UserInfoModelTest extends PortalTest {

    @Test
    public void refusedStaleTokenIsClearedAndTheLoginReloadsTheLists() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the token and account id are stored before the launcher
        // and the payment screen start.
        prefs.edit().putString("auth_token", "stale").putInt("stripe_account_id", 32).commit();
        Activity main = MainActivityTest.launch();
        click(main, R.id.main_payment_info_button);
        PaymentInfoActivity info = Robolectric.buildActivity(PaymentInfoActivity.class, started(main)).setup().get();
        // Waiting for the first toast makes sure the refused reply has been handled before the
        // started-for-result intent is read.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        IntentForResult login = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(21, login.requestCode);
        assertEquals(info.getString(R.string.pledge_volley_auth_error), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("auth_token"));
        logIn("ben@example.com", "secret2");
        // 150 is the result code LoginActivityTest expects from a successful login. The login
        // screen never returns it here, so the test hands it back to the payment screen itself.
        shadowOf(info).receiveResult(login.intent, 150, null);
        RecyclerView phones = info.findViewById(R.id.payment_info_phones_list);
        waitFor(() -> phones.getChildCount() == 1);
    }
}
