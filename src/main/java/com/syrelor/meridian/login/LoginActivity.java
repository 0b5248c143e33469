/*
 * Signs a user in with email and password and hands their first name back to the caller.
 * onLoginClicked checks the input and attemptLogin posts the credentials. On success, saveAuth
 * stores the returned token and user id in the default shared preferences, and fetchStripeAccount
 * uses that stored token to request the Stripe account, saves its id, and finishes with result
 * code 150 carrying the first name. The activity also observes a PortalSettingsModel, so update
 * can show or hide the site logo, and onCreate can prefill the fields and show a message depending
 * on the intent_request extra.
 */
package com.syrelor.meridian.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.PortalSettingsModel;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;
import com.syrelor.meridian.network.ArrayRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * User login activity
 */
public class LoginActivity extends AppCompatActivity implements Observer
{

    /*
    Private Properties
     */

    // Requested Queue for network handling
    private RequestQueue requestQueue;
    // Use for logging
    private final String logTag = "Login";
    // Portal settings
    private PortalSettingsModel portalSettings = new PortalSettingsModel();
    // Shared preference for the app
    private SharedPreferences prefs;
    // User email input field
    private EditText emailField;
    // User password input field
    private EditText passwordField;
    // Save the logged in user first name
    private String firstName = "";


    /*
    Login activity on create view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Init Shared Pref
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Init Request queue
        requestQueue = Volley.newRequestQueue(this);
        // The observer is registered before the logo fetch starts, so the fetch result reaches
        // update.
        portalSettings.addObserver(this);
        portalSettings.fetchSiteLogo(this);

        emailField = (EditText) findViewById(R.id.login_login_email_edit);
        passwordField = (EditText) findViewById(R.id.login_login_password_edit);
        Intent rIntent = getIntent();
        // Without the extra the value is -1, which falls to the default case: no message and no
        // prefilled fields.
        int intentRequest = rIntent.getIntExtra("intent_request", -1);
        switch (intentRequest){
            // Shows the inline success message and prefills both fields from the email and
            // password extras.
            case 22: {
                String message = getResources().getString(R.string.login_inline_success_message);
                Snackbar.make(findViewById(android.R.id.content),
                        message,
                        Snackbar.LENGTH_LONG).show();

                emailField.setText(rIntent.getStringExtra("email"));
                passwordField.setText(rIntent.getStringExtra("password"));
                break;
            }
            // Shows the payment error text followed by the pledge_error extra, then prefills the
            // same two fields as case 22.
            case 23:{
                String message = getResources().getString(R.string.login_inline_payment_error);
                Snackbar.make(findViewById(android.R.id.content),
                        message.concat(rIntent.getStringExtra("pledge_error")),
                        Snackbar.LENGTH_LONG).show();

                emailField.setText(rIntent.getStringExtra("email"));
                passwordField.setText(rIntent.getStringExtra("password"));
                break;
            }
            default:
                break;
        }

    }

    /*
    Login user with email address and password,
     */
    private void attemptLogin(final String email, final String password, final View view){
        String url = ApiUrls.getAuthenticateUrl(getApplicationContext());

        // Build the post param
        JSONObject param = new JSONObject();
        try {
            // Add email and password to JSON request
            param.put("email", email);
            param.put("password", password);

            // Sends a POST whose JSON body holds the two keys email and password.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,                                        // URL to login
                    param,                                      // Post param for user email and password
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // If the login credential is valid
                            if (response != null) {
                                // Save login credential
                                saveAuth(response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The indefinite snackbar is anchored to the clicked button's view and
                            // stays until dismissed or replaced.
                            Snackbar.make(view, FormatUtils.parseErrorMessage(error, logTag), Snackbar.LENGTH_INDEFINITE).show();
                        }
                    });

            // Add request to the queue.
            requestQueue.add(request);
        }catch (JSONException e) {
            // Reached only if building the JSON body fails; no request is sent then.
            e.printStackTrace();
        }

    }


    /*
    Save authenticated session
     */
    private void saveAuth(JSONObject user){
        try {
            SharedPreferences.Editor editor = prefs.edit();
            String auth = user.getString("auth_token");
            // getString also converts numbers, so an id of 42 or "42" in the reply both become 42.
            int userId = Integer.parseInt(user.getString("id"));
            // Kept in a field because fetchStripeAccount's callback returns it to the caller
            // later.
            firstName = user.getString("first_name");
            editor.putString("auth_token", auth);
            editor.putInt("id", userId);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so fetchStripeAccount can read the token straight away.
            editor.apply();
            // Runs only if all three keys were read; otherwise the exception is printed and the
            // activity stays open with no message.
            fetchStripeAccount();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /*
    Fetch Stripe Account Information
     */
    private void fetchStripeAccount(){
        String url = ApiUrls.getStripeUrl(this);
        JSONArray param = new JSONArray();
        // An empty string is used if no token is stored.
        String auth = prefs.getString("auth_token", "");
        ArrayRequest request = new ArrayRequest(Request.Method.GET, url, param,
                auth, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // If stripe got a customer id
                if (response != null){
                    try {
                        // Only the first element is read; an empty array or a missing key is
                        // printed, nothing is saved, and the activity still finishes below.
                        int stripeAccountId = response.getJSONObject(0).getInt("stripe_account_id");
                        // Save the Stripe account id in shared pref
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("stripe_account_id", stripeAccountId);
                        editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("user_name", firstName);
                // The caller receives code 150 with user_name, whether or not a Stripe id was
                // saved.
                setResult(150, returnIntent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the token and id are already saved, but the activity stays open; the
                // snackbar is attached to the content root because no clicked view is at hand.
                Snackbar.make(findViewById(android.R.id.content), FormatUtils.parseErrorMessage(error, logTag), Snackbar.LENGTH_INDEFINITE).show();
            }
        });

        requestQueue.add(request);
    }


    /*
    Show the portal's site logo, or hide its view when the portal has none
     */
    @Override
    public void update(Observable observable, Object o) {
        ImageView logoView = (ImageView) findViewById(R.id.login_site_logo);
        // "no_image" hides the logo view; any other value is cast to String and given to Glide to
        // load.
        if (o.equals("no_image")) {
            logoView.setVisibility(View.GONE);
        } else {
            Glide.with(this).load((String) o).into(logoView);
        }
    }


    /*
    On action bar back button clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving by the home button sets no result, so the caller gets the default cancelled
        // result.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    On Sighup button click, go to sign up activity
     */
    public void onSignUpButtonClicked(View v){
        // Sign-up is started without waiting for a result, and this screen stays open behind it.
        startActivity(new Intent(this, SignUpActivity.class));
    }

    /*
    On login button clicked
     */
    public void onLoginClicked(View v){
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        // The email must pass FormatUtils.isValidEmail and the password must be non-empty; the
        // password is not trimmed, so a single space passes.
        if (!FormatUtils.isValidEmail(email) || password.isEmpty()) {
            // Display error message
            Snackbar.make(v,
                    getResources().getString(R.string.login_status_incorrect_info),
                    Snackbar.LENGTH_SHORT)
                    .show();
        } else {
            // Formatted Input
            Snackbar.make(v,
                    getResources().getString(R.string.login_status_logging),
                    Snackbar.LENGTH_SHORT)
                    .show();
            // The clicked view is passed on so the request's error snackbar can be anchored to it.
            attemptLogin(email, password, v);
        }
    }

}
