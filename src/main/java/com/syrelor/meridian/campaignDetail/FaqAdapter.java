/*
 * Binds FAQ JSON objects to rows showing a question and its answer. It reads the list the activity
 * fills, so the row count follows that list's size at each refresh. Each holder looks up its two
 * text views when a setter runs.
 */
package com.syrelor.meridian.campaignDetail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class FaqAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * This is the same list object the activity appends to; it is not copied here.
     */
    private ArrayList<JSONObject> faqs;

    FaqAdapter(Context context, ArrayList<JSONObject> faqs) {
        this.context = context;
        this.faqs = faqs;
    }


    @Override
    public int getItemCount() {
        return faqs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateFaqView(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFaq((FaqViewHolder)holder, position);
    }

    /**
     * If question is missing, neither text is set. If only answer is missing, the question is
     * shown and the answer view keeps its previous text.
     */
    public void bindFaq(FaqViewHolder holder, int position) {
        JSONObject faq =  faqs.get(position);
        try {
            holder.setQuestion(faq.getString("question"));
            holder.setAnswer(faq.getString("answer"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public FaqViewHolder inflateFaqView(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself; parent only supplies the
        // layout parameters.
        View v = LayoutInflater.from(context).inflate(R.layout.faq_item_view, parent, false);
        return new FaqViewHolder(v);
    }

    class FaqViewHolder extends RecyclerView.ViewHolder {
        private TextView questionView;
        private TextView answerView;

        private FaqViewHolder(View itemView) {
            super(itemView);
        }

        private void setQuestion(String question) {
            questionView = (TextView)itemView.findViewById(R.id.campaign_detail_faq_question);
            questionView.setText(question);
        }
        private void setAnswer(String answer) {
            answerView = (TextView) itemView.findViewById(R.id.campaign_detail_faq_answer);
            answerView.setText(answer);
        }
    }
}
