/*
 * Turns the configured base URL into each REST endpoint by string concatenation. Every getter
 * reads the resource through the given Context and appends fixed path segments, so changing
 * R.string.api_base_url moves all endpoints at once. Ids are inserted as their decimal value, and
 * all paths except the two settings queries end in a slash.
 */
package com.syrelor.meridian.network;

import android.content.Context;

import com.syrelor.meridian.litetuition.R;

/**
 * Builds the portal's REST URLs from the one base-URL setting, R.string.api_base_url (ends in "api/").
 */
public class ApiUrls {

    public static String getBaseUrl(Context c) {
        return c.getResources().getString(R.string.api_base_url);
    }

    public static String getFileBaseUrl(Context c) {
        return getBaseUrl(c) + "file/";
    }

    /**
     * pathExternal is appended unchanged, with no encoding. For example, "a/b.png" gives base +
     * "file/a/b.png".
     */
    public static String getFileUrl(Context c, String pathExternal) {
        return getFileBaseUrl(c) + pathExternal;
    }

    /**
     * Both image getters return the plain file base, which leaves the file path for the caller to
     * append.
     */
    public static String getCampaignDetailImageUrl(Context c) {
        return getFileBaseUrl(c);
    }

    public static String getCampaignProfileImageUrl(Context c) {
        return getFileBaseUrl(c);
    }

    public static String getPortalSettingsUrl(Context c) {
        return getBaseUrl(c) + "portal/setting/?name=site_logo";
    }

    public static String getScaleFactorUrl(Context c) {
        return getBaseUrl(c) + "portal/setting/?name=scale_factor";
    }

    public static String getAuthenticateUrl(Context c) {
        return getBaseUrl(c) + "authenticate/";
    }

    public static String getRegisterUrl(Context c) {
        return getBaseUrl(c) + "register/";
    }

    public static String getStripeUrl(Context c) {
        return getBaseUrl(c) + "account/stripe/";
    }

    /**
     * stripeAccountId 7 gives base + "account/stripe/7/card/". getCardUrl has no account id and
     * gives base + "account/stripe/card/".
     */
    public static String getCardsUrl(Context c, int stripeAccountId) {
        return getStripeUrl(c) + stripeAccountId + "/card/";
    }

    public static String getCardUrl(Context c) {
        return getStripeUrl(c) + "card/";
    }

    public static String getAddressUrl(Context c) {
        return getBaseUrl(c) + "account/address/";
    }

    public static String getPhoneUrl(Context c) {
        return getBaseUrl(c) + "account/phone/";
    }

    public static String getBusinessUrl(Context c, int userId) {
        return getPersonUrl(c, userId) + "business/";
    }

    public static String getWebsiteUrl(Context c, int userId) {
        return getPersonUrl(c, userId) + "website/";
    }

    /**
     * Base for all per-user paths: userId 42 gives base + "person/42/". So getBusinessUrl(c, 42)
     * is base + "person/42/business/", and getBackedCampaignsUrl(c, 42) is base +
     * "person/42/campaign/backed/".
     */
    public static String getPersonUrl(Context c, int userId) {
        return getBaseUrl(c) + "person/" + userId + "/";
    }

    public static String getBackedCampaignsUrl(Context c, int userId) {
        return getPersonUrl(c, userId) + "campaign/backed/";
    }

    public static String getCreatedCampaignsUrl(Context c, int userId) {
        return getPersonUrl(c, userId) + "campaign/created/";
    }

    public static String getCampaignUrl(Context c) {
        return getBaseUrl(c) + "campaign/";
    }

    /**
     * The stream, comment and pledge paths hang off the campaign path. For example, campaignId 9
     * gives base + "campaign/9/pledge/" from getPledgeUrl.
     */
    public static String getStreamUrl(Context c, int campaignId) {
        return getCampaignUrl(c) + campaignId + "/stream/";
    }

    public static String getCommentUrl(Context c, int campaignId) {
        return getCampaignUrl(c) + campaignId + "/comment/";
    }

    public static String getPledgeUrl(Context c, int campaignId) {
        return getCampaignUrl(c) + campaignId + "/pledge/";
    }

    public static String getCityUrl(Context c) {
        return getBaseUrl(c) + "locale/city/";
    }
}
