/*
 * Shows the transactions of one campaign, using the transaction_type extra to choose the source.
 * "backed" loads pledges through PledgedTransAdapter, and "created" loads stats rows through
 * CampaignTransactionAdapter. Both paths share one list that the chosen adapter wraps; the
 * response callback appends each array element to it, notifies the adapter, and then swaps the
 * loading bar for the content layout. The campaign name, image and currency come from intent
 * extras, and the auth token comes from the default preferences. At most one of the two adapter
 * fields is set in an instance, and it is the one the running load method notifies.
 */
package com.syrelor.meridian.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.syrelor.meridian.DividerItemDecoration;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;
import com.syrelor.meridian.network.ArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionActivity extends AppCompatActivity {
    private PledgedTransAdapter backedAdapter;
    private CampaignTransactionAdapter createdAdapter;
    /**
     * The list is shared by whichever adapter is created, and the load callbacks append to it in
     * place, so the adapter shows new rows once notified.
     */
    private ArrayList<JSONObject> transactions;
    private String authToken;
    private RequestQueue requestQueue;
    private View contentLayout;
    private ProgressBar loadingBar;
    private final String logTag = "TransactionAct";

    private void loadBackedTransactions(int campaignId) {
        // A campaign id of -1 sends no request, so the loading bar keeps showing.
        if (campaignId != -1) {
            // For example, campaign 42 requests the campaign base URL followed by "42/pledge/".
            String url = ApiUrls.getCampaignUrl(this) + campaignId + "/pledge/";
            JSONArray array = new JSONArray();
            ArrayRequest request = new ArrayRequest(Request.Method.GET, url, array, authToken,
                    new Response.Listener<JSONArray>()
            {
                @Override
                public void onResponse(JSONArray response) {
                    if (response != null) {
                        for (int i = 0; i < response.length(); ++i) {
                            try {
                                JSONObject trans = response.getJSONObject(i);
                                transactions.add(trans);
                                // The adapter is notified after each element is appended, not once
                                // after the loop.
                                backedAdapter.notifyDataSetChanged();
                            } catch (JSONException j) {
                                Log.d(logTag, j.toString());
                            }
                        }
                        // This runs even for an empty array, so an empty list still replaces the
                        // loading bar.
                        loadingBar.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {  Log.d(logTag, FormatUtils.parseErrorMessage(error, logTag)); }
            });
            requestQueue.add(request);
        }
    }
    private void loadCreatedTransactions(int campaignId) {
        if (campaignId != -1) {
            // This follows the same flow as loadBackedTransactions, but against the stats
            // endpoint, and it feeds CampaignTransactionAdapter.
            String url = ApiUrls.getCampaignUrl(this) + campaignId + "/stats/";
            JSONArray array = new JSONArray();
            ArrayRequest request = new ArrayRequest(Request.Method.GET, url, array, authToken,
                    new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    if (response != null) {
                        for (int i = 0; i < response.length(); ++i) {
                            try {
                                JSONObject trans = response.getJSONObject(i);
                                transactions.add(trans);
                                createdAdapter.notifyDataSetChanged();
                            } catch (JSONException j) { Log.d(logTag, j.toString()); }
                        }
                        loadingBar.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error) {  Log.d(logTag, FormatUtils.parseErrorMessage(error, logTag)); }
            });
            requestQueue.add(request);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }

        Intent intent = getIntent();
        // The id is -1 when the extra is absent, and with that value both load methods do nothing.
        int campaignId = intent.getIntExtra("id", -1);
        String campaignName = intent.getStringExtra("campaign_name");
        String currencyIso = intent.getStringExtra("currency_iso");

        requestQueue = Volley.newRequestQueue(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        authToken = settings.getString("auth_token", "");

        NestedScrollView scrollView = findViewById(R.id.content_transaction_scroll_view);
        scrollView.setNestedScrollingEnabled(true);

        TextView nameView = findViewById(R.id.transaction_campaign_name);
        nameView.setText(campaignName);

        ImageView imageView = findViewById(R.id.transaction_campaign_image);
        String imageUri = intent.getStringExtra("image_uri");
        if (imageUri != null) { Glide.with(this).load(imageUri).crossFade().into(imageView); }

        contentLayout = findViewById(R.id.transaction_layout);
        loadingBar = findViewById(R.id.transaction_loading);

        RecyclerView recyclerView = findViewById(R.id.transaction_recycler_view);
        DividerItemDecoration divider = new DividerItemDecoration(getDrawable(R.drawable.divider));
        transactions = new ArrayList<JSONObject>();
        // If the type is neither value, no adapter is attached and no request is made.
        if (intent.getStringExtra("transaction_type").equals("backed")) {
            backedAdapter = new PledgedTransAdapter(this, transactions);
            recyclerView.setAdapter(backedAdapter);
            // The currency is set before loading starts, so it is in place when the first rows are
            // bound.
            backedAdapter.setCurrency(currencyIso);
            loadBackedTransactions(campaignId);
        }
        else if (intent.getStringExtra("transaction_type").equals("created")) {
            createdAdapter = new CampaignTransactionAdapter(this, transactions);
            recyclerView.setAdapter(createdAdapter);
            createdAdapter.setCurrencyIso(currencyIso);
            loadCreatedTransactions(campaignId);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(divider);
        // With nested scrolling turned off on the list, the enclosing NestedScrollView drives the
        // scrolling for the whole page.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up button closes this activity, and super is still called for every
            // item.
            case android.R.id.home: finish(); break;
        }
        return super.onOptionsItemSelected(item);
    }
}
