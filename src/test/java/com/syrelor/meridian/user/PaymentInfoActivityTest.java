/*
 * Drives the payment info screen as Ben: it logs in, opens the screen from the main launcher, and
 * checks the first row of each of its three lists (cards, addresses, phones). Each edit test taps
 * a first row, builds the edit screen from the intent that the tap started, changes fields, saves,
 * and hands RESULT_OK back by hand. It then waits for the list to show the new values. The
 * activities are built one by one with Robolectric, so results pass between them only through the
 * explicit receiveResult calls.
 */
package com.syrelor.meridian.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.syrelor.meridian.MainActivityTest;
import com.syrelor.meridian.PortalTest;
import com.syrelor.meridian.litetuition.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PaymentInfoActivityTest extends PortalTest {

    /** The launcher's "Payment info" for Ben, once its three lists are loaded. */
    private PaymentInfoActivity paymentInfo() throws Exception {
        logIn("ben@example.com", "secret2");
        Activity main = MainActivityTest.launch();
        click(main, R.id.main_payment_info_button);
        PaymentInfoActivity info = Robolectric.buildActivity(PaymentInfoActivity.class, started(main)).setup().get();
        // A RecyclerView has no child rows until its data arrives and is laid out, so row() gives
        // null until then. Waiting on all three lists keeps every test from reading an empty list.
        waitFor(() -> row(info, R.id.payment_info_cards_list) != null && row(info, R.id.payment_info_addresses_list) != null
                && row(info, R.id.payment_info_phones_list) != null);
        return info;
    }

    private static View row(Activity activity, int listId) {
        // Only the first laid-out child is read, not an adapter position. The cast fails if listId
        // is not a RecyclerView.
        return ((RecyclerView) activity.findViewById(listId)).getChildAt(0);
    }

    /** Taps the list's first row and starts the edit screen it opens. */
    private static <T extends Activity> T edit(PaymentInfoActivity info, int listId, Class<T> screen) {
        row(info, listId).performClick();
        Intent intent = started(info);
        // Checking the target class before building means a row that opens the wrong screen fails
        // here, with both class names in the message.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Saves the edit screen and hands its result back to payment info. */
    private static void save(Activity edit, int buttonId, PaymentInfoActivity info) {
        click(edit, buttonId);
        waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Activities that Robolectric builds separately do not pass results to each other, so the
        // result is delivered by hand. edit.getIntent() is the request intent that receiveResult
        // matches against what payment info started for a result. No result data is passed, so
        // payment info has to act on RESULT_OK alone.
        shadowOf(info).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
    }

    @Test
    public void launcherShowsMyCardsAddressesAndPhones() throws Exception {
        PaymentInfoActivity info = paymentInfo();
        View card = row(info, R.id.payment_info_cards_list), address = row(info, R.id.payment_info_addresses_list);
        assertEquals("**** **** **** 4242", text(card, R.id.payment_item_card_number));
        assertEquals("12 / 2030", text(card, R.id.payment_item_card_exp));
        assertEquals("12 Market St", text(address, R.id.address_item_street));
        assertEquals("San Francisco, California, United States", text(address, R.id.address_item_city));
        assertEquals("94103", text(address, R.id.address_item_mail_code));
        assertEquals("+1 415 555 0100", text(row(info, R.id.payment_info_phones_list), R.id.phone_text_number));
        assertEquals("Mobile", text(row(info, R.id.payment_info_phones_list), R.id.phone_text_type));
    }

    @Test
    public void editedCardExpiryIsSavedAndShownAfterReload() throws Exception {
        PaymentInfoActivity info = paymentInfo();
        NewCardActivity edit = edit(info, R.id.payment_info_cards_list, NewCardActivity.class);
        assertEquals("**** 4242", text(edit, R.id.new_card_last4));
        assertEquals("12", text(edit, R.id.card_month_edit));
        // The list is expected to show the month as typed, with no leading zero: month 3 and year
        // 2031 must read "3 / 2031" after the reload.
        type(edit, R.id.card_month_edit, "3");
        type(edit, R.id.card_year_edit, "2031");
        save(edit, R.id.new_card_save_button, info);
        waitFor(() -> text(row(info, R.id.payment_info_cards_list), R.id.payment_item_card_exp).equals("3 / 2031"));
    }

    @Test
    public void editedAddressWithAPickedCityIsSavedAndShownAfterReload() throws Exception {
        PaymentInfoActivity info = paymentInfo();
        NewAddressActivity edit = edit(info, R.id.payment_info_addresses_list, NewAddressActivity.class);
        assertEquals("San Francisco", text(edit, R.id.address_city_edit));
        assertEquals("94103", text(edit, R.id.address_mail_code_edit));
        click(edit, R.id.address_city_edit);
        Intent pick = started(edit);
        CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class, pick).setup().get();
        type(search, R.id.city_search_edit, "toron");
        waitFor(() -> row(search, R.id.city_search_list) != null);
        row(search, R.id.city_search_list).performClick();
        // The search screen's own result code and intent are forwarded unchanged, with pick as the
        // request intent, so the edit screen receives the chosen city.
        shadowOf(edit).receiveResult(pick, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        type(edit, R.id.address_address_edit, "1 Bay St");
        save(edit, R.id.new_address_save_button, info);
        waitFor(() -> text(row(info, R.id.payment_info_addresses_list), R.id.address_item_city).equals("Toronto, Ontario, Canada"));
        assertEquals("1 Bay St", text(row(info, R.id.payment_info_addresses_list), R.id.address_item_street));
    }

    @Test
    public void editedPhoneIsSavedAndShownAfterReload() throws Exception {
        PaymentInfoActivity info = paymentInfo();
        NewPhoneActivity edit = edit(info, R.id.payment_info_phones_list, NewPhoneActivity.class);
        Spinner type = edit.findViewById(R.id.new_phone_spinner_phone_type);
        assertEquals("Mobile", type.getSelectedItem().toString());
        assertEquals("+1 415 555 0100", text(edit, R.id.new_phone_input_phone_number));
        type(edit, R.id.new_phone_input_phone_number, "+1 415 555 0199");
        // Index 2 is the spinner's third entry, which the later wait expects to be shown as "Fax".
        type.setSelection(2);
        save(edit, R.id.new_phone_save_button, info);
        // The row is fetched only once, so the wait below depends on the reloaded list rebinding
        // this same first child view.
        View phone = row(info, R.id.payment_info_phones_list);
        waitFor(() -> text(phone, R.id.phone_text_type).equals("Fax"));
        assertEquals("+1 415 555 0199", text(phone, R.id.phone_text_number));
    }

    @Test
    public void unknownCardTypeShowsThePlainCardIconAndAllFourDigits() throws Exception {
        // The number is changed while holding the data object's lock and before paymentInfo(), so
        // the very first card load already sees it. This only works if the second user in the data
        // is Ben, since his first card is the one read back.
        synchronized (portal.data()) {
            portal.data().getJSONArray("users").getJSONObject(1).getJSONArray("cards").getJSONObject(0).put("number", "6011000990130424");
        }
        PaymentInfoActivity info = paymentInfo();
        ImageView icon = row(info, R.id.payment_info_cards_list).findViewById(R.id.payment_item_image_card);
        assertEquals(R.drawable.creditcard, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Masking still keeps the last four digits, here 0424 from 6011000990130424, on both the
        // list row and the edit screen.
        assertEquals("**** **** **** 0424", text(row(info, R.id.payment_info_cards_list), R.id.payment_item_card_number));
        NewCardActivity edit = edit(info, R.id.payment_info_cards_list, NewCardActivity.class);
        assertEquals("**** 0424", text(edit, R.id.new_card_last4));
        ImageView big = edit.findViewById(R.id.new_card_image);
        assertEquals(R.drawable.creditcard, shadowOf(big.getDrawable()).getCreatedFromResId());
    }
}
