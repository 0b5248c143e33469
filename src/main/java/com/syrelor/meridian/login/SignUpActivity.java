package com.syrelor.meridian.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User signup activity
 */
public class SignUpActivity extends AppCompatActivity {

    /*
    Private Properties
     */

    // Log Label
    private final String logTag = "SignUp";
    // Request queue for network calls
    private RequestQueue requestQueue;
    // profile first name field
    private EditText firstNameField;
    // profile last name field
    private EditText lastNameField;
    // profile email field
    private EditText emailField;
    // profile password field
    private EditText passwordField;
    // profile confirm password field
    private EditText passwordConfirmField;


    /*
    Submit JSON user profile to server for registration
     */
    private void submitSignUp(String firstName,
                              String lastName,
                              String email,
                              String password,
                              String passwordConfirm) {

        String url = ApiUrls.getRegisterUrl(this);
        // Build the post param
        JSONObject param = new JSONObject();
        try {
            // Add user info to JSON request
            param.put("first_name", firstName);
            param.put("last_name", lastName);
            param.put("email", email);
            param.put("password", password);
            // password_confirm is still sent even though it already equals password at this point.
            param.put("password_confirm", passwordConfirm);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,                                        // URL to submit user profile
                    param,                                      // Post param for user profile
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // If the sign up is successful
                            if (response != null) {
                                // Only a non-null response counts as success. A failed request is
                                // only logged, and the form stays open with its input.
                                onSignUpSuccess();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(logTag, error.toString());
                        }
                    });

            // Add request to the queue.
            requestQueue.add(request);

        }catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /*
    Show sign up success message, then return to previous activity
     */
    private void onSignUpSuccess(){
        Toast.makeText(this, getResources().getString(R.string.signup_message_success), Toast.LENGTH_SHORT).show();
        // finish() returns to the screen that started sign-up, such as LoginActivity. The new
        // account is not logged in here.
        finish();

    }


    /*
    On Create activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Init profile fields
        firstNameField = (EditText) findViewById(R.id.signup_first_name_edit);
        lastNameField = (EditText) findViewById(R.id.signup_last_name_edit);
        emailField = (EditText) findViewById(R.id.signup_email_edit);
        passwordField = (EditText) findViewById(R.id.signup_password_edit);
        passwordConfirmField = (EditText) findViewById(R.id.signup_password_confirm_edit);

        // Init request queue
        requestQueue = Volley.newRequestQueue(this);
    }


    /*
    On menu option selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar home button closes the form the same way Back does, discarding the
                // input.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    On signup button is clicked
    */
    public void onSignUpClicked(View v){
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String passwordConfirm = passwordConfirmField.getText().toString();

        // Every field must be non-empty, the email must pass isValidEmail, and the two passwords
        // must match exactly, including case. Otherwise nothing is sent.
        if ((firstName.isEmpty() || lastName.isEmpty() || !FormatUtils.isValidEmail(email) || password.isEmpty() ||
                passwordConfirm.isEmpty()) || (!password.equals(passwordConfirm))) {
            // Incorrect input, alert user
            Toast.makeText(this, "Please double check your field", Toast.LENGTH_SHORT).show();
        } else {
            // Input is formatted, submit it
            submitSignUp(firstName, lastName, email, password, passwordConfirm);
        }
    }
}
