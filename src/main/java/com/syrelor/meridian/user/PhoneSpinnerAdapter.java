package com.syrelor.meridian.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spinner adapter for choosing a phone. The type label is derived from phone_number_type_id rather
 * than from a stored label.
 */
public class PhoneSpinnerAdapter extends ArrayAdapter<JSONObject> {

    public PhoneSpinnerAdapter(Context context, ArrayList<JSONObject> phones) {
        // Resource 0 because both views inflate their own layouts.
        super(context, 0, phones);
    }

    private void bindPhoneView(View view, JSONObject phone) {
        // get the phone number and type views
        TextView textNumber = (TextView) view.findViewById(R.id.spinner_phone_number);
        // Both layouts use the same ids, so one bind method serves the closed spinner and its
        // dropdown.
        TextView textType = (TextView) view.findViewById(R.id.spinner_phone_type);

        try {
            textNumber.setText(phone.getString("number"));
            textType.setText(FormatUtils.getPhoneTypeLabel(getContext(), phone.getInt("phone_number_type_id")));
        } catch (JSONException jException) {
            // A missing key leaves the texts as the layout or a reused view had them.
            jException.printStackTrace();
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        JSONObject phone = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_phone_dropdown_item, parent, false);
        }

        bindPhoneView(convertView, phone);

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        JSONObject phone = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_phone_item, parent, false);
        }

        bindPhoneView(convertView, phone);

        return convertView;
    }
}
