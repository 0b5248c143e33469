/*
 * Lists the user's phone numbers and opens NewPhoneActivity to edit the tapped one. bindPhone
 * stores the whole phone JSONObject on the holder and shows its number and type text. onClick
 * reads the id, number and type id back from that stored object and starts the editor for a
 * result, so the context must be an Activity.
 */
package com.syrelor.meridian.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelor.meridian.litetuition.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<JSONObject> phones;

    PhoneAdapter(Context context, List<JSONObject> phones) {
        this.context = context;
        this.phones = phones;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhoneViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhone((PhoneViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return phones.size();
    }

    public void bindPhone(PhoneViewHolder holder, int position) {
        JSONObject phone = phones.get(position);
        try {
            // The object is stored first, so the click handler has it even if a later display key
            // is missing.
            holder.setPhone(phone);
            holder.setNumber(phone.getString("number"));
            // The shown type is the phone_number_type string, while onClick sends
            // phone_number_type_id.
            holder.setType(phone.getString("phone_number_type"));
        } catch (JSONException jException) {
            jException.printStackTrace();
        }
    }

    public PhoneViewHolder createPhoneViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.phone_item, parent, false);
        return new PhoneViewHolder(view);
    }

    class PhoneViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Null until bindPhone runs for this holder.
         */
        private JSONObject phone;

        PhoneViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        void setNumber(String number) {
            TextView text = (TextView) itemView.findViewById(R.id.phone_text_number);
            text.setText(number);
        }

        void setPhone(JSONObject phone) {
            this.phone = phone;
        }

        void setType(String phoneType) {
            TextView text = (TextView) itemView.findViewById(R.id.phone_text_type);
            text.setText(phoneType);
        }

        @Override
        public void onClick(View v) {
            // If any of the three keys is missing, JSONException is thrown before
            // startActivityForResult, so the tap only prints the trace.
            try {
                Intent intent = new Intent(context, NewPhoneActivity.class);
                // The value 6 is used both as the request extra and as the request code, so the
                // hosting activity's onActivityResult sees 6.
                intent.putExtra("request", 6);
                intent.putExtra("phone_id", phone.getInt("id"));
                intent.putExtra("number", phone.getString("number"));
                intent.putExtra("type_id", phone.getInt("phone_number_type_id"));
                ((Activity) context).startActivityForResult(intent, 6);
            } catch (JSONException jException) {
                jException.printStackTrace();
            }
        }
    }
}
