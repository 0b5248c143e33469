/*
 * Loads a campaign's update posts from the server and shows them as one HTML page in a WebView.
 * onCreate configures the WebView, reads the campaign id from the intent and creates the Volley
 * queue, and then fetchUpdates issues a GET whose array response goes to renderUpdates.
 * renderUpdates turns each entry into a heading, a date paragraph and the message body, and wraps
 * them in a page that loads a remote stylesheet and jQuery. Once that page finishes loading, the
 * progress bar is hidden and the WebView is shown.
 */
package com.syrelor.meridian.campaignDetail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignUpdatesActivity extends AppCompatActivity {

    private final String logTag = "CampaignUpdate";
    private RequestQueue requestQueue;
    /**
     * -1 marks an id absent from the intent; fetchUpdates still runs with it.
     */
    private int campaignId = -1;
    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Builds one HTML string from the entries in array order, separating entries with a horizontal
     * rule but adding none after the last.
     */
    private void renderUpdates(JSONArray updateArray) {
        String updatesString = "";
        for(int i = 0; i < updateArray.length(); i++) {
            try {
                JSONObject update = updateArray.getJSONObject(i);
                String title = update.getString("title");
                String message = update.getString("message");

                // The title is HTML-escaped, while the message below is appended as-is and so
                // renders as markup.
                String titleString = "<h2>"+TextUtils.htmlEncode(title)+"</h2>";
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String dateString = update.getString("created");
                // Drop the trailing part that the date pattern does not cover
                dateString = dateString.substring(0,dateString.length()-10);
                // Example: a 29-character value keeps characters 0 to 18, exactly the 19
                // characters the pattern spans. Parsing uses the default locale.
                Date date = dateFormat.parse(dateString);
                // Date.toString prints the fixed default form in the device's time zone, not the
                // parse pattern above.
                String dateFormatted ="<p>"+date.toString()+"</p>";

                updatesString = updatesString.concat(titleString);
                updatesString = updatesString.concat(dateFormatted);
                updatesString = updatesString.concat(message);
                if(i != updateArray.length() - 1)
                    updatesString = updatesString.concat("<hr/>");
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }

        String html = "<html><head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head> \n" +
                "<style>body {padding:8px;}</style> \n" +
                "<link rel=\"stylesheet\" href=\"https://static.example/stylesheets/froala.min.css\"> \n" +
                "<body><div class=\"fr-view\">"+updatesString+"</div> \n" +
                "<script src=\"https://code.jquery.com/jquery-3.0.0.min.js\"></script> \n" +
                "<script> (function($){ \n" +
                "$(\"img\").height(\"auto\"); \n" +
                "})(jQuery); \n" +
                "</script></body></html>";

        webView.loadDataWithBaseURL("", html, "text/html",  "UTF-8", "");
        // The client is attached right after the load call. Loading proceeds asynchronously, so
        // the finish callback still reaches this client and reveals the WebView.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void fetchUpdates() {

        String updatesUrl = ApiUrls.getStreamUrl(this, campaignId);
        JSONArray emptyJsonArray = new JSONArray();
        JsonArrayRequest updatesRequest = new JsonArrayRequest(
                Request.Method.GET, updatesUrl, emptyJsonArray,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if(response != null)
                            renderUpdates(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error renderUpdates is never reached, so the progress bar is not swapped for
                // the WebView.
                FormatUtils.parseErrorMessage(error, logTag);
            }
        }
        );

        requestQueue.add(updatesRequest);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_updates);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.updates_progress_bar);
        webView     = (WebView) findViewById(R.id.webview_updates);
        // JavaScript must be on for the jQuery snippet embedded in the rendered page to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        Intent updatesIntent = getIntent();
        campaignId = updatesIntent.getIntExtra("campaign_id", -1);
        requestQueue = Volley.newRequestQueue(this);

        fetchUpdates();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes the activity, and the item is still passed to the
                // superclass.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
