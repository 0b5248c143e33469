/*
 * Form for one phone number. It is prefilled from the phone_id, number and type_id extras. Saving
 * through the inherited loader sends the number and a type id derived from the spinner position.
 */
package com.syrelor.meridian.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the phone given by "phone_id", "number" and "type_id". Returns RESULT_OK once the server
 * has saved it.
 */
public class NewPhoneActivity extends UserInfoFormActivity {
    private EditText phoneNumberEdit;
    private Spinner phoneTypeSpinner;
    /**
     * Holds -1 when no phone_id extra was passed.
     */
    private int phoneId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupForm(R.layout.activity_new_phone);

        phoneNumberEdit = (EditText) findViewById(R.id.new_phone_input_phone_number);
        phoneTypeSpinner = (Spinner) findViewById(R.id.new_phone_spinner_phone_type);
        // Spinner entries come in R.array.phone_type order, and the id-to-position offset below
        // depends on that order.
        ArrayAdapter<CharSequence> phoneTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.phone_type, android.R.layout.simple_spinner_item);
        phoneTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneTypeSpinner.setAdapter(phoneTypeAdapter);

        // A missing number extra leaves the field empty. A missing type_id selects the first
        // entry.
        phoneId = getIntent().getIntExtra("phone_id", -1);
        phoneNumberEdit.setText(getIntent().getStringExtra("number"));
        // Phone type ids start at 1 and spinner positions at 0.
        phoneTypeSpinner.setSelection(getIntent().getIntExtra("type_id", 1) - 1);
    }

    public void onSavePhoneClicked(View v) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("number", phoneNumberEdit.getText().toString());
            // Reverses the offset from onCreate: type_id 2 selects position 1, and saving position
            // 1 sends 2.
            requestBody.put("phone_number_type_id", phoneTypeSpinner.getSelectedItemPosition() + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loader.save("phone", ApiUrls.getPhoneUrl(this), phoneId, requestBody);
    }
}
