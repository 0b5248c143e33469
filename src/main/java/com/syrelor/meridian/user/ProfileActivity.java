/*
 * Shows one user's profile: name, bio, avatar, company name and personal links, above two tabs of
 * that user's campaigns. onCreate resolves the user id, finds the views and then queues three
 * authenticated GET requests on a single Volley queue. Each callback fills or hides only its own
 * views, so the requests can complete in any order. The id comes from the user_id extra or, when
 * that is absent, from the stored id preference, and the same id is handed to both
 * ProfileCampaignFragment pages. A failed request is passed only to FormatUtils.parseErrorMessage
 * and leaves its views as laid out.
 */
package com.syrelor.meridian.user;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;
import com.syrelor.meridian.network.ArrayRequest;
import com.syrelor.meridian.network.AuthJsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    private final String logTag = "ProfileActivity";
    private ImageView avatarView;
    private TextView fullNameView, companyView, bioView;
    private LinearLayout linksLayout;
    /**
     * authToken is read from preferences in onCreate; fullName is set when the person response
     * arrives.
     */
    private String authToken, fullName;
    /**
     * The value is -2 when neither the intent nor the preferences supply an id, and even then it
     * is still used in the request URLs.
     */
    private int userId;
    private RequestQueue requestQueue;

    /**
     * Supplies the two campaign tabs; both pages are ProfileCampaignFragment instances that differ
     * only in their first argument.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {
        ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int pos) {
            Fragment frag;
            switch (pos) {
                case 0 :frag = ProfileCampaignFragment.newInstance(0, userId); break;
                case 1 : frag = ProfileCampaignFragment.newInstance(1, userId); break;
                // Any position beyond the two counted pages falls back to the same fragment as
                // page 0.
                default: frag = ProfileCampaignFragment.newInstance(0, userId); break;
            }
            return frag;
        }
        @Override
        public int getCount() { return 2; }
        @Override
        public CharSequence getPageTitle(int pos) {
            // The title stays null for any position other than 0 or 1.
            CharSequence pageName = null;
            switch (pos) {
                case 0 : pageName = getResources().getString(R.string.profile_header_backed_campaigns); break;
                case 1 : pageName = getResources().getString(R.string.profile_header_created_campaigns); break;
            }
            return pageName;
        }
    }
    private void loadProfileImage(JSONArray imageArray) {
        // A null or empty array leaves the avatar view as laid out.
        if (imageArray != null && imageArray.length() > 0) {
            try {
                for (int i = 0; i < imageArray.length(); i++) {
                    JSONObject fileRecord = imageArray.getJSONObject(i);
                    int type = fileRecord.getInt("resource_content_type_id");
                    // Only the first record whose content type id equals 3 is loaded; the break
                    // skips any later match.
                    if (type == 3) {
                        String externalPath = fileRecord.getString("path_external");
                        // The image URL is the profile-image base from ApiUrls followed by the
                        // record's path_external.
                        String mediaUrl = ApiUrls.getCampaignProfileImageUrl(this) + externalPath;
                        Glide.with(this).load(mediaUrl).crossFade().into(avatarView);
                        break;
                    }
                }
            }
            catch (JSONException j) { j.printStackTrace(); }
        }
    }
    /**
     * Adds one tappable TextView to linksLayout for each link record, showing uri_text as an HTML
     * anchor that points to uri.
     */
    private void addLinkViews(JSONArray links) {
        try {
            for (int i = 0; i < links.length(); ++i) {
                JSONObject record = links.getJSONObject(i);
                String uri = record.getString("uri");
                TextView text = new TextView(this);
                // Links stored as "Relative Path..." are resolved against the site root (API base without "api/")
                if (uri.indexOf("Relative") == 0) {
                    // For example, the uri "Relative Path/about" loses its 13-character prefix and
                    // becomes the site root followed by "/about".
                    int relLen = "Relative Path".length();
                    String apiPath = ApiUrls.getBaseUrl(this);
                    // The last four characters are cut from the base URL whatever they are, so
                    // this relies on the base ending in "api/".
                    String host = apiPath.substring(0, apiPath.length() - "api/".length());
                    uri = host.concat(uri.substring(relLen));
                }
                String uriSpan = "<a href='" + uri + "'>" + record.getString("uri_text") + "</a>";
                text.setText(Html.fromHtml(uriSpan));
                text.setPadding(12, 8, 12, 8);
                text.setTextColor(Color.BLACK);
                // LinkMovementMethod makes the anchor tappable; without it the link text would
                // show but not open.
                text.setMovementMethod(LinkMovementMethod.getInstance());
                linksLayout.addView(text);
            }
        }
        catch (JSONException j) { Log.d(logTag, j.toString()); }
    }
    private void loadProfile() {
        String url = ApiUrls.getPersonUrl(this, userId);
        JSONObject requestBody = new JSONObject();
        AuthJsonObjectRequest jsonRequest = new AuthJsonObjectRequest(Request.Method.GET, url, requestBody,
                authToken, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                if (response != null) {
                    try {
                        String firstName = response.getString("first_name");
                        String lastName = response.getString("last_name");
                        // The first and last names are joined with a single space and kept in the
                        // field as well as shown.
                        fullName = firstName.concat(" " + lastName);
                        // A null bio hides the bio view instead of showing empty text.
                        if (!response.isNull("bio")) { bioView.setText(response.getString("bio")); }
                        else { bioView.setVisibility(View.GONE); }
                        fullNameView.setText(fullName);
                        // The avatar is loaded only when files is present and not null.
                        if (!response.isNull("files")) { loadProfileImage(response.getJSONArray("files")); }
                    }
                    catch (JSONException j) { j.printStackTrace(); }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            { FormatUtils.parseErrorMessage(error, logTag); }
        });
        requestQueue.add(jsonRequest);
    }
    private void loadCompany() {
        String url = ApiUrls.getBusinessUrl(this, userId);
        JSONArray array = new JSONArray();
        ArrayRequest arrayRequest = new ArrayRequest(Request.Method.GET, url, array, authToken,
                new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response)
            {
                // A null or empty response hides the company line; otherwise only the name of the
                // first business record is shown.
                if (response != null && response.length() > 0) {
                    try {
                        JSONObject record = response.getJSONObject(0);
                        String companyName = record.getString("name");
                        companyView.setText(companyName);
                    } catch (JSONException j) { j.printStackTrace(); }
                }
                else { companyView.setVisibility(View.GONE); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            { FormatUtils.parseErrorMessage(error, logTag); }
        });
        requestQueue.add(arrayRequest);
    }
    private void loadPersonalLinks() {
        String url = ApiUrls.getWebsiteUrl(this, userId);
        JSONObject requestBody = new JSONObject();
        AuthJsonObjectRequest jsonRequest = new AuthJsonObjectRequest(Request.Method.GET, url, requestBody,
                authToken, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                try {
                    // If personal is missing or is not an array, getJSONArray throws and the catch
                    // skips it, so no links are added; an empty array is skipped by the length
                    // check.
                    if (response != null && response.getJSONArray("personal") != null &&
                            response.getJSONArray("personal").length() > 0) {
                        JSONArray links = response.getJSONArray("personal");
                        addLinkViews(links);
                    }
                } catch (JSONException j) { j.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            { FormatUtils.parseErrorMessage(error, logTag); }
        });
        requestQueue.add(jsonRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }
        requestQueue = Volley.newRequestQueue(this);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty token is used when none is stored, and the requests are still sent with it.
        authToken = settings.getString("auth_token", "");
        // Without a user_id extra, the signed-in user's own profile is shown
        userId = getIntent().getIntExtra("user_id", -2);
        // If the preferences hold no id either, userId stays -2.
        if (userId == -2) { userId = settings.getInt("id", -2); }
        avatarView = findViewById(R.id.profile_user_image);
        fullNameView = findViewById(R.id.profile_full_name);
        companyView = findViewById(R.id.profile_user_company);
        bioView = findViewById(R.id.profile_user_bio);
        linksLayout = findViewById(R.id.profile_links_layout);

        // These three requests run independently of one another, and the view fields their
        // callbacks write to are looked up before this point.
        loadProfile(); loadPersonalLinks(); loadCompany();

        NestedScrollView scrollView = findViewById(R.id.profile_nested_scroll_view);
        scrollView.setSmoothScrollingEnabled(true);

        TabLayout tabLayout = findViewById(R.id.profile_campaign_tab_layout);
        ProfilePagerAdapter pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.profile_campaign_viewpager);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter's getCount and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }
}
