/*
 * Lists a user's pledge transactions as rows of reward name, date and amount. bindTransaction
 * reads each transaction JSONObject and chooses the reward label. It formats the date through
 * FormatUtils.formatDate and the amount through FormatUtils.formatCurrency with the adapter's
 * currency, then writes them into a PledgedTransViewHolder. The holder keeps no state and handles
 * no clicks.
 */
package com.syrelor.meridian.user;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PledgedTransAdapter extends RecyclerView.Adapter {

    private final String TAG = "PledgedTransAdapter";

    private Context context;
    private ArrayList<JSONObject> transactions;
    /**
     * Read on every bind, so a value from setCurrency takes effect only on rows bound after it is
     * set.
     */
    private String currency;

    PledgedTransAdapter(Context context, ArrayList<JSONObject> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTransactionViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTransaction((PledgedTransViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public void bindTransaction(PledgedTransViewHolder holder, int position) {
        JSONObject transaction = transactions.get(position);
        try {
            // A null or empty pledge_levels means the pledge was made directly, with no reward.
            if(transaction.isNull("pledge_levels") || transaction.getJSONArray("pledge_levels").length() == 0) {
                // show pledged to direct
                holder.setRewardName(context.getResources().getString(R.string.transaction_reward_direct));
            } else {
                // Only the first pledge level is shown.
                holder.setRewardName(transaction.getJSONArray("pledge_levels").getJSONObject(0).getString("name"));
            }
            // The date is set before the amount, so a bad amount leaves the reward and date
            // already filled; any JSONException is logged with TAG.
            holder.setDate(transaction.getString("created"));
            holder.setPledgedAmount(FormatUtils.formatCurrency(transaction.getDouble("amount"), currency));
        } catch (JSONException jException) {
            Log.d(TAG, jException.toString());
        }
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    public PledgedTransViewHolder createTransactionViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.backed_transaction_item, parent, false);
        return new PledgedTransViewHolder(view);
    }

    class PledgedTransViewHolder extends RecyclerView.ViewHolder {

        PledgedTransViewHolder(View itemView) {
            super(itemView);
        }

        private void setRewardName(String name) {
            TextView text = (TextView) itemView.findViewById(R.id.backed_transaction_reward_name);
            text.setText(name);
        }

        private void setPledgedAmount(String amount) {
            TextView text = (TextView) itemView.findViewById(R.id.backed_transaction_pledged_amount);
            text.setText(amount);
        }

        private void setDate(String dateString) {
            String dateFormatted = FormatUtils.formatDate(context, dateString, TAG);
            TextView text = (TextView) itemView.findViewById(R.id.backed_transaction_date);
            text.setText(dateFormatted);
        }
    }
}
