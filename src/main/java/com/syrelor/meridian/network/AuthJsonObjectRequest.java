/*
 * Holds one token per request and supplies it through getHeaders each time Volley asks for
 * headers.
 */
package com.syrelor.meridian.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JsonObjectRequest that carries the auth token in the X-Auth-Token header.
 */
public class AuthJsonObjectRequest extends JsonObjectRequest {

    private final String authToken;

    public AuthJsonObjectRequest(int method, String url, JSONObject jsonRequest, String authToken,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.authToken = authToken;
    }

    /**
     * Package-private and static so ArrayRequest can reuse it. It builds a fresh map on each call
     * with the single token entry. A null token is stored as a null value, since HashMap permits
     * that.
     */
    static Map<String, String> authHeaders(String authToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", authToken);
        return headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return authHeaders(authToken);
    }
}
