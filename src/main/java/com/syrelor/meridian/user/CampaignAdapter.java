/*
 * Shows a user's campaigns in a RecyclerView and opens TransactionActivity for the tapped one.
 * bindCampaign reads each campaign JSONObject from the list the adapter was given. It pushes the
 * image, name, funding percentage, status and currency into a CampaignViewHolder, which keeps the
 * id, name, currency and image URL for its click handler. The transaction type is held on the
 * adapter, not the holder, so every row sends the same value. The list is shared with the caller,
 * who must call notifyDataSetChanged after changing it.
 */
package com.syrelor.meridian.user;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrelor.meridian.CampaignHelper;
import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class CampaignAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<JSONObject> campaigns;
    /**
     * Read when a row is clicked, not when it is bound, so a value set after binding still reaches
     * the next click; it is null until setTransactionType is called.
     */
    private String transactionType;

    CampaignAdapter(Context context, ArrayList<JSONObject> campaigns) {
        this.context = context;
        this.campaigns = campaigns;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCampaignViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createCampaignViewHolder.
        bindCampaign((CampaignViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return campaigns.size();
    }

    void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public void bindCampaign(CampaignViewHolder holder, int position) {
        JSONObject campaign = campaigns.get(position);
        try {
            // The setters run in order; a missing or mistyped key throws JSONException at that
            // step, so the fields after it are not updated on this holder.
            holder.setImage(CampaignHelper.getFirstFileUrl(context, campaign));
            holder.setName(campaign.getString("name"));
            holder.setProgress(campaign.getInt("funded_percentage"));
            holder.setId(campaign.getInt("id"));
            // isNull is true both for an absent key and for a JSON null, and either case falls
            // back to USD; otherwise the first currency entry's code is used, and an empty array
            // throws JSONException here.
            if(!campaign.isNull("currencies")) {
                holder.setCurrencyIso(campaign.getJSONArray("currencies").getJSONObject(0).getString("code_iso4217_alpha"));
            } else {
                holder.setCurrencyIso("USD");
            }
            holder.setStatus(campaign.getInt("entry_status_id"));
        } catch (JSONException jException) {
            jException.printStackTrace();
        }
    }

    public CampaignViewHolder createCampaignViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.profile_campaign_item, parent, false);
        return new CampaignViewHolder(view);
    }

    class CampaignViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Starts at -1, which onClick sends if no id was ever bound; currencyIso and imageUri
         * start null while campaignName starts empty.
         */
        private int campaignId = -1;
        private String currencyIso, imageUri, campaignName = "";

        CampaignViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        private void setProgress(int progress) {
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.profile_campaign_progressbar);
            // The animated two-argument setProgress exists only from API 24 (N); older versions
            // set the value without animation. The bar clamps the value to its own range.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(progress, true);
            } else {
                progressBar.setProgress(progress);
            }
        }

        private void setImage(String image) {
            ImageView imageView = (ImageView) itemView.findViewById(R.id.profile_campaign_image);
            // Glide loads the image asynchronously into the view with a cross-fade; the URL is
            // also kept so onClick can pass it on.
            Glide.with(context).load(image).crossFade().into(imageView);
            this.imageUri = image;
        }

        private void setName(String name) {
            TextView text = (TextView) itemView.findViewById(R.id.profile_campaign_name);
            text.setText(name);
            this.campaignName = name;
        }

        private void setId(int id) {
            this.campaignId = id;
        }

        private void setCurrencyIso(String currencyIso) {
            this.currencyIso = currencyIso;
        }

        private void setStatus(int statusId) {
            TextView text = (TextView) itemView.findViewById(R.id.profile_campaign_status);
            String statusName = CampaignHelper.getStatusText(context, statusId);
            text.setText(statusName);
        }

        @Override
        public void onClick(View v) {
            // The extras carry the values stored during this holder's last bind.
            Intent intent = new Intent(context, TransactionActivity.class);
            intent.putExtra("id", campaignId);
            intent.putExtra("campaign_name", campaignName);
            intent.putExtra("currency_iso", currencyIso);
            intent.putExtra("image_uri", imageUri);
            intent.putExtra("transaction_type", transactionType); // created or backed

            context.startActivity(intent);
        }
    }
}
