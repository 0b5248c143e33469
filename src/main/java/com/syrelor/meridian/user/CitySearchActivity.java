/*
 * Searches cities on the server as the user types and shows the matches. Each text change calls
 * fetchCities, which encodes the text into a GET on the city endpoint. The reply replaces the
 * contents of the cities list, which the adapter also holds, and notifyDataSetChanged redraws it.
 * The request queue is created once in onCreate and reused for every search.
 */
package com.syrelor.meridian.user;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the cities whose name matches the typed text. A tap returns the city to the caller
 * through CityListAdapter.
 */
public class CitySearchActivity extends AppCompatActivity {
    private final String logTag = "CitySearch";
    private RequestQueue requestQueue;
    /**
     * This same list instance is handed to CityListAdapter, so it is changed in place and never
     * reassigned.
     */
    private List<JSONObject> cities = new ArrayList<>();
    private CityListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestQueue = Volley.newRequestQueue(this);
        adapter = new CityListAdapter(this, cities);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.city_search_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        EditText cityEdit = (EditText) findViewById(R.id.city_search_edit);
        cityEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            // Fires on every edit, including deletions, so each keystroke sends its own request.
            // Clearing the field sends a search with an empty name.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fetchCities(s.toString());
            }
        });
    }

    private void fetchCities(String name) {
        try {
            // URLEncoder applies form encoding, so "New York" becomes "New+York" in the query.
            String url = ApiUrls.getCityUrl(this) + "?name=" + URLEncoder.encode(name, "UTF-8");
            JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, new JSONArray(),
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // Clearing first makes each reply replace the earlier results instead
                            // of adding to them. An entry that is not an object is logged and
                            // skipped, and the rest are kept.
                            cities.clear();
                            for(int i = 0; i < response.length(); i++) {
                                try {
                                    cities.add(response.getJSONObject(i));
                                } catch (JSONException e) {
                                    Log.d(logTag, e.toString());
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the list keeps the results of the last successful search.
                    FormatUtils.parseErrorMessage(error, logTag);
                }
            });
            requestQueue.add(request);
        } catch (UnsupportedEncodingException e) {
            Log.d(logTag, e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
