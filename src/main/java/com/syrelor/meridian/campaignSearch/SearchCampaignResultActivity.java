package com.syrelor.meridian.campaignSearch;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Result View for campaign search
 */
public class SearchCampaignResultActivity extends AppCompatActivity {

    /*
    Private Properties
     */

    // Log Label
    private final String logTag = "SearchActivity";
    // Request queue for network calls
    private RequestQueue requestQueue;
    // Recyclerview For Search Result
    private CampaignResultAdapter adapter;
    // Recyclerview data Holder
    private ArrayList<JSONObject> results;
    // Search Query
    private String searchQuery;
    // Pagination Helper
    private int page = 1, loadedCount = 0, lastPageSize = 0;
    /**
     * Guards against requesting the next page again while one is pending. It is cleared when a
     * non-empty page arrives, the next page fails or a new search starts.
     */
    private boolean loadingMore = false;


    /*
    Helper function starting a search procedure
     */
    private void startSearch(String query) {
        // A new query restarts paging from page 1 and drops the previous query's rows, counters
        // and pending requests, so a late reply to an older query adds no rows.
        requestQueue.cancelAll(logTag);
        loadingMore = false;
        results.clear();
        adapter.notifyDataSetChanged();
        page = 1;
        loadedCount = 0;
        lastPageSize =0;
        searchQuery = query;
        fetchPage();
    }


    /*
    Helper function featching results and update the adapter
     */
    private void fetchPage() {
        JSONArray requestBody = new JSONArray();
        JSONObject filters = new JSONObject();
        try {
            filters.put("name", searchQuery);

            // Only one filter, on the campaign name, is sent. For the query "math" on page 2 this
            // appends ?page=2&page_entries=10&filters=%7B%22name%22%3A%22math%22%7D. The page size
            // of 10 must stay equal to the 10 checked in the scroll listener.
            String url = ApiUrls.getCampaignUrl(this)
                    .concat("?page=" + page + "&page_entries=" + 10 + "&filters="
                            + URLEncoder.encode(filters.toString(), "UTF-8"));

            JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET,
                    url,
                    requestBody, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // An empty page leaves the rows, the counters and loadingMore as they were.
                    if (response.length() > 0) {
                        // loadedCount adds up across pages, while lastPageSize holds only the
                        // newest page. After pages of 10 and 4 they are 14 and 4.
                        loadedCount += response.length();
                        lastPageSize = response.length();

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                results.add(response.getJSONObject(i));
                            } catch (JSONException e) {
                                Log.d(logTag, e.toString());
                            }

                            adapter.notifyDataSetChanged();
                        }
                        loadingMore = false;
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Search errors are shown nowhere. A failed next page is asked for again on
                    // the next scroll.
                    if (loadingMore) {
                        loadingMore = false;
                        page--;
                    }
                }
            });

            req.setTag(logTag);
            requestQueue.add(req);

        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this branch is not expected to
            // run.
            Log.d(logTag, e.toString());
        }

    }


    /*
    On create view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_campaign_result);
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_toolbar);
        this.setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Init requestQueue
        requestQueue = Volley.newRequestQueue(this);
        // Init result array holder
        results = new ArrayList<>();
        // Init Adapter
        adapter = new CampaignResultAdapter(SearchCampaignResultActivity.this, results);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.campaign_search_result_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Load the next page when scrolling near the end of the loaded results
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires when the last visible row is the second-to-last loaded row. With 20 rows
                // loaded, that is position 18.
                if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() == loadedCount - 2) {
                    // Only a full page of 10 suggests more pages may exist. A shorter last page,
                    // e.g. 4 after 10, stops further requests. The flag is set before fetching, so
                    // repeated scroll events don't advance the page twice.
                    if (lastPageSize == 10 && !loadingMore) {
                        loadingMore = true;
                        page++;
                        fetchPage();
                    }
                }
            }
        });
    }

    /*
    On create option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_campaign_search, menu);

        return true;
    }



    /*
    On Option selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
    On Prepare Menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem searchMenuItem = menu.findItem(R.id.search_action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Both listener callbacks restart the search from the first page with the current
                // text.
                startSearch(newText);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                startSearch(newText);
                return false;
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }
}
