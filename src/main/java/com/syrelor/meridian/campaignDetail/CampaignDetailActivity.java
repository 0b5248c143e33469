/*
 * Renders one campaign parsed from the "campaign_json_array" extra and routes the user to related
 * screens. onCreate parses the JSON into the campaign field, then showCampaign fills the header,
 * progress, remaining time, currency and reward rows from it. The click handlers read the same
 * campaign object and campaignId, so they depend on onCreate having set both first. showCampaign
 * stores currencyIso, and pledgeIntent reads it later so the pledge screen gets the campaign's
 * currency.
 */
package com.syrelor.meridian.campaignDetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrelor.meridian.CampaignHelper;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.pledge.PledgeActivity;
import com.syrelor.meridian.user.ProfileActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one campaign from the JSON the search result passes in, and starts its FAQ, updates,
 * comments, creator profile and pledge screens.
 */
public class CampaignDetailActivity extends AppCompatActivity {

    private final String logTag = "CampaignDetail";
    private JSONObject campaign;
    private int campaignId;
    private String currencyIso = "USD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campaign_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Holds -1 when the caller sent no "campaign_id". The value is forwarded unchanged to the
        // updates, comments and pledge screens.
        campaignId = getIntent().getIntExtra("campaign_id", -1);
        // A JSONException, whether from parsing or from a missing key inside showCampaign, stops
        // rendering at that point and is only logged, so the screen may be left partly filled.
        try {
            campaign = new JSONObject(getIntent().getStringExtra("campaign_json_array"));
            showCampaign();
        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        }
    }

    private void showCampaign() throws JSONException {
        ImageView featuredImage = (ImageView) findViewById(R.id.campaign_detail_featured_image);
        String imageUrl = CampaignHelper.getFirstFileUrl(this, campaign);
        if(imageUrl != null)
            Glide.with(this).load(imageUrl).centerCrop().into(featuredImage);

        ((TextView) findViewById(R.id.campaign_detail_name)).setText(campaign.getString("name"));
        ((TextView) findViewById(R.id.campaign_detail_blurb)).setText(Html.fromHtml(campaign.getString("blurb")));

        // One value feeds both the bar and the text, so they always agree. For example, a clamped
        // 75 sets progress 75 and formats 75 into the funded string.
        int percent = FormatUtils.clampPercent(campaign.getInt("funded_percentage"));
        ((ProgressBar) findViewById(R.id.campaign_detail_progressbar)).setProgress(percent);
        ((TextView) findViewById(R.id.campaign_detail_funded)).setText(getString(R.string.campaign_detail_funded, percent));

        // A "-1" label marks a campaign without an end, which has no time to show.
        Pair<String, String> remaining = CampaignHelper.getRemainingTime(this, campaign);
        // first is the amount and second the label. A null pair leaves both fields as the layout
        // had them.
        if(remaining != null && !remaining.second.equals("-1")) {
            ((TextView) findViewById(R.id.campaign_detail_time_amount)).setText(remaining.first);
            ((TextView) findViewById(R.id.campaign_detail_time_label)).setText(remaining.second);
        }

        // isNull is true both for a missing key and for a JSON null, so either case keeps the USD
        // default. Otherwise the first currency is used, and an empty array throws here, which
        // ends showCampaign.
        if(!campaign.isNull("currencies"))
            currencyIso = campaign.getJSONArray("currencies").getJSONObject(0).getString("code_iso4217_alpha");

        // The same flag hides the pledge button and, below, decides whether the reward rows are
        // clickable.
        boolean live = !CampaignHelper.isCampaignNotLive(this, campaign);
        findViewById(R.id.campaign_detail_pledge_button).setVisibility(live ? View.VISIBLE : View.GONE);

        ViewGroup rewardsLayout = (ViewGroup) findViewById(R.id.campaign_detail_rewards_layout);
        JSONArray rewards = campaign.getJSONArray("rewards");
        for(int i = 0; i < rewards.length(); i++) {
            final JSONObject reward = rewards.getJSONObject(i);
            // The row is inflated with attachToRoot false so it takes its layout params from the
            // parent. It is added explicitly at the end of the loop.
            View rewardView = LayoutInflater.from(this).inflate(R.layout.reward_item, rewardsLayout, false);
            ((TextView) rewardView.findViewById(R.id.reward_item_title)).setText(reward.getString("name"));
            ((TextView) rewardView.findViewById(R.id.reward_item_description)).setText(reward.getString("description"));
            // A campaign that is not live takes no pledge, so its rewards only show.
            if(live) {
                // reward is final so this listener captures the row's own object. Each row opens
                // the pledge screen with that reward's id, title and description, plus the whole
                // rewards array as a string. optInt gives 0 when pledge_level_id is missing.
                rewardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = pledgeIntent();
                        intent.putExtra("pledge_level_id", reward.optInt("pledge_level_id"));
                        intent.putExtra("reward_title", reward.optString("name"));
                        intent.putExtra("reward_description", reward.optString("description"));
                        intent.putExtra("rewards", campaign.optString("rewards"));
                        startActivity(intent);
                    }
                });
            }
            rewardsLayout.addView(rewardView);
        }
    }

    /**
     * Shared start for screens that look a campaign up by its id: it adds campaignId to an intent
     * for the given screen.
     */
    private Intent campaignIntent(Class<?> screen) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("campaign_id", campaignId);
        return intent;
    }

    /**
     * Adds currencyIso on top of the campaign id. It is read at click time, so it carries whatever
     * showCampaign stored.
     */
    private Intent pledgeIntent() {
        Intent intent = campaignIntent(PledgeActivity.class);
        intent.putExtra("currency_iso", currencyIso);
        return intent;
    }

    /**
     * The FAQ screen receives the faqs data itself as a string, not the campaign id.
     */
    public void onFaqClicked(View v) {
        Intent intent = new Intent(this, CampaignFaqActivity.class);
        intent.putExtra("campaign_faqs", campaign.optString("faqs"));
        startActivity(intent);
    }

    public void onUpdatesClicked(View v) {
        startActivity(campaignIntent(CampaignUpdatesActivity.class));
    }

    public void onCommentsClicked(View v) {
        startActivity(campaignIntent(CommentActivity.class));
    }

    /**
     * optInt yields 0 when the campaign has no creator_id.
     */
    public void onCreatorClicked(View v) {
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("user_id", campaign.optInt("creator_id"));
        startActivity(intent);
    }

    public void onPledgeClicked(View v) {
        startActivity(pledgeIntent());
    }

    /**
     * The toolbar's up arrow closes this screen. The case has no break, so super still runs for
     * home and for every other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
