/*
 * Exercises the pledge screen as reached from a campaign detail screen, both for a logged-in user
 * and for the inline sign-up form, and checks the pledge the portal records. The pledge helper
 * fetches the campaign JSON directly from the portal's search endpoint, builds the detail screen
 * from it, and clicks a reward row or the free-amount button. lastPledge reads the newest entry of
 * the portal's pledges array while holding its lock. Cards, addresses and totals arrive by
 * separate requests, so tests poll for them before checking values or contributing.
 */
package com.syrelor.meridian.pledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.syrelor.meridian.PortalTest;
import com.syrelor.meridian.campaignDetail.CampaignDetailActivity;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.login.LoginActivity;
import com.syrelor.meridian.user.CitySearchActivity;
import com.syrelor.meridian.user.NewCardActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PledgeActivityTest extends PortalTest {

    /** Opens the campaign's detail screen as a search result does, then its reward row (or, for -1, "Pledge any amount"). */
    private static PledgeActivity pledge(String campaign, int reward) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);
        JSONObject found;
        // The filters parameter is the URL-encoded JSON object {"name": campaign}. The first
        // element of the returned array is used, so the name must match at least one campaign.
        try (InputStream in = new URL(base + "campaign/?filters=" + URLEncoder.encode("{\"name\":\"" + campaign + "\"}", "UTF-8")).openStream()) {
            found = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CampaignDetailActivity.class);
        // These two extras, the campaign JSON as a string and its id, are all the detail screen is
        // built from here.
        intent.putExtra("campaign_json_array", found.toString());
        intent.putExtra("campaign_id", found.getInt("id"));
        Activity detail = Robolectric.buildActivity(CampaignDetailActivity.class, intent).setup().get();
        ViewGroup rewards = detail.findViewById(R.id.campaign_detail_rewards_layout);
        // A reward of -1 clicks the pledge button. Otherwise reward is a child index in the
        // rewards layout, where 0 is the first reward and 1 is the second, which has shipping.
        assertTrue((reward < 0 ? detail.findViewById(R.id.campaign_detail_pledge_button) : rewards.getChildAt(reward)).performClick());
        return Robolectric.buildActivity(PledgeActivity.class, started(detail)).setup().get();
    }

    /** The stand-in's last recorded pledge. */
    private JSONObject lastPledge() throws Exception {
        synchronized (portal.data()) {
            JSONArray pledges = portal.data().getJSONArray("pledges");
            // With an empty pledges array the index is -1, and getJSONObject throws JSONException.
            return pledges.getJSONObject(pledges.length() - 1);
        }
    }

    /** Waits until the logged-in form has its card and shows the total. */
    private static void waitForCardAndTotal(PledgeActivity pledge, String total) {
        // A count of 1 is the logged-in user's one card. The total text must match exactly, for
        // example "$45 USD".
        waitFor(() -> ((Spinner) pledge.findViewById(R.id.pledge_spinner_cards)).getCount() == 1
                && text(pledge, R.id.pledge_review_total_contribution).equals(total));
    }

    @Test
    public void loggedInPledgeForARewardWithShippingIsRecorded() throws Exception {
        logIn("ben@example.com", "secret2");
        PledgeActivity pledge = pledge("Math Kit", 1);
        // 45 = the reward's $40 price + $5 shipping to the user's saved address.
        waitForCardAndTotal(pledge, "$45 USD");
        assertEquals("$40 USD", text(pledge, R.id.pledge_review_reward_price));
        assertEquals("$5 USD", text(pledge, R.id.pledge_review_reward_shipping));
        click(pledge, R.id.pledge_contribute_button);
        waitFor(pledge::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pledge).getResultCode());
        JSONObject recorded = lastPledge();
        // Joining the fields into one string lets a single assertion show them all: person 2,
        // amount 45, pledge level 2, address 1 and phone 1.
        assertEquals("2 45 2 1 1", recorded.getInt("person_id") + " " + recorded.getInt("amount") + " " + recorded.getInt("pledge_level_id")
                + " " + recorded.getInt("shipping_address_id") + " " + recorded.getInt("phone_number_id"));
    }

    @Test
    public void rewardWithoutShippingIsPledgedWithoutAddressOrPhone() throws Exception {
        logIn("ben@example.com", "secret2");
        PledgeActivity pledge = pledge("Math Kit", 0);
        waitFor(() -> ((Spinner) pledge.findViewById(R.id.pledge_spinner_cards)).getCount() == 1);
        assertEquals(View.GONE, pledge.findViewById(R.id.pledge_address_container).getVisibility());
        click(pledge, R.id.pledge_contribute_button);
        waitFor(pledge::isFinishing);
        // get returns JSONObject.NULL for an absent id, and its toString is "null". The first
        // reward therefore records amount 10, level 1 and no shipping address.
        assertEquals("10 1 null", lastPledge().get("amount") + " " + lastPledge().get("pledge_level_id") + " " + lastPledge().get("shipping_address_id"));
    }

    @Test
    public void freeAmountIsPostedOnlyFromTheScaleFactorUp() throws Exception {
        logIn("ben@example.com", "secret2");
        PledgeActivity pledge = pledge("Math Kit", -1);
        View contribute = pledge.findViewById(R.id.pledge_contribute_button);
        // Typed again until the scale factor 1.5 has arrived
        waitFor(() -> {
            type(pledge, R.id.pledge_contribution_amount_edit, "1");
            return !contribute.isEnabled();
        });
        type(pledge, R.id.pledge_contribution_amount_edit, "2");
        assertTrue(contribute.isEnabled());
        waitFor(() -> ((Spinner) pledge.findViewById(R.id.pledge_spinner_cards)).getCount() == 1);
        click(pledge, R.id.pledge_contribute_button);
        waitFor(pledge::isFinishing);
        // A free amount is recorded with its typed value and a null pledge level.
        assertEquals("2 null", lastPledge().get("amount") + " " + lastPledge().get("pledge_level_id"));
    }

    @Test
    public void inlinePledgeRegistersThenOpensTheLoginScreenPrefilled() throws Exception {
        PledgeActivity pledge = pledge("Math Kit", 1);
        // fields and ids are parallel arrays of twelve entries: five for sign-up, four for the
        // card, two for the address and one for the phone.
        String[] fields = {"Dana", "Lee", "dana@example.com", "pw123", "pw123", "5555555555554444", "12", "2031", "123", "1 Main St", "14201", "716 555 0199"};
        int[] ids = {R.id.signup_first_name_edit, R.id.signup_last_name_edit, R.id.signup_email_edit, R.id.signup_password_edit,
                R.id.signup_password_confirm_edit, R.id.card_number_edit, R.id.card_month_edit, R.id.card_year_edit, R.id.card_cvc_edit,
                R.id.address_address_edit, R.id.address_mail_code_edit, R.id.new_phone_input_phone_number};
        for (int i = 0; i < ids.length; i++) {
            type(pledge, ids[i], fields[i]);
        }
        // The city is picked on a screen started for a result. The test types "buff", taps the one
        // match, and hands that screen's result code and intent back to the pledge screen.
        click(pledge, R.id.address_city_edit);
        Intent cityIntent = shadowOf(pledge).getNextStartedActivityForResult().intent;
        CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class, cityIntent).setup().get();
        type(search, R.id.city_search_edit, "buff");
        RecyclerView cities = search.findViewById(R.id.city_search_list);
        waitFor(() -> cities.getChildCount() == 1);
        cities.getChildAt(0).performClick();
        shadowOf(pledge).receiveResult(cityIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        assertEquals("Buffalo", text(pledge, R.id.address_city_edit));
        // Shipping becomes $8 for the chosen city, so the recorded amount further down is 40 + 8 =
        // 48.
        assertEquals("$8 USD", text(pledge, R.id.pledge_review_reward_shipping));
        click(pledge, R.id.pledge_contribute_button);
        // peek does not remove the intent, so getNextStartedActivityForResult on the next line
        // takes the same login intent.
        waitFor(() -> shadowOf(pledge).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(LoginActivity.class.getName()));
        ShadowActivity.IntentForResult login = shadowOf(pledge).getNextStartedActivityForResult();
        // 22 is one of the request codes LoginActivityTest uses to prefill the login fields, and
        // here it carries the email and password just registered.
        assertEquals(22, login.requestCode);
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        assertEquals(loginActivity.getString(R.string.login_inline_success_message), snackbar(loginActivity));
        assertEquals("dana@example.com pw123", text(loginActivity, R.id.login_login_email_edit) + " " + text(loginActivity, R.id.login_login_password_edit));
        JSONObject recorded = lastPledge();
        // Person 4 is the newly registered user, 48 is the total, and address 2 and phone 2 are
        // the ones created in the inline form.
        assertEquals("4 48 2 2 2", recorded.getInt("person_id") + " " + recorded.getInt("amount") + " " + recorded.getInt("pledge_level_id")
                + " " + recorded.getInt("shipping_address_id") + " " + recorded.getInt("phone_number_id"));
    }

    @Test
    public void invalidInlineFieldsSendNothing() throws Exception {
        PledgeActivity pledge = pledge("Math Kit", 0);
        type(pledge, R.id.signup_first_name_edit, "Dana");
        type(pledge, R.id.signup_last_name_edit, "Lee");
        type(pledge, R.id.signup_email_edit, "dana@example.com");
        type(pledge, R.id.signup_password_edit, "pw123");
        type(pledge, R.id.signup_password_confirm_edit, "pw124");
        // The confirmation differs from the password, so the screen shows the failure snackbar and
        // never shows its loading layout.
        click(pledge, R.id.pledge_contribute_button);
        assertEquals(pledge.getString(R.string.signup_message_failed), snackbar(pledge));
        assertEquals(View.GONE, pledge.findViewById(R.id.pledge_loading_layout).getVisibility());
        synchronized (portal.data()) {
            // The users array still holds its three sample entries, so no registration request
            // reached the portal.
            assertEquals(3, portal.data().getJSONArray("users").length());
        }
    }

    @Test
    public void rewardWithShippingWithoutASavedAddressIsRefusedByThePortal() throws Exception {
        logIn("cleo@example.com", "secret3");
        PledgeActivity pledge = pledge("Math Kit", 1);
        // This user has a card but no saved address, so the total of $40 has no shipping. The
        // portal's refusal text must then appear in the snackbar, and the screen stays open.
        waitForCardAndTotal(pledge, "$40 USD");
        View card = ((Spinner) pledge.findViewById(R.id.pledge_spinner_cards)).getSelectedView();
        assertEquals("**** ****** *0005", text(card, R.id.pledge_card_number));
        click(pledge, R.id.pledge_contribute_button);
        waitFor(() -> "That shipping address is not yours".equals(snackbar(pledge)));
        assertFalse(pledge.isFinishing());
    }

    @Test
    public void shippingOnlyForAnotherCountryIsNotCharged() throws Exception {
        synchronized (portal.data()) {
            // The second reward's shipping is replaced with one option for country 2 only, costing
            // 1. The user's saved address does not get that option, so shipping shows $0 and the
            // total stays at $40.
            portal.data().getJSONArray("campaigns").getJSONObject(0).getJSONArray("rewards").getJSONObject(1).put("shipping", new JSONArray()
                    .put(new JSONObject().put("shipping_option_type_id", 2).put("country_id", 2).put("subcountry_id", JSONObject.NULL).put("cost", 1)));
        }
        logIn("ben@example.com", "secret2");
        PledgeActivity pledge = pledge("Math Kit", 1);
        waitFor(() -> ((Spinner) pledge.findViewById(R.id.pledge_spinner_address)).getSelectedItem() != null);
        // One more idle lets the shipping recalculation that follows the address selection finish
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$0 USD $40 USD", text(pledge, R.id.pledge_review_reward_shipping) + " " + text(pledge, R.id.pledge_review_total_contribution));
    }

    @Test
    public void addingACardRefetchesTheCardSpinner() throws Exception {
        logIn("ben@example.com", "secret2");
        PledgeActivity pledge = pledge("Math Kit", 1);
        Spinner cards = pledge.findViewById(R.id.pledge_spinner_cards);
        waitFor(() -> cards.getCount() == 1);
        click(pledge, R.id.pledge_add_card_button);
        ShadowActivity.IntentForResult add = shadowOf(pledge).getNextStartedActivityForResult();
        // The add-card button starts NewCardActivity for a result with request code 1.
        assertEquals(1, add.requestCode);
        NewCardActivity card = Robolectric.buildActivity(NewCardActivity.class, add.intent).setup().get();
        type(card, R.id.card_number_edit, "378282246310005");
        type(card, R.id.card_month_edit, "3");
        type(card, R.id.card_year_edit, "2032");
        type(card, R.id.card_cvc_edit, "1234");
        click(card, R.id.new_card_save_button);
        waitFor(card::isFinishing);
        // Only the card screen's result code is passed back. The pledge screen then shows the
        // card-added snackbar and fetches the cards again, which gives two.
        shadowOf(pledge).receiveResult(add.intent, shadowOf(card).getResultCode(), null);
        assertEquals(pledge.getString(R.string.pledge_card_added_snackbar), snackbar(pledge));
        waitFor(() -> cards.getCount() == 2);
        click(pledge, R.id.pledge_contribute_button);
        waitFor(pledge::isFinishing);
        synchronized (portal.data()) {
            // users index 1 is the logged-in user (id 2), and the pledge must use the card id of
            // that user's newest card.
            JSONArray saved = portal.data().getJSONArray("users").getJSONObject(1).getJSONArray("cards");
            assertEquals(saved.getJSONObject(saved.length() - 1).getInt("stripe_account_card_id"), lastPledge().getInt("stripe_account_card_id"));
        }
    }

    @Test
    public void addingAnAddressMovesShippingAndThePledgeToIt() throws Exception {
        logIn("ben@example.com", "secret2");
        PledgeActivity pledge = pledge("Math Kit", 1);
        waitForCardAndTotal(pledge, "$45 USD");
        // As the address screen saves it: Toronto, where only the $15 shipping for anywhere applies
        synchronized (portal.data()) {
            // Address id 7 in city 5 is appended to the logged-in user's addresses, so the address
            // screen itself never has to run.
            portal.data().getJSONArray("users").getJSONObject(1).getJSONArray("addresses")
                    .put(new JSONObject().put("address_id", 7).put("city_id", 5).put("street1", "1 Bay St").put("mail_code", "M5J 2N8"));
        }
        click(pledge, R.id.pledge_add_address_button);
        // Returning RESULT_OK from the address screen makes the pledge screen refetch addresses
        // and move to the new one, which raises the total from $45 to $55 ($40 + $15).
        shadowOf(pledge).receiveResult(shadowOf(pledge).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitForCardAndTotal(pledge, "$55 USD");
        click(pledge, R.id.pledge_contribute_button);
        waitFor(pledge::isFinishing);
        // Amount 55 with shipping_address_id 7 shows that the pledge went to the new address.
        assertEquals("55 7", lastPledge().get("amount") + " " + lastPledge().get("shipping_address_id"));
    }
}
