/*
 * Shows either the campaigns a user has backed or the ones they created, chosen by the trans_type
 * argument. onCreateView reads the arguments, creates a Volley queue and reads the stored auth
 * token. It then builds one CampaignAdapter over a fresh items list, sets its transaction type and
 * starts the matching fetch. The fetch callbacks append each returned campaign to that same list
 * and notify the adapter, so rows appear when the response arrives. The fragment must be made
 * through newInstance, since onCreateView reads its arguments without a null check.
 */
package com.syrelor.meridian.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.DividerItemDecoration;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.network.ApiUrls;
import com.syrelor.meridian.network.ArrayRequest;
import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCampaignFragment extends Fragment {

    /**
     * Shared by reference with the adapter, so adding here changes what the adapter shows; a new
     * list is made on every onCreateView.
     */
    private ArrayList<JSONObject> items;
    /**
     * Only the adapter matching trans_type is created; the other stays null.
     */
    private CampaignAdapter backedAdapter, createdAdapter;
    private int userId;
    private String authToken;
    private RequestQueue requestQueue;
    private final String TAG = "ProfileCampFrag";

    private void fetchBackedCampaigns() {
        String url = ApiUrls.getBackedCampaignsUrl(getActivity(), userId);
        JSONArray requestBody = new JSONArray();

        ArrayRequest request = new ArrayRequest(Request.Method.GET, url, requestBody, authToken,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // A null or empty response leaves the list empty; otherwise each element
                        // is appended in order and the adapter is notified. Volley delivers this
                        // callback on the main thread, so the adapter can be touched here.
                        if(response != null && response.length() > 0) {
                            for(int i = 0; i < response.length(); i++) {
                                try {
                                    // An element that is not an object throws JSONException, which
                                    // is logged before the loop moves on to the next element.
                                    items.add(response.getJSONObject(i));
                                    backedAdapter.notifyDataSetChanged();
                                } catch (JSONException jException) {
                                    Log.d(TAG, jException.toString());
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors go to FormatUtils.parseErrorMessage with TAG, and the list stays
                        // as it was.
                        FormatUtils.parseErrorMessage(error, TAG);
                    }
                });
        requestQueue.add(request);
    }

    private void fetchCreatedCampaigns() {
        String url = ApiUrls.getCreatedCampaignsUrl(getActivity(), userId);
        JSONArray requestBody = new JSONArray();

        ArrayRequest request = new ArrayRequest(Request.Method.GET, url, requestBody, authToken,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if(response != null && response.length() > 0) {
                            for(int i = 0; i < response.length(); i++) {
                                try {
                                    // Works like the backed fetch but notifies createdAdapter, and
                                    // it logs failures at error level rather than debug.
                                    items.add(response.getJSONObject(i));
                                    createdAdapter.notifyDataSetChanged();
                                } catch (JSONException jException) {
                                    Log.e(TAG, jException.toString());
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FormatUtils.parseErrorMessage(error, TAG);
                    }
                });
        requestQueue.add(request);
    }

    /**
     * trans_type 0 shows backed campaigns and 1 shows created ones; any other value leaves the
     * list without an adapter and fetches nothing.
     */
    public static ProfileCampaignFragment newInstance(int transType, int userId) {
        ProfileCampaignFragment fragment = new ProfileCampaignFragment();
        Bundle args = new Bundle();
        args.putInt("trans_type", transType);
        args.putInt("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_campaign_list, container, false);

        int transType = getArguments().getInt("trans_type");
        userId = getArguments().getInt("user_id");

        // A new queue is made each time the view is created, and the fetches below use it, so it
        // must exist before the switch runs.
        requestQueue = Volley.newRequestQueue(getActivity());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Empty string when no token has been saved; it is passed to each request as read.
        authToken = sharedPreferences.getString("auth_token", "");

        items = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.profile_campaign_recycler_view);
        switch (transType) {
            case 0 :
                // backed campaigns
                backedAdapter = new CampaignAdapter(getActivity(), items);
                // CampaignAdapter sends this string as transaction_type when a row is tapped.
                backedAdapter.setTransactionType("backed");
                recyclerView.setAdapter(backedAdapter);
                fetchBackedCampaigns();
                break;
            case 1 :
                // created campaigns
                createdAdapter = new CampaignAdapter(getActivity(), items);
                createdAdapter.setTransactionType("created");
                recyclerView.setAdapter(createdAdapter);
                fetchCreatedCampaigns();
                break;
            default :
                break;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Context.getDrawable(int) needs API 21 or later.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getDrawable(R.drawable.divider)));
        // Turns off the RecyclerView's own nested scrolling.
        recyclerView.setNestedScrollingEnabled(false);

        return view;
    }
}
