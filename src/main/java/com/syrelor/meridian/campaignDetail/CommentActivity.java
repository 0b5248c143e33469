/*
 * Lists a campaign's comments and lets a user with a stored token post new ones. onCreate reads
 * the auth token and campaign id, starts the first fetch, and builds the list whose backing array
 * the activity shares with CommentAdapter. fetchComments replaces that array with the server's
 * response and shows the content in place of the loading view. sendComment posts a message with
 * the token and, on a non-empty reply, fetches again, clears the input and shows a snackbar.
 * Without a stored token the input field and send button are hidden.
 */
package com.syrelor.meridian.campaignDetail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.DividerItemDecoration;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;
import com.syrelor.meridian.network.ArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends AppCompatActivity {

    private final String logTag = "Comment";
    private EditText commentEdit;
    private RequestQueue requestQueue;
    /**
     * Empty string when no token is stored; that value hides the posting controls in onCreate.
     */
    private String authToken;
    private RelativeLayout loadingLayout;
    private View rootLayout;
    private CommentAdapter adapter;
    private ArrayList<JSONObject> comments;
    /**
     * -1 when the intent lacks an id; then no fetch runs and onSendCommentClicked sends nothing.
     */
    private int campaignId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestQueue = Volley.newRequestQueue(this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        authToken = sharedPrefs.getString("auth_token", "");

        Intent commentIntent = getIntent();
        campaignId = commentIntent.getIntExtra("campaign_id", -1);
        // Without a valid id no fetch is made, so the loading layout is never hidden.
        if(campaignId != -1) {
            // Volley delivers the response on the main thread after onCreate returns, by which
            // point comments, adapter and the layouts below have been assigned.
            fetchComments();
        }

        loadingLayout = (RelativeLayout) findViewById(R.id.comment_loading_layout);
        rootLayout    = findViewById(R.id.comment_root_layout);
        commentEdit   = (EditText) findViewById(R.id.comment_new_edit);
        ImageButton commentAddButton = (ImageButton) findViewById(R.id.comment_add_new);
        RecyclerView commentRecyclerView = (RecyclerView) findViewById(R.id.comment_recyclerview);
        comments       = new ArrayList<>();
        adapter        = new CommentAdapter(this, comments);
        commentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        commentRecyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this, R.drawable.divider)));
        commentRecyclerView.setAdapter(adapter);

        if(authToken.equals("")) {
            commentEdit.setVisibility(View.GONE);
            commentAddButton.setVisibility(View.GONE);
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

    private void sendComment(String message, final View view) {
        String sendCommentUrl = ApiUrls.getCommentUrl(this, campaignId);
        // The request body is a one-element array holding an object with the message text.
        JSONArray param = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", message);
            param.put(jsonObject);
        } catch(JSONException e) {
            Log.d(logTag, e.toString());
        }
        // The auth token goes to ArrayRequest along with the body; the GET in fetchComments passes
        // no token.
        ArrayRequest sendRequest = new ArrayRequest(
                Request.Method.POST, sendCommentUrl, param, authToken,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A null or empty reply counts as no success: nothing is refreshed, the
                        // text stays and no snackbar appears.
                        if(response != null && response.length() > 0) {
                            // Refetches the whole list from the server rather than inserting the
                            // new comment locally.
                            fetchComments();
                            commentEdit.setText("");
                            InputMethodManager inputManager = (InputMethodManager)
                                    CommentActivity.this.getSystemService(INPUT_METHOD_SERVICE);

                            // toggleSoftInput flips the keyboard's visibility rather than only
                            // hiding it.
                            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                            // The snackbar anchors to the view passed in from
                            // onSendCommentClicked.
                            Snackbar.make(view, getResources().getString(R.string.comment_sent_success_snackbar), Snackbar.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FormatUtils.parseErrorMessage(error, "Comment send");
            }
        });

        requestQueue.add(sendRequest);
    }

    private void fetchComments() {
        String commentsUrl = ApiUrls.getCommentUrl(this, campaignId);
        JSONArray emptyJsonArray = new JSONArray();
        JsonArrayRequest commentRequest = new JsonArrayRequest(
                Request.Method.GET, commentsUrl, emptyJsonArray,
                new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if(response != null) {
                    // Clearing first makes each refetch replace the list, so comments already
                    // shown are not duplicated.
                    comments.clear();
                    for(int i = 0; i < response.length(); i++) {
                        try {
                            JSONObject commentObject = response.getJSONObject(i);
                            comments.add(commentObject);
                        } catch (JSONException e) {
                            Log.d(logTag, e.toString());
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Only a non-null response swaps the loading view for the content; on error
                    // the loading view stays.
                    loadingLayout.setVisibility(View.GONE);
                    rootLayout.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FormatUtils.parseErrorMessage(error, "Comment" +
                        "error");
            }
        }
        );

        requestQueue.add(commentRequest);
    }

    public void onSendCommentClicked(View v) {
        String message = commentEdit.getText().toString();
        // Empty input or an unknown campaign sends nothing and leaves the text in place.
        if(!message.equals("") && campaignId != -1)
            sendComment(message, v);

    }
}
