/*
 * Adapts a list of address JSON objects for a spinner, showing street1, city_full and mail_code
 * both in the closed spinner and in its drop-down rows. getView and getDropDownView inflate
 * different layouts, and both fill them through bindView.
 */
package com.syrelor.meridian.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListAdapter extends ArrayAdapter<JSONObject> {
    public AddressListAdapter(Context context, ArrayList<JSONObject> values) {
        // The resource id 0 is never used for inflation, because both view methods inflate their
        // own layouts.
        super(context, 0, values);
    }
    private void bindView(View convertView, JSONObject object) {
        TextView streetView = convertView.findViewById(R.id.spinner_address_street1);
        TextView cityView = convertView.findViewById(R.id.spinner_address_city);
        TextView postalView = convertView.findViewById(R.id.spinner_address_postal_code);
        // If a key is missing, getString throws, the stack trace is printed, and the fields after
        // it keep whatever text the view already had.
        try {
            streetView.setText(object.getString("street1"));
            cityView.setText(object.getString("city_full"));
            postalView.setText(object.getString("mail_code"));
        } catch (JSONException j) {
            j.printStackTrace();
        }
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        JSONObject object = getItem(position);
        // A recycled convertView is reused as it is; a new view is inflated only when it is null.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_address_dropdown_item,
                    parent, false);
        }
        bindView(convertView, object);
        return convertView;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject object = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_address_item,
                    parent, false);
        }
        bindView(convertView, object);
        return convertView;
    }

}
