/*
 * Lists the contributions to a campaign in a RecyclerView, with one created_transaction_item row
 * per transaction JSON object. bindTransaction reads the first entry of each transaction's backer
 * array to get the reward name, contributor name, amount and date. It falls back to resource
 * strings when pledge_level or person is null. The currency code from setCurrencyIso is read at
 * bind time, so it has to be set before rows are bound. When a backer's person has a shipping
 * address, an info icon is shown, and tapping it gathers that person's name, first address and
 * first phone number into a StringRecord displayed by ContactDialogFragment.
 */
package com.syrelor.meridian.user;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.StringRecord;
import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignTransactionAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * This stays null until setCurrencyIso is called, and it is passed as it is to
     * FormatUtils.formatCurrency for every row.
     */
    private String currencyIso;
    private ArrayList<JSONObject> transactions;
    /**
     * Serves as the log tag for caught JSON errors and is also passed to FormatUtils.formatDate.
     */
    private final String tag = "CampaignTranAdapter";

    CampaignTransactionAdapter(Context context, ArrayList<JSONObject> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    void setCurrencyIso(String currencyIso) { this.currencyIso = currencyIso; }

    class CampaignTransactionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * This is the person bound to this row most recently, and onClick reads it to build the
         * contact details.
         */
        private JSONObject person;
        private ImageView infoIcon;
        CampaignTransactionViewHolder(View view) {
            super(view);
            // Only the info icon is cached; the text views are looked up again on each setter
            // call.
            infoIcon = view.findViewById(R.id.created_transaction_info);
        }
        private void setRewardName(String name) {
            TextView nameView = itemView.findViewById(R.id.created_transaction_reward_name);
            nameView.setText(name);
        }
        /**
         * Receives the backer's person object. The info icon is shown only when that person has a
         * shipping address.
         */
        private void setPerson(JSONObject person)
        {
            this.person = person;
            if (person.isNull("person_shipping_address")) { infoIcon.setVisibility(View.GONE); }
            else { infoIcon.setVisibility(View.VISIBLE); }
            // The click listener is attached on every bind that has a person, so the icon responds
            // only after a person has been bound to the holder.
            infoIcon.setOnClickListener(this);
        }
        private void setAmount(String amount) {
            TextView amountView = itemView.findViewById(R.id.created_transaction_amount);
            amountView.setText(amount);
        }
        private void setDate(String date) {
            String parsedDate = FormatUtils.formatDate(context, date, tag);
            TextView dateView = itemView.findViewById(R.id.created_transaction_date);
            dateView.setText(parsedDate);
        }
        private void setContributorName(String name) {
            TextView nameView = itemView.findViewById(R.id.created_transaction_contributor_name);
            nameView.setText(name);
        }
        @Override
        public void onClick(View view) {
            StringRecord contactDetail = new StringRecord();
            try {
                contactDetail.setName(person.getString("first_name")
                        + " " + person.getString("last_name"));
                // Only the first element of each shipping array is used.
                if (!person.isNull("person_shipping_address")) {
                    JSONArray addrArray = person.getJSONArray("person_shipping_address");
                    JSONObject address = addrArray.getJSONObject(0);
                    contactDetail.setAddressStreet(address.getString("street1"));
                    // The city line joins three fields: for example, city "Springfield",
                    // subcountry "IL" and mail_code "62701" give "Springfield, IL 62701".
                    String cityLine = address.getString("city") + ", " + address.getString("subcountry")
                            + " " + address.getString("mail_code");
                    contactDetail.setAddressCity(cityLine);
                    contactDetail.setAddressCountry(address.getString("country"));
                }
                if (!person.isNull("person_shipping_phone_number")) {
                    JSONArray phoneArray = person.getJSONArray("person_shipping_phone_number");
                    JSONObject phone = phoneArray.getJSONObject(0);
                    contactDetail.setPhoneNumber(phone.getString("number"));
                    contactDetail.setPhoneType(phone.getString("phone_number_type"));
                }
                // A missing key above throws before this line is reached, so the dialog appears
                // only when every field read is present; the cast requires the context to be an
                // AppCompatActivity.
                ContactDialogFragment.newInstance(contactDetail).show(((AppCompatActivity) context).getSupportFragmentManager(),
                        "contact");
            }
            catch (JSONException j) { Log.d(tag, j.toString()); }
        }
    }

    @Override
    public int getItemCount() { return transactions.size(); }

    public void bindTransaction(CampaignTransactionViewHolder holder, int position) {
        JSONObject transaction = transactions.get(position);
        JSONArray backerArray, personArray;
        JSONObject backerinfo, person;
        String rewardName;
        try {
            backerArray = transaction.getJSONArray("backer");
            // Only the first backer entry of a transaction is displayed.
            backerinfo = backerArray.getJSONObject(0);
            if (backerinfo.isNull("pledge_level")) {
                rewardName = context.getResources().getString(
                        R.string.transaction_reward_direct);
                holder.setRewardName(rewardName);
            }
            else {
                JSONArray rewardArray = backerinfo.getJSONArray("pledge_level");
                JSONObject rewardObject = rewardArray.getJSONObject(0);
                holder.setRewardName(rewardObject.getString("name"));
            }
            // With no person, the row shows the transaction_backer_disabled string and hides the
            // info icon directly, because setPerson is not called in this case.
            if (backerinfo.isNull("person")) {
                String anonymous = context.getResources().getString(
                        R.string.transaction_backer_disabled);
                holder.setContributorName(anonymous);
                holder.infoIcon.setVisibility(View.GONE);
            }
            else {
                personArray = backerinfo.getJSONArray("person");
                person = personArray.getJSONObject(0);
                holder.setPerson(person);
                String fullName = person.getString("first_name") + " "
                        + person.getString("last_name");
                holder.setContributorName(fullName);
            }
            // getDouble throws if amount is missing, which also skips the date below; the
            // exception is only logged.
            String amount = FormatUtils.formatCurrency(backerinfo.getDouble("amount"), currencyIso);
            holder.setAmount(amount);
            String date = transaction.getString("created");
            holder.setDate(date);
        }
        catch (JSONException j) { Log.d(tag, j.toString()); }
    }

    public CampaignTransactionViewHolder newTransactionHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.created_transaction_item, parent,
                false);
        return new CampaignTransactionViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTransaction((CampaignTransactionViewHolder)holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newTransactionHolder(parent, viewType);
    }
}
