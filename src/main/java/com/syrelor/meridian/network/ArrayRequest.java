/*
 * Wraps Volley's array request so the token given at construction goes out with the headers.
 * Header building is shared with AuthJsonObjectRequest.
 */
package com.syrelor.meridian.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.Map;

import org.json.JSONArray;

/**
 * A JSONArray request and reply that carries the auth token in the X-Auth-Token header.
 */
public class ArrayRequest extends JsonArrayRequest {

    private final String authToken;

    public ArrayRequest(int method, String url, JSONArray jsonRequest, String authToken,
                        Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.authToken = authToken;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns only the auth header map, so both request types send an identical header.
        return AuthJsonObjectRequest.authHeaders(authToken);
    }
}
