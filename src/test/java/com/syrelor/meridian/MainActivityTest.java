/*
 * Finds the launcher activity through the package manager's launch intent, then checks that each
 * of its four top buttons starts the matching screen. The static launch helper is also the entry
 * point other tests use to open the app.
 */
package com.syrelor.meridian;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.syrelor.meridian.campaignSearch.SearchCampaignResultActivity;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.login.LoginActivity;
import com.syrelor.meridian.user.PaymentInfoActivity;
import com.syrelor.meridian.user.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The activity the manifest names as the launcher, started as the host starts it. */
    public static Activity launch() throws ClassNotFoundException {
        // The launcher class is read from the launch intent the manifest declares for this
        // package, so the launcher's class name is not written into the test. The same intent is
        // passed to buildActivity, and setup runs it through create, start and resume.
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void launcherOpensEachTopScreen() throws Exception {
        Activity main = launch();
        int[] buttons = {R.id.main_search_button, R.id.main_login_button, R.id.main_profile_button, R.id.main_payment_info_button};
        Class<?>[] screens = {SearchCampaignResultActivity.class, LoginActivity.class, ProfileActivity.class, PaymentInfoActivity.class};
        // buttons and screens are parallel arrays, so the click at index i must start screens[i].
        // getNextStartedActivity removes the intent it returns, so each check sees only the latest
        // click.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
