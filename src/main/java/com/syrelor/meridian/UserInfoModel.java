/*
 * An Observable that reads and writes the signed-in user's cards, address, phone and other records
 * with authenticated Volley requests, sent through one queue made at construction. Each public
 * call first reloads the token from default shared preferences, so a token saved after
 * construction is still picked up. A success is published to observers as a JSON object that pairs
 * a field name with the response. An auth failure, recognised by its error text, clears the stored
 * token and opens LoginActivity, which needs the Context to be an Activity.
 */
package com.syrelor.meridian;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.network.ApiUrls;
import com.syrelor.meridian.network.ArrayRequest;
import com.syrelor.meridian.network.AuthJsonObjectRequest;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.login.LoginActivity;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoModel extends Observable {

    /**
     * Created once and shared by every fetch and save of this model.
     */
    private RequestQueue requestQueue;
    private SharedPreferences preferences;
    private Context context;
    private String authToken;
    private final String logTag = "UserInfo";

    public UserInfoModel(Context c) {
        this.context = c;
        preferences = PreferenceManager.getDefaultSharedPreferences(c);
        requestQueue = Volley.newRequestQueue(c);
    }

    /**
     * Observers receive a JSONObject with field and data keys and tell updates apart by field; for
     * example a phone fetch sends field phone with the phone object as data.
     */
    private void notifyField(String field, Object data){
        JSONObject obj = new JSONObject();
        try {
            obj.put("field", field);
            obj.put("data", data);
            setChanged();
            notifyObservers(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleAuthError() {
        Toast.makeText(context,
                context.getResources().getString(R.string.pledge_volley_auth_error),
                Toast.LENGTH_LONG
        ).show();
        //reset auth token in preferences, go back to login page
        SharedPreferences.Editor editor = preferences.edit();
        // Storing null removes the key, so the next loadAuthToken reads an empty token.
        editor.putString("auth_token", null);
        editor.apply();
        goToLogin();
    }

    /**
     * Casts the Context to Activity, so the model must be built with an Activity; the login screen
     * is started with request code 21 for that Activity's onActivityResult.
     */
    private void goToLogin() {
        //go to login
        Intent i = new Intent(context,
                LoginActivity.class);
        ((Activity) context).startActivityForResult(i, 21);
    }

    public void loadAuthToken() {
        // An empty string stands for no stored token.
        authToken = preferences.getString("auth_token", "");
    }

    public void fetchCards() {
        loadAuthToken();
        // An unset account id is passed on as -1.
        int stripeAccountId = preferences.getInt("stripe_account_id", -1);
        String url = ApiUrls.getCardsUrl(context, stripeAccountId);
        JSONArray data = new JSONArray();
        ArrayRequest arrayReq = new ArrayRequest(
                Request.Method.GET,
                url,
                data,
                authToken,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if(response != null) {
                            notifyField("card", response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Card errors, auth failures included, are only logged, and this fetch
                        // never redirects to login as the address and phone fetches do.
                        FormatUtils.parseErrorMessage(error, logTag);
                    }
                }
        );
        requestQueue.add(arrayReq);
    }

    public void fetchAddress() {
        loadAuthToken();
        String url = ApiUrls.getAddressUrl(context);
        JSONObject data = new JSONObject();
        AuthJsonObjectRequest jsObjRequest = new AuthJsonObjectRequest(
                Request.Method.GET,
                url,
                data,
                authToken,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            notifyField("address", response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = FormatUtils.parseErrorMessage(error, logTag);
                        // Throwable.toString gives just the class name when the error carries no
                        // message, and that bare name is the text matched here.
                        if(message.equals("com.android.volley.AuthFailureError")) {
                            handleAuthError();
                        }
                    }
                }
        );
        requestQueue.add(jsObjRequest);
    }

    public void fetchPhone() {
        loadAuthToken();
        String url = ApiUrls.getPhoneUrl(context);
        JSONObject data = new JSONObject();
        AuthJsonObjectRequest jsObjRequest = new AuthJsonObjectRequest(
                Request.Method.GET,
                url,
                data,
                authToken,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            notifyField("phone", response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = FormatUtils.parseErrorMessage(error, logTag);
                        if(message.equals("com.android.volley.AuthFailureError")) {
                            handleAuthError();
                        }
                    }
                }
        );
        requestQueue.add(jsObjRequest);
    }

    /**
     * Posts a new record to url when id is -1, else puts the changes to record id at url + id +
     * "/". The saved record is notified under field. A refusal shows its message, and an auth
     * failure goes to login as the fetches do.
     */
    public void save(final String field, String url, int id, JSONObject data) {
        loadAuthToken();
        int method = Request.Method.POST;
        // Any id other than -1 switches to PUT on a per-record URL; for example url base/ and id 7
        // give base/7/.
        if (id != -1) {
            method = Request.Method.PUT;
            url = url + id + "/";
        }
        AuthJsonObjectRequest jsObjRequest = new AuthJsonObjectRequest(
                method,
                url,
                data,
                authToken,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The caller's field name is echoed back, letting observers match the
                        // reply to the save that sent it.
                        notifyField(field, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String message = FormatUtils.parseErrorMessage(error, logTag);
                        if(message.equals("com.android.volley.AuthFailureError")) {
                            handleAuthError();
                        } else {
                            // Other failures show the parsed text, such as the first message under
                            // errors or the raw error string.
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        requestQueue.add(jsObjRequest);
    }
}
