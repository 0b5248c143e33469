/*
 * Unrelated static helpers for display and input: clamping a percentage, checking an email,
 * formatting an amount with a currency code, labelling phone types, normalizing a date string,
 * reading plurals, and extracting a readable message from a Volley error. The model classes in
 * this package call the error parser from their request error listeners, and they compare its raw
 * fallback text against known values.
 */
package com.syrelor.meridian;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Patterns;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.syrelor.meridian.litetuition.R;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FormatUtils {
    /**
     * Only the upper bound is enforced: 130 gives 100, while -5 comes back unchanged.
     */
    public static int clampPercent(int i) {
        if( i >= 100) {
            return 100;
        } else {
            return i;
        }
    }

    /**
     * matches requires the whole string to fit the pattern, not just a part of it.
     */
    public static Boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Always uses the US dollar symbol and US grouping, with the currency code placed after a
     * space. Example: 1234.5 and "USD" give "$1,234.5 USD".
     */
    public static String formatCurrency(double input, String currencyIso) {
        Currency c = Currency.getInstance(Locale.US);
        // The default number format rounds to three fraction digits, so 1.23456 becomes 1.235.
        String formatted = NumberFormat.getInstance(Locale.US).format(input);
        return c.getSymbol(Locale.US) + formatted + " " + currencyIso;
    }

    /**
     * Ids 1 to 3 map to labels; any other id returns null, not an empty string.
     */
    public static String getPhoneTypeLabel(Context c, int phoneTypeId) {
        String label = null;
        switch(phoneTypeId) {
            case 1: {
                label = c.getResources().getString(R.string.new_phone_type_landline);
                break;
            } case 2: {
                label = c.getResources().getString(R.string.new_phone_type_mobile);
                break;
            } case 3: {
                label = c.getResources().getString(R.string.new_phone_type_fax);
                break;
            }
        }
        return label;
    }

    public static String formatDate(Context c, String input, String logTag) {
        // Keeps the first 10 characters, such as the date part of a longer timestamp; shorter
        // input throws.
        String datePart = input.substring(0, 10);
        SimpleDateFormat inputSdf = new SimpleDateFormat(
                c.getResources().getString(R.string.date_pattern),
                Locale.getDefault()
        );
        String outputDateStr = null;
        try {
            Date inputDate = inputSdf.parse(datePart);
            // Parsing and formatting use the same pattern, so a date that parses comes back
            // re-rendered in that pattern, and a failed parse returns null.
            outputDateStr = inputSdf.format(inputDate);
        } catch (ParseException e) {
            Log.d(logTag, e.toString());
        }
        return outputDateStr;
    }

    public static String getPluralString(Resources r, int identifier, int amount) {
        return r.getQuantityString(identifier, amount);
    }

    public static String parseErrorMessage(VolleyError error, String logTag) {
        NetworkResponse response = error.networkResponse;
        String json = null;
        if(error instanceof ServerError && response != null) {
            try {
                // The body is decoded with the charset named in the response headers, falling back
                // to utf-8.
                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                Log.d(logTag, json);
            } catch (UnsupportedEncodingException e) {
                Log.d(logTag, e.toString());
                json = e.toString();
            }
        } else {
            Log.d(logTag, error.toString());
            // For anything other than a server error with a response, the raw text is the error's
            // toString.
            json = error.toString();
        }

        try {
            JSONObject responseBody = new JSONObject(json);
            if (responseBody.has("errors")) {
                Iterator<String> keys = responseBody.getJSONObject("errors").keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only the first key's first entry is read: a body whose errors hold email
                    // with [{message: Taken}] yields Taken.
                    json = responseBody.getJSONObject("errors").getJSONArray(key).getJSONObject(0).getString("message");
                    break;
                }
            } else if (responseBody.has("message")) {
                json = responseBody.getString("message");
            }
        } catch (JSONException e) {
            //not a JSON body, keep the raw message
        }
        return json;
    }

}
