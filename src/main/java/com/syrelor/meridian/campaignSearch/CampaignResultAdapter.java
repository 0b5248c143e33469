/*
 * Shows campaign search results as RecyclerView rows, each built from a JSONObject in a list the
 * adapter shares with its caller, so items the caller adds appear once the caller notifies the
 * adapter. onCreateViewHolder inflates a row and onBindViewHolder passes through bindItem, which
 * stores the campaign on the holder, loads the first matching file as the featured image with
 * Glide, and fills in the name and blurb. Tapping a row opens CampaignDetailActivity with the
 * campaign JSON and its id, animating the featured image as a shared element. That step needs the
 * context given to the constructor to be an Activity.
 */
package com.syrelor.meridian.campaignSearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrelor.meridian.campaignDetail.CampaignDetailActivity;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recyclerview Adapter For Search Result Collection View
 */
public class CampaignResultAdapter extends RecyclerView.Adapter {
    /*
    Private Properties
     */
    private ArrayList<JSONObject> items;
    /**
     * Used to inflate rows, to build image URLs, for Glide, and to start the detail screen;
     * onClick casts it to Activity.
     */
    private Context context;
    private final String logTag = "CampaignResultAdapter";


    /*
    CampaignResultAdapter constructor
     */
    public CampaignResultAdapter(Context context, ArrayList<JSONObject> items){
        this.context = context;
        // The list is kept by reference, so later changes the caller makes show up after it calls
        // notifyDataSetChanged.
        this.items = items;
    }


    /**
     * Keeps the bound campaign and its id so onClick can send them on; as an inner class it
     * reaches the adapter's context.
     */
    class CampaignResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView featuredImage;
        private TextView nameText;
        private TextView blurbText;
        private JSONObject campaign;
        private int campaignId;



        CampaignResultViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // Looked up here, so that a row without a featured image still has the view that
            // onClick pairs for the transition.
            featuredImage = (ImageView) itemView.findViewById(R.id.campaign_search_item_featured_image);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // The same string resource is used for the Pair in onClick, so the name on the
                // view and the name in the animation always match.
                featuredImage.setTransitionName(itemView.getResources().getString(R.string.campaign_item_featured_image_transition_name));
            }
        }

        private void loadFeaturedImage(Context context,  String fileName) {
            // The base detail-image URL and path_external are joined with no separator, so the
            // base URL must end where the file path begins.
            Glide.with(context)
                    .load(ApiUrls.getCampaignDetailImageUrl(context) + fileName)
                    .centerCrop()
                    .crossFade()
                    .into(featuredImage);
        }


        private void bindCampaign(JSONObject campaign) {
            this.campaign = campaign;
        }


        private void bindName(String name) {
            // The view is looked up on every bind rather than once in the constructor.
            nameText = (TextView) itemView.findViewById(R.id.campaign_search_item_campaign_name);
            nameText.setText(name);
        }


        private void bindBlurb(String blurb) {
            // String.valueOf turns the Spanned result into plain text, so tags are removed and
            // entities decoded, but styling such as bold is dropped.
            String htmlString = String.valueOf(Html.fromHtml(blurb));
            blurbText = (TextView) itemView.findViewById(R.id.campaign_search_item_campaign_blurb);
            blurbText.setText(htmlString);
        }


        private void setCampaignId(int id)
        {
            this.campaignId = id;
        }


        private int getCampaignId(){
            return this.campaignId;
        }

        private JSONObject getCampaign(){
           return this.campaign;
        }

        @Override
        public void onClick(View v) {
            Intent openDetailIntent = new Intent(context, CampaignDetailActivity.class);
            // Despite the key's name, this carries the single campaign object serialised as a
            // string.
            openDetailIntent.putExtra("campaign_json_array", getCampaign().toString());
            openDetailIntent.putExtra("campaign_id", getCampaignId());

            Pair<View, String> pair = Pair.create(featuredImage, context.getResources().getString(R.string.campaign_item_featured_image_transition_name));
            // Throws ClassCastException unless the adapter was built with an Activity as its
            // context.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, pair);
            context.startActivity(openDetailIntent, options.toBundle());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createResultViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CampaignResultViewHolder) holder, position);
    }

    public void bindItem(CampaignResultViewHolder holder, int position){
        JSONObject item = items.get(position);
        holder.bindCampaign(item);
        // A missing key (name, files, region_id, path_external, id or blurb) throws here and skips
        // the rest of the row, so a reused row keeps its earlier name and blurb.
        try {
            String name = item.getString("name");


            // Only the first file whose region_id is 3 becomes the featured image. If no file
            // matches, the row shows no image, not the one a reused row had.
            Glide.clear(holder.featuredImage);
            // The files array is fetched again on every pass and again for each element inside the
            // loop.
            for (int i = 0; i < item.getJSONArray("files").length(); i++) {
                JSONObject file = item.getJSONArray("files").getJSONObject(i);
                if (file.getInt("region_id") == 3) {
                    String fileName = file.getString("path_external");
                    holder.loadFeaturedImage(context, fileName);
                    break;
                }
            }

            holder.setCampaignId(item.getInt("id"));
            holder.bindName(name);
            holder.bindBlurb(item.getString("blurb"));

        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        }
    }


    /**
     * attachToRoot is false, so the parent only supplies layout params and RecyclerView attaches
     * the row itself.
     */
    public CampaignResultViewHolder createResultViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context)
                .inflate(R.layout.campaign_result_list_view, parent, false);
        return new CampaignResultViewHolder(view);
    }
}
