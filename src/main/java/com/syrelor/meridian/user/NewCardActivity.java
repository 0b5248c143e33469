/*
 * Form for a payment card, saved through the inherited loader. onCreate checks the EXTRA_REQUEST
 * extra from PaymentInfoActivity. In edit mode it hides the number and CVC fields, shows the
 * card's icon and last four digits, and prefills the expiry. onSaveCardClicked then sends only the
 * expiry for an existing card, or the expiry plus number and CVC for a new one.
 */
package com.syrelor.meridian.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a card, or, opened with REQUEST_EDIT_CARD, changes the expiry of the card in the extras.
 * Returns RESULT_OK once the server has saved it.
 */
public class NewCardActivity extends UserInfoFormActivity {
    /**
     * Used both as the EXTRA_REQUEST value and as the request code, which PaymentInfoActivity
     * matches to reload its cards.
     */
    public static final int REQUEST_EDIT_CARD = 5;

    private EditText cardNumberEdit;
    private EditText cardMonthEdit;
    private EditText cardYearEdit;
    private EditText cardCvcEdit;
    private int cardId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForm(R.layout.activity_new_card);

        cardNumberEdit = (EditText) findViewById(R.id.card_number_edit);
        cardMonthEdit = (EditText) findViewById(R.id.card_month_edit);
        cardYearEdit = (EditText) findViewById(R.id.card_year_edit);
        cardCvcEdit = (EditText) findViewById(R.id.card_cvc_edit);

        Intent intent = getIntent();
        if (intent.getIntExtra(PaymentInfoActivity.EXTRA_REQUEST, -1) == REQUEST_EDIT_CARD) {
            // A saved card keeps its number, so it shows by its type icon and last four digits.
            cardId = intent.getIntExtra(PaymentInfoActivity.EXTRA_CARD_ID, -1);
            cardNumberEdit.setVisibility(View.GONE);
            cardCvcEdit.setVisibility(View.GONE);
            // Indexed by card type id, so 2 picks amex_big. An id of 0, a negative id or an id of
            // 4 or more falls back to the generic creditcard icon.
            int[] icons = {R.drawable.creditcard, R.drawable.visa_big, R.drawable.amex_big, R.drawable.mastercard_big};
            int cardTypeId = intent.getIntExtra(PaymentInfoActivity.EXTRA_CARD_TYPE_ID, 0);
            ImageView imageCard = (ImageView) findViewById(R.id.new_card_image);
            imageCard.setImageResource(cardTypeId > 0 && cardTypeId < icons.length ? icons[cardTypeId] : icons[0]);
            imageCard.setVisibility(View.VISIBLE);
            TextView textLast4 = (TextView) findViewById(R.id.new_card_last4);
            textLast4.setText("**** " + intent.getStringExtra(PaymentInfoActivity.EXTRA_LAST4));
            textLast4.setVisibility(View.VISIBLE);
            // The expiry is shown as a plain integer, so month 3 appears as "3". A missing extra
            // shows "0".
            cardMonthEdit.setText(String.valueOf(intent.getIntExtra(PaymentInfoActivity.EXTRA_EXP_MONTH, 0)));
            cardYearEdit.setText(String.valueOf(intent.getIntExtra(PaymentInfoActivity.EXTRA_EXP_YEAR, 0)));
        }
    }

    public void onSaveCardClicked(View v) {
        JSONObject requestBody = new JSONObject();
        try {
            // The expiry is sent as the typed strings, not as numbers.
            requestBody.put("exp_month", cardMonthEdit.getText().toString());
            requestBody.put("exp_year", cardYearEdit.getText().toString());
            // cardId stays -1 only for a new card, so only then are the number and CVC sent. An
            // edit changes the expiry alone.
            if (cardId == -1) {
                requestBody.put("number", cardNumberEdit.getText().toString());
                requestBody.put("cvc", cardCvcEdit.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loader.save("card", ApiUrls.getCardUrl(this), cardId, requestBody);
    }
}
