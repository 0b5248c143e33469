/*
 * Binds comment JSON objects to rows showing the author's photo, full name and message. The list
 * is the caller's own, so changes the activity makes appear after it notifies the adapter. Each
 * row's holder looks up its views when a setter runs and loads images with Glide, using a bundled
 * placeholder when the author's person_files is null.
 */
package com.syrelor.meridian.campaignDetail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.network.ApiUrls;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class CommentAdapter extends RecyclerView.Adapter {

    private final String logTag = "CommentAdapter";
    private Context context;
    private ArrayList<JSONObject> comments;


    CommentAdapter(Context context, ArrayList<JSONObject> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCommentView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindComment((CommentViewHolder)holder, position);
    }

    /**
     * Reads the first element of comment_person. A null person_files gives the placeholder;
     * otherwise the first file's path_external is appended to the profile image base URL. The name
     * joins first_name and last_name with one space, e.g. A and B give "A B".
     */
    public void bindComment(CommentAdapter.CommentViewHolder holder, int position) {
        JSONObject comment = comments.get(position);
        try {
            JSONObject personObject = comment.getJSONArray("comment_person").getJSONObject(0);
            if(personObject.isNull("person_files"))
                holder.showPlaceholderImage();
            else {
                JSONObject imageObject = personObject.getJSONArray("person_files").getJSONObject(0);
                String imageUrl = ApiUrls.getCampaignProfileImageUrl(context)+imageObject.getString("path_external");
                holder.loadPersonImage(imageUrl);
            }
            String userName = personObject.getString("first_name")+" "+personObject.getString("last_name");
            holder.setUserName(userName);
            holder.setContent(comment.getString("message"));

        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        }
    }

    public CommentViewHolder inflateCommentView(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, while parent still supplies
        // the layout parameters.
        View v = LayoutInflater.from(context).inflate(R.layout.comment_item_view, parent,false);
        return new CommentViewHolder(v);
    }

    class CommentViewHolder extends RecyclerView.ViewHolder {

        private TextView userNameView;
        private TextView contentView;
        private ImageView personImage;

        /**
         * No views are looked up here; each setter finds its own view on every bind.
         */
        private CommentViewHolder(View itemView) {
            super(itemView);
        }

        private void setUserName(String userName) {
            userNameView = (TextView)itemView.findViewById(R.id.comment_user_name);
            userNameView.setText(userName);
        }

        private void setContent(String content) {
            contentView = (TextView)itemView.findViewById(R.id.comment_content);
            contentView.setText(content);
        }

        private void loadPersonImage(String imageUrl) {
            personImage = (ImageView) itemView.findViewById(R.id.comment_person_image);
            // Glide.with ties the load to the lifecycle of the context given to the adapter.
            Glide.with(context).load(imageUrl).into(personImage);
        }

        private void showPlaceholderImage() {
            personImage = (ImageView) itemView.findViewById(R.id.comment_person_image);
            Glide.with(context).
                    load(R.drawable.placeholder_profile_photo).into(personImage);
        }

    }
}
