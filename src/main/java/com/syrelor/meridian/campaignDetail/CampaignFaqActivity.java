/*
 * Shows a campaign's FAQ entries in a vertical list. The activity reads a JSON array string from
 * the launching intent and copies each object into the list the FaqAdapter already holds. It then
 * tells the adapter to refresh, and the adapter reads each object's question and answer as rows
 * bind.
 */
package com.syrelor.meridian.campaignDetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignFaqActivity extends AppCompatActivity {

    private final String logTag = "CampaignFaq";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_faq);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent faqIntent = getIntent();
        RecyclerView faqRecyclerView = (RecyclerView) findViewById(R.id.campaign_faq_list);
        // The adapter keeps this same list object, so entries added below show up once
        // notifyDataSetChanged runs.
        ArrayList<JSONObject> faqs     = new ArrayList<>();
        FaqAdapter adapter = new FaqAdapter(this, faqs);
        faqRecyclerView.setAdapter(adapter);
        faqRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        String faqsString = faqIntent.getStringExtra("campaign_faqs");
        try {
            // Malformed text fails here or in getJSONObject. The JSONException is only logged, and
            // the list keeps whatever was added before the failure.
            JSONArray faqArray = new JSONArray(faqsString);
            for(int i = 0; i < faqArray.length(); i++) {
                JSONObject faqObject = faqArray.getJSONObject(i);
                faqs.add(faqObject);
            }
            adapter.notifyDataSetChanged();
        } catch(JSONException e) {
            Log.d(logTag, e.toString());
        }

    }
}
