/*
 * Shows the user's saved payment cards and opens NewCardActivity to edit the tapped one. bindCard
 * pulls the card id, type id, last four digits and expiry from each JSONObject and passes them all
 * to showCard. showCard fills the row and stores the values on the holder. onClick forwards
 * exactly those stored values as extras and starts the editor for a result through the hosting
 * Activity, so the context must be an Activity that handles REQUEST_EDIT_CARD in onActivityResult.
 */
package com.syrelor.meridian.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelor.meridian.litetuition.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PaymentCardAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<JSONObject> cards;

    PaymentCardAdapter(Context context, List<JSONObject> cards) {
        this.context = context;
        this.cards = cards;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((PaymentCardViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    public void bindCard(PaymentCardViewHolder holder, int position) {
        JSONObject card = cards.get(position);
        try {
            // All five values are read before showCard is called, so one missing key skips the
            // whole row update rather than filling it partly.
            holder.showCard(
                    card.getInt("stripe_account_card_id"),
                    card.getInt("stripe_account_card_type_id"),
                    card.getString("last4"),
                    card.getInt("exp_month"),
                    card.getInt("exp_year")
            );
        } catch (JSONException jException) {
            jException.printStackTrace();
        }
    }

    public PaymentCardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.payment_card_item, parent, false);
        return new PaymentCardViewHolder(view);
    }

    class PaymentCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * These are 0 and last4 is null until showCard runs; onClick sends whatever they hold.
         */
        private int cardId, cardTypeId, expMonth, expYear;
        private String last4;

        PaymentCardViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        private void showCard(int cardId, int cardTypeId, String last4, int expMonth, int expYear) {
            // bind view components
            ImageView imageCard = (ImageView) itemView.findViewById(R.id.payment_item_image_card);
            TextView textNumber = (TextView) itemView.findViewById(R.id.payment_item_card_number);
            TextView textExpiry = (TextView) itemView.findViewById(R.id.payment_item_card_exp);

            // format number text depending on card type
            String cardNumber;
            // Type ids 1, 2 and 3 get brand icons; any other id falls to the generic card icon
            // with the four-group mask. Type 2 masks as 4-6-5, so last4 "0005" gives "**** ******
            // *0005".
            switch(cardTypeId) {
                case 1 :
                    // visa
                    imageCard.setImageResource(R.drawable.visa_big);
                    cardNumber = "**** **** **** " + last4;
                    break;
                case 2 :
                    // amex
                    imageCard.setImageResource(R.drawable.amex_big);
                    cardNumber = "**** ****** *" + last4;
                    break;
                case 3 :
                    // mastercard
                    imageCard.setImageResource(R.drawable.mastercard_big);
                    cardNumber = "**** **** **** " + last4;
                    break;
                default :
                    imageCard.setImageResource(R.drawable.creditcard);
                    cardNumber = "**** **** **** " + last4;
                    break;
            }
            textNumber.setText(cardNumber);
            // Month and year are joined as given, with no padding, so month 3 shows as "3 / "
            // followed by the year.
            textExpiry.setText(expMonth + " / " + expYear);

            // The values are stored after the views are set so that onClick can describe the card
            // without the JSON.
            this.cardId = cardId;
            this.cardTypeId = cardTypeId;
            this.last4 = last4;
            this.expMonth = expMonth;
            this.expYear = expYear;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, NewCardActivity.class);
            intent.putExtra(PaymentInfoActivity.EXTRA_CARD_ID, cardId);
            // The same REQUEST_EDIT_CARD value is sent as an extra and used as the request code,
            // so NewCardActivity can tell it is editing and the result comes back under that code.
            intent.putExtra(PaymentInfoActivity.EXTRA_REQUEST, NewCardActivity.REQUEST_EDIT_CARD);
            intent.putExtra(PaymentInfoActivity.EXTRA_CARD_TYPE_ID, cardTypeId);
            intent.putExtra(PaymentInfoActivity.EXTRA_LAST4, last4);
            intent.putExtra(PaymentInfoActivity.EXTRA_EXP_MONTH, expMonth);
            intent.putExtra(PaymentInfoActivity.EXTRA_EXP_YEAR, expYear);
            ((Activity) context).startActivityForResult(intent, NewCardActivity.REQUEST_EDIT_CARD);
        }
    }
}
