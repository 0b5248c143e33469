/*
 * Form for one postal address, saved through the loader that UserInfoFormActivity sets up. Fields
 * are prefilled from the address_json extra, and the city is picked on another screen under
 * request code 12. onSaveAddressClicked sends the city id, street and mail code, and the inherited
 * update then sets RESULT_OK and closes the form.
 */
package com.syrelor.meridian.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds an address, or edits the one passed as "address_json". The city is picked in
 * CitySearchActivity. Returns RESULT_OK once the server has saved it.
 */
public class NewAddressActivity extends UserInfoFormActivity {
    private final String logTag = "NewAddress";
    private EditText streetEdit;
    private EditText cityEdit;
    private EditText mailCodeEdit;
    /**
     * Both ids stay -1 until they are filled from address_json or, for the city, from a city
     * search result.
     */
    private int addressId = -1;
    private int cityId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForm(R.layout.activity_new_address);

        streetEdit = (EditText) findViewById(R.id.address_address_edit);
        cityEdit = (EditText) findViewById(R.id.address_city_edit);
        mailCodeEdit = (EditText) findViewById(R.id.address_mail_code_edit);
        // The city field is set only by picking from CitySearchActivity. Request code 12 ties that
        // reply to onActivityResult.
        cityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(NewAddressActivity.this, CitySearchActivity.class), 12);
            }
        });

        String addressJson = getIntent().getStringExtra("address_json");
        if (addressJson != null) {
            // Keys are read in order, so a missing one stops the rest. For example, without
            // "mail_code" the ids, street and city are still set.
            try {
                JSONObject address = new JSONObject(addressJson);
                addressId = address.getInt("address_id");
                cityId = address.getInt("city_id");
                streetEdit.setText(address.getString("street1"));
                cityEdit.setText(address.getString("city"));
                mailCodeEdit.setText(address.getString("mail_code"));
            } catch (JSONException e) {
                Log.d(logTag, e.toString());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search or a reply without data leaves the city text and id unchanged. A
        // result lacking city_id sets the id to -1.
        if (requestCode == 12 && resultCode == RESULT_OK && data != null) {
            cityEdit.setText(data.getStringExtra("city_name"));
            cityId = data.getIntExtra("city_id", -1);
        }
    }

    public void onSaveAddressClicked(View v) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("city_id", cityId);
            requestBody.put("street1", streetEdit.getText().toString());
            requestBody.put("mail_code", mailCodeEdit.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // addressId is -1 when no address was passed in; otherwise it is the passed address's id.
        loader.save("address", ApiUrls.getAddressUrl(this), addressId, requestBody);
    }
}
