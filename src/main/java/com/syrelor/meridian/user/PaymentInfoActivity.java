/*
 * Loads and shows three lists through one UserInfoModel. loadAll asks for cards, addresses and
 * phones, and each reply arrives in update tagged with a "field" name that picks the list to
 * refill. Each list of JSONObjects is owned here and shared with its adapter. onActivityResult
 * reloads just the edited list after a return from an edit screen, or all three after a login. The
 * EXTRA_ constants name the extras that NewCardActivity reads.
 */
package com.syrelor.meridian.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.syrelor.meridian.UserInfoModel;
import com.syrelor.meridian.litetuition.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's cards, addresses and phones. A tap on one opens its edit screen, and a
 * saved edit reloads that list.
 */
public class PaymentInfoActivity extends AppCompatActivity implements Observer {
    public static final String EXTRA_CARD_ID = "card_id";
    public static final String EXTRA_REQUEST = "request";
    public static final String EXTRA_CARD_TYPE_ID = "card_type_id";
    public static final String EXTRA_LAST4 = "last4";
    public static final String EXTRA_EXP_MONTH = "exp_month";
    public static final String EXTRA_EXP_YEAR = "exp_year";

    private UserInfoModel loader;
    private List<JSONObject> cards = new ArrayList<>();
    private List<JSONObject> addresses = new ArrayList<>();
    private List<JSONObject> phones = new ArrayList<>();
    private RecyclerView.Adapter cardAdapter, addressAdapter, phoneAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each adapter is built around its own list field, so refilling that list in place is what
        // updates the screen.
        cardAdapter = showList(R.id.payment_info_cards_list, new PaymentCardAdapter(this, cards));
        addressAdapter = showList(R.id.payment_info_addresses_list, new AddressAdapter(this, addresses));
        phoneAdapter = showList(R.id.payment_info_phones_list, new PhoneAdapter(this, phones));

        loader = new UserInfoModel(this);
        loader.addObserver(this);
        loadAll();
    }

    /**
     * Wires a list to its RecyclerView and returns the adapter so it can be kept in a field.
     * Nested scrolling is turned off so the list takes no part in nested scrolling with its
     * parent.
     */
    private RecyclerView.Adapter showList(int listId, RecyclerView.Adapter adapter) {
        RecyclerView recyclerView = (RecyclerView) findViewById(listId);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);
        return adapter;
    }

    /**
     * Three separate fetches: update tells the replies apart by their field value, not by order.
     */
    private void loadAll() {
        loader.fetchCards();
        loader.fetchAddress();
        loader.fetchPhone();
    }

    /**
     * Clears first so a reload replaces the old rows. If an element is not an object, the
     * exception stops the fill partway and notifyDataSetChanged is skipped.
     */
    private void fill(List<JSONObject> items, JSONArray data, RecyclerView.Adapter adapter) throws JSONException {
        items.clear();
        for(int i = 0; i < data.length(); i++) {
            items.add(data.getJSONObject(i));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Expects a JSONObject with a "field" name and "data". Card data is an array, while
        // address and phone data hold their array under "personal". Any other field value is
        // ignored.
        JSONObject result = (JSONObject) o;
        try {
            switch (result.getString("field")) {
                case "card":
                    fill(cards, result.getJSONArray("data"), cardAdapter);
                    break;
                case "address":
                    fill(addresses, result.getJSONObject("data").getJSONArray("personal"), addressAdapter);
                    break;
                case "phone":
                    fill(phones, result.getJSONObject("data").getJSONArray("personal"), phoneAdapter);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 150 comes back from the login that an expired session opened (request 21).
        if (resultCode == 150) {
            loadAll();
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case NewCardActivity.REQUEST_EDIT_CARD:
                    loader.fetchCards();
                    break;
                case 11:
                    loader.fetchAddress();
                    break;
                case 6:
                    loader.fetchPhone();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
