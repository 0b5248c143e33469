/*
 * An Observable that loads two portal settings with Volley; each call builds its own request queue
 * and stops it in whichever callback runs. The logo fetch notifies observers with the logo URL or
 * the text no_image. The scale fetch notifies no one and only writes the public scaleFactor field,
 * so readers see the new value only after the response has arrived. On a request error both calls
 * only log the parsed message, leaving observers and the field untouched.
 */
package com.syrelor.meridian;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.network.ApiUrls;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalSettingsModel extends Observable{

    private final String logTag = "PortalSettings";
    /**
     * Holds 1 until a scale response arrives, and is reset to 1 when that response is null or
     * cannot be read.
     */
    public float scaleFactor = 1;

    public PortalSettingsModel() {

    }

    public void fetchSiteLogo(final Context c) {
        final String url = ApiUrls.getPortalSettingsUrl(c);
        final RequestQueue requestQueue = Volley.newRequestQueue(c);
        JSONArray data= new JSONArray();
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                url,
                data,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The queue serves this one request, so its threads end with it.
                        requestQueue.stop();
                        JSONObject item = null;
                        // For a non-empty array without any site_logo item, observers are not
                        // notified at all.
                        if(response != null && response.length() > 0) {
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    item = response.getJSONObject(i);
                                    // An item lacking name or an object value throws, is logged,
                                    // and the scan moves on to the next item.
                                    if (item.getString("name").equals("site_logo")
                                            && item.getJSONObject("value") != null) {
                                        String logoUrl = ApiUrls.getFileUrl(c, item.getJSONObject("value").getString("path_external"));
                                        // setChanged must come first or Observable skips the
                                        // notification.
                                        setChanged();
                                        notifyObservers(logoUrl);
                                        // The first matching item wins.
                                        return;
                                    }
                                } catch (JSONException e) {
                                    Log.d(logTag, e.toString());
                                }
                            }
                        } else {
                            //no banner image fetched
                            setChanged();
                            // Observers must treat the literal no_image as a sentinel rather than
                            // a URL.
                            notifyObservers("no_image");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        // The parsed message is discarded here, so a failed fetch reaches
                        // observers as no notification at all.
                        FormatUtils.parseErrorMessage(error, logTag);
                    }
                }
        );
        requestQueue.add(request);
    }

    public void fetchScaleFactor(final Context c) {
        final String url = ApiUrls.getScaleFactorUrl(c);
        final RequestQueue requestQueue = Volley.newRequestQueue(c);
        JSONArray data= new JSONArray();
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                url,
                data,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The queue serves this one request, so its threads end with it.
                        requestQueue.stop();
                        if(response != null) {
                            float scaleFactor = 1;
                            try {
                                // Only the first element's value string is used; for example 1.5
                                // gives 1.5f, and an empty array throws here and leaves 1.
                                scaleFactor = Float.parseFloat(response.getJSONObject(0).getString("value"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The qualified name is needed because the local scaleFactor shadows
                            // the field.
                            PortalSettingsModel.this.scaleFactor = scaleFactor;
                        } else {
                            PortalSettingsModel.this.scaleFactor = 1;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        FormatUtils.parseErrorMessage(error, logTag);
                    }
                }
        );
        requestQueue.add(request);
    }
}
