/*
 * Shows a list of address JSON objects in a RecyclerView, with one address_item row per object.
 * Each row shows the object's street1, city_full and mail_code fields. onCreateViewHolder builds a
 * row through newAddressHolder, and onBindViewHolder passes the holder and position to
 * bindAddress, which reads that entry from the list given to the constructor. Tapping a row sends
 * its address as a JSON string to NewAddressActivity, started for a result, so the hosting context
 * must be an Activity.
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

class AddressAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The list is kept by reference, so the adapter sees changes the caller makes to it after it
     * is notified.
     */
    private List<JSONObject> items;

    AddressAdapter(Context context, List<JSONObject> items) {
        this.context = context;
        this.items = items;
    }
    @Override
    public int getItemCount() { return items.size(); }

    class AddressViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        JSONObject address;
        AddressViewHolder(View view) {
            super(view);
            // The holder itself handles clicks on the whole row view.
            view.setOnClickListener(this);
        }
        void setStreet(String street) {
            TextView strView = itemView.findViewById(R.id.address_item_street);
            strView.setText(street);
        }
        void setAddress(JSONObject address) { this.address = address; }
        void setCity(String city) {
            TextView cityView = itemView.findViewById(R.id.address_item_city);
            cityView.setText(city);
        }
        void setMailCode(String mailCode) {
            TextView codeView = itemView.findViewById(R.id.address_item_mail_code);
            codeView.setText(mailCode);
        }
        @Override
        public void onClick(View view) {
            // The value 11 goes both into the "request" extra and into the request code, so the
            // hosting Activity's onActivityResult receives it with the result.
            Intent intent = new Intent(context, NewAddressActivity.class);
            intent.putExtra("request", 11);
            intent.putExtra("address_json", address.toString());
            ((Activity)context).startActivityForResult(intent, 11);
        }
    }
    public void bindAddress(AddressViewHolder holder, int position) {
        JSONObject address = items.get(position);
        try {
            // The address is stored before the text lookups, so a tap still sends the object even
            // if a getString call below throws and skips the remaining fields.
            holder.setAddress(address);
            holder.setStreet(address.getString("street1"));
            holder.setCity(address.getString("city_full"));
            holder.setMailCode(address.getString("mail_code"));
        } catch (JSONException j) { j.printStackTrace(); }
    }
    public AddressViewHolder newAddressHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout parameters from the XML apply.
        View view = LayoutInflater.from(context).inflate(R.layout.address_item, parent, false);
        return new AddressAdapter.AddressViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAddress((AddressViewHolder)holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newAddressHolder(parent, viewType);
    }
}
