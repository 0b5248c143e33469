/*
 * Checks the profile screen and the transaction screens that open from it. Each test logs in and
 * builds ProfileActivity, either from the intent the launcher started or from an intent carrying
 * another user's id. It waits for the separately loaded parts before asserting. Campaign rows come
 * from the pager fragment at a tab position, and tapping one starts TransactionActivity. That
 * screen lists the user's own pledges for a backed campaign and every backer for a created one,
 * and a backer's contact dialog can be opened from it.
 */
package com.syrelor.meridian.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.syrelor.meridian.MainActivityTest;
import com.syrelor.meridian.PortalTest;
import com.syrelor.meridian.StringRecord;
import com.syrelor.meridian.litetuition.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProfileActivityTest extends PortalTest {

    /** The launcher's "My profile", as the logged-in user. */
    private static ProfileActivity myProfile(String email, String password) throws Exception {
        logIn(email, password);
        Activity main = MainActivityTest.launch();
        click(main, R.id.main_profile_button);
        return Robolectric.buildActivity(ProfileActivity.class, started(main)).setup().get();
    }

    /** The rows of the campaign tab at position (0 backed, 1 created), once loaded. */
    private static RecyclerView campaignTab(ProfileActivity profile, int position) {
        ViewPager pager = profile.findViewById(R.id.profile_campaign_viewpager);
        // The fragment is looked up by position, which relies on getFragments() listing the
        // pager's fragments in tab order.
        pager.setCurrentItem(position);
        RecyclerView list = profile.getSupportFragmentManager().getFragments().get(position).getView()
                .findViewById(R.id.profile_campaign_recycler_view);
        // childCount counts only laid-out rows, so waiting for one means the tab's campaigns have
        // arrived and been bound.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void myProfileShowsNameBioCompanyLinksAndCreatedCampaigns() throws Exception {
        ProfileActivity profile = myProfile("ana@example.com", "secret1");
        View screen = profile.getWindow().getDecorView();
        LinearLayout links = profile.findViewById(R.id.profile_links_layout);
        ImageView avatar = profile.findViewById(R.id.profile_user_image);
        // Name, company, links and avatar fill in separately, so all four are awaited. The avatar
        // counts as loaded only once the ImageView holds a GlideDrawable.
        waitFor(() -> links.getChildCount() == 2 && !text(screen, R.id.profile_full_name).isEmpty()
                && !text(screen, R.id.profile_user_company).isEmpty() && avatar.getDrawable() instanceof GlideDrawable);
        assertEquals("Ana Rivera", text(screen, R.id.profile_full_name));
        assertEquals("Teacher and maker of science kits for kids.", text(screen, R.id.profile_user_bio));
        assertEquals("Acme Learning", text(screen, R.id.profile_user_company));
        Spanned about = (Spanned) ((TextView) links.getChildAt(1)).getText();
        assertEquals("About us", about.toString());
        // The expected link is the app's API base URL with "api/" replaced by "about", so a base
        // ending in /api/ gives the same root followed by about.
        assertEquals(profile.getString(R.string.api_base_url).replace("api/", "about"), about.getSpans(0, about.length(), URLSpan.class)[0].getURL());
        RecyclerView created = campaignTab(profile, 1);
        // The adapter count covers all 12 created campaigns, while only the first laid-out row is
        // checked for its name, its progress of 6 and its status.
        assertEquals(12, created.getAdapter().getItemCount());
        View first = created.getChildAt(0);
        assertEquals("Math Kit for Curious Kids", text(first, R.id.profile_campaign_name));
        assertEquals(6, ((ProgressBar) first.findViewById(R.id.profile_campaign_progressbar)).getProgress());
        assertEquals("Approved", text(first, R.id.profile_campaign_status));
    }

    @Test
    public void creatorProfileHidesNullBioAndMissingCompany() throws Exception {
        // Logged in as Ana, whose own company is not the creator's
        logIn("ana@example.com", "secret1");
        // Passing user_id opens another person's profile directly, without going through the
        // launcher. Id 3 is expected to be Cleo Tan.
        Intent creator = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", 3);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, creator).setup().get();
        View screen = profile.getWindow().getDecorView();
        // Waiting for both the hidden company and the filled-in name makes sure those loads have
        // finished before the bio's visibility is checked.
        waitFor(() -> profile.findViewById(R.id.profile_user_company).getVisibility() == View.GONE
                && !text(screen, R.id.profile_full_name).isEmpty());
        assertEquals("Cleo Tan", text(screen, R.id.profile_full_name));
        assertEquals(View.GONE, profile.findViewById(R.id.profile_user_bio).getVisibility());
    }

    /** Taps the first campaign of the tab at position and starts the transactions it opens. */
    private static TransactionActivity transactions(ProfileActivity profile, int position) {
        campaignTab(profile, position).getChildAt(0).performClick();
        Intent intent = started(profile);
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class, intent).setup().get();
        // The transaction layout turning visible is taken as the sign that the campaign and its
        // pledges have loaded.
        waitFor(() -> activity.findViewById(R.id.transaction_layout).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void backedCampaignShowsMyPledges() throws Exception {
        TransactionActivity trans = transactions(myProfile("ben@example.com", "secret2"), 0);
        assertEquals("Math Kit for Curious Kids", text(trans, R.id.transaction_campaign_name));
        RecyclerView list = trans.findViewById(R.id.transaction_recycler_view);
        // Exactly one of Ben's pledges is expected, with its reward, date and amount.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Full Kit", text(row, R.id.backed_transaction_reward_name));
        assertEquals("2026-01-07", text(row, R.id.backed_transaction_date));
        assertEquals("$45 USD", text(row, R.id.backed_transaction_pledged_amount));
    }

    @Test
    public void createdCampaignShowsBackersAndTheContactOfOne() throws Exception {
        TransactionActivity trans = transactions(myProfile("ana@example.com", "secret1"), 1);
        RecyclerView list = trans.findViewById(R.id.transaction_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View ben = list.getChildAt(0), hidden = list.getChildAt(1);
        assertEquals("Ben Okafor", text(ben, R.id.created_transaction_contributor_name));
        assertEquals("Full Kit", text(ben, R.id.created_transaction_reward_name));
        assertEquals("2026-01-07", text(ben, R.id.created_transaction_date));
        assertEquals("$45 USD", text(ben, R.id.created_transaction_amount));
        // The second backer shows neither a name nor a reward, and its info button is gone, so no
        // contact can be opened for it.
        assertEquals("Anonymous backer", text(hidden, R.id.created_transaction_contributor_name));
        assertEquals("Direct contribution, no reward", text(hidden, R.id.created_transaction_reward_name));
        assertEquals(View.GONE, hidden.findViewById(R.id.created_transaction_info).getVisibility());
        // performClick returns true only when a click listener ran, so this also checks that the
        // info button is wired.
        assertTrue(ben.findViewById(R.id.created_transaction_info).performClick());
        // Showing the dialog commits a fragment transaction on the main looper. Idling runs that
        // transaction so that findFragmentByTag can find the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        ContactDialogFragment dialog = (ContactDialogFragment) trans.getSupportFragmentManager().findFragmentByTag("contact");
        // The dialog's views live in its own window, so the root view is taken from one of them
        // rather than from the activity.
        View content = dialog.getDialog().findViewById(R.id.transaction_contact_name).getRootView();
        assertEquals("Ben Okafor", text(content, R.id.transaction_contact_name));
        assertEquals("12 Market St", text(content, R.id.transaction_contact_address_street));
        assertEquals("San Francisco, California 94103", text(content, R.id.transaction_contact_address_name));
        assertEquals("United States", text(content, R.id.transaction_contact_address_country));
        assertEquals("+1 415 555 0100 | Mobile", text(content, R.id.transaction_contact_phone));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(dialog.getArguments().getParcelable("contact"), 0);
        // The parcel has to be rewound to 0 before reading, or readParcelable would start at the
        // end of what was just written.
        parcel.setDataPosition(0);
        StringRecord back = parcel.readParcelable(StringRecord.class.getClassLoader());
        // Joining all six fields into one string checks that every field survives the write and
        // the read, in the same order.
        assertEquals("Ben Okafor|12 Market St|San Francisco, California 94103|United States|+1 415 555 0100|Mobile", String.join("|",
                back.getName(), back.getAddressStreet(), back.getAddressCity(), back.getAddressCountry(), back.getPhoneNumber(), back.getPhoneType()));
    }
}
