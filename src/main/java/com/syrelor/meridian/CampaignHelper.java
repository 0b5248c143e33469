/*
 * Static helpers that turn a campaign JSONObject and numeric codes into display text. None of them
 * keep state, and each reads string and plural resources through the passed Context. Status ids
 * become localized labels, and the files array is searched for a region 3 entry to build a full
 * URL. The remaining-time fields shrink to an amount, a unit label and a to-go or ago ending, and
 * the publication fields decide whether the campaign counts as not live. JSON read failures are
 * printed and end in null or the method's default result.
 */
package com.syrelor.meridian;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.syrelor.meridian.network.ApiUrls;
import com.syrelor.meridian.litetuition.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignHelper {

    /**
     * Ids 1 through 13 each map to one string resource; any other id, including 0 or a negative,
     * yields an empty string rather than null.
     */
    public static String getStatusText(Context c, int status_id) {
        String statusText = null;
        switch(status_id) {
            case 1: {
                statusText = c.getResources().getString(R.string.campaign_status_created);
                break;
            } case 2: {
                statusText = c.getResources().getString(R.string.campaign_status_approved);
                break;
            } case 3: {
                statusText = c.getResources().getString(R.string.campaign_status_not_approved);
                break;
            } case 4: {
                statusText = c.getResources().getString(R.string.campaign_status_paused);
                break;
            } case 5: {
                statusText = c.getResources().getString(R.string.campaign_status_processing_pre_auth);
                break;
            } case 6: {
                statusText = c.getResources().getString(R.string.campaign_status_accepted_for_processing_capture);
                break;
            } case 7: {
                statusText = c.getResources().getString(R.string.campaign_status_declined_for_processing_capture);
                break;
            } case 8: {
                statusText = c.getResources().getString(R.string.campaign_status_processing_capture);
                break;
            } case 9: {
                statusText = c.getResources().getString(R.string.campaign_status_capture_processing_complete);
                break;
            } case 10: {
                statusText = c.getResources().getString(R.string.campaign_status_sent_for_review);
                break;
            } case 11: {
                statusText = c.getResources().getString(R.string.campaign_status_cancelled);
                break;
            } case 12: {
                statusText = c.getResources().getString(R.string.campaign_status_being_revealed);
                break;
            } case 13: {
                statusText = c.getResources().getString(R.string.campaign_status_not_funded);
                break;
            } default: {
                statusText = "";
                break;
            }
        }
        return statusText;
    }

    /**
     * Returns null when files is absent or JSON null, when no entry has region_id 3, or when
     * reading the array fails; otherwise the first region 3 entry wins.
     */
    public static String getFirstFileUrl(Context c, JSONObject campaign) {
        if(!campaign.isNull("files")) {
            try {
                JSONArray files = campaign.getJSONArray("files");
                for(int i = 0; i < files.length(); i++) {
                    JSONObject file = files.getJSONObject(i);
                    // region_id is fetched with get and cast straight to int, so it is expected to
                    // hold a JSON integer.
                    int regionId = (int) file.get("region_id");
                    if(regionId == 3) {
                        // path_external is appended to the base URL as is, with no separator added
                        // here.
                        return ApiUrls.getFileBaseUrl(c) + file.get("path_external");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Pair<String, String> getRemainingTime(Context c, JSONObject campaign) {
        Pair<String, String> results = null;
        try {
            // Values are read as strings so that a JSON null days field shows up as the text null;
            // getString throws for a missing key, which ends in a null result.
            String amount = campaign.getString("days_remaining_inclusive");
            String hoursRemaining = campaign.getString("hours_remaining_inclusive");
            String minutesRemaining = campaign.getString("minutes_remaining_inclusive");
            String secondsRemaining = campaign.getString("seconds_remaining_inclusive");
            String suffix = null;
            String timeAgo = c.getResources().getString(R.string.campaign_time_ago);
            String timeToGo = c.getResources().getString(R.string.campaign_time_to_go);

            //picks the largest non-zero unit and its plural label
            if(amount.equals("null")) {
                // Unknown days sets both values to -1, and that suffix makes the ending step below
                // skip, so the pair comes back as -1 and -1.
                amount = Integer.toString(-1);
                suffix = Integer.toString(-1);
            } else if(Integer.parseInt(amount) > 0) {
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_days, Integer.parseInt(amount));
            } else if(Integer.parseInt(amount) < 0){
                // A negative count picks the plural form by its absolute value but keeps the sign
                // in amount, which the ending step uses to choose ago; for example -2 days gives
                // the label for 2 days.
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_days, Math.abs(Integer.parseInt(amount)));
            } else if(Integer.parseInt(hoursRemaining) > 0) {
                // Hours, minutes and seconds are parsed only when days is 0, and each tier
                // replaces amount with its own count.
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_hours, Integer.parseInt(hoursRemaining));
                amount = hoursRemaining;
            } else if(Integer.parseInt(hoursRemaining) < 0){
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_hours, Math.abs(Integer.parseInt(hoursRemaining)));
                amount = hoursRemaining;
            } else if(Integer.parseInt(minutesRemaining) > 0) {
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_minutes, Integer.parseInt(minutesRemaining));
                amount = minutesRemaining;
            } else if(Integer.parseInt(minutesRemaining) < 0){
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_minutes, Math.abs(Integer.parseInt(minutesRemaining)));
                amount = minutesRemaining;
            } else if(Integer.parseInt(secondsRemaining) > 0) {
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_seconds, Integer.parseInt(secondsRemaining));
                amount = secondsRemaining;
            } else if(Integer.parseInt(secondsRemaining) < 0){
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_seconds, Math.abs(Integer.parseInt(secondsRemaining)));
                amount = secondsRemaining;
            } else{
                // All four units are zero here: amount is 0 with the zero-seconds plural label,
                // and neither ending is added because 0 is neither above nor below zero.
                suffix = c.getResources().getQuantityString(R.plurals.campaign_time_seconds, Integer.parseInt(secondsRemaining));
                amount = secondsRemaining;
            }

            // The ending strings are appended straight after the label; for example days 3 gives
            // amount 3 and the 3-days label followed by the to-go text.
            if(amount != null && !suffix.equals(Integer.toString(-1))) {
                if(Integer.parseInt(amount) > 0) {
                    suffix = suffix.concat(timeToGo);
                } else if(Integer.parseInt(amount) < 0){
                    // Past times are reported as a positive amount with the ago ending; for
                    // example minutes -5 gives amount 5.
                    amount = Integer.toString(Math.abs(Integer.parseInt(amount)));
                    suffix = suffix.concat(timeAgo);
                }
            }

            results = new Pair<String, String>(amount, suffix);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    public static boolean isCampaignNotLive(Context c, JSONObject campaign) {
        // Starts as not live, so a missing or mistyped field that throws leaves the result true.
        boolean isPreLaunch = true;
        try {
            boolean everPublished = campaign.getBoolean("ever_published");
            int secondsRemaining;
            //no ends attribute means always live once started
            if (everPublished && TextUtils.equals(campaign.getString("campaign_started"), "t")) {
                // isNull is true for a missing ends key as well as for JSON null, so either means
                // open-ended and live.
                if(!campaign.isNull("ends")){
                    secondsRemaining = campaign.getInt("seconds_remaining");
                    // Zero seconds left counts as ended and leaves the result true.
                    if (secondsRemaining > 0) {
                        //campaign is still live
                        isPreLaunch = false;
                    }
                } else {
                    //campaign is still live
                    isPreLaunch = false;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isPreLaunch;
    }
}
