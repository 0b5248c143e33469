/*
 * Supplies the rows of a card-picking Spinner from a list of card JSONObjects. The closed view and
 * the drop-down rows each inflate their own layout and reuse convertView when one is given. Both
 * fill the row through bindCardView, which picks the brand icon and the masked number from the
 * card type id and the last four digits.
 */
package com.syrelor.meridian.user;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CardSpinnerAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Log tag for JSON errors raised in bindCardView.
     */
    private final String TAG = "cards adapter";

    public CardSpinnerAdapter(Context context, ArrayList<JSONObject> cards) {
        // The resource id is 0 because getView and getDropDownView inflate their own layouts
        // instead of using ArrayAdapter's default one.
        super(context, 0, cards);
    }

    private void bindCardView(ImageView imageCard, TextView textNumber, JSONObject card) {
        // format number text depending on card type
        try {
            // Both keys are read before the switch, so if either is missing the row is left
            // unchanged and the error is only logged.
            int cardTypeId = card.getInt("stripe_account_card_type_id");
            String last4 = card.getString("last4");
            switch (cardTypeId) {
                case 1:
                    // visa
                    imageCard.setImageResource(R.drawable.visa);
                    textNumber.setText("**** **** **** " + last4);
                    break;
                case 2:
                    // amex
                    imageCard.setImageResource(R.drawable.amex);
                    // Type 2 uses a 4-6-5 grouping, so last4 "1005" shows as "**** ****** *1005";
                    // types 1 and 3 use four groups of four.
                    textNumber.setText("**** ****** *" + last4);
                    break;
                case 3:
                    // mastercard
                    imageCard.setImageResource(R.drawable.mastercard);
                    textNumber.setText("**** **** **** " + last4);
                    break;
            }
        } catch (JSONException jException) {
            Log.d(TAG, jException.toString());
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        JSONObject card = getItem(position);

        if (convertView == null) {
            // Drop-down rows use their own layout but the same view ids as getView, so one binder
            // serves both.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_card_dropdown_item, parent, false);
        }

        ImageView imageCard = (ImageView) convertView.findViewById(R.id.pledge_card_icon);
        TextView textNumber = (TextView) convertView.findViewById(R.id.pledge_card_number);
        bindCardView(imageCard, textNumber, card);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        JSONObject card = getItem(position);

        // check if existing view is being reused, inflate view otherwise
        if (convertView == null) {
            // The closed Spinner shows the selected card with this layout.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_card_item, parent, false);
        }

        // lookup view components
        ImageView imageCard = (ImageView) convertView.findViewById(R.id.pledge_card_icon);
        TextView textNumber = (TextView) convertView.findViewById(R.id.pledge_card_number);
        bindCardView(imageCard, textNumber, card);

        return convertView;
    }
}
