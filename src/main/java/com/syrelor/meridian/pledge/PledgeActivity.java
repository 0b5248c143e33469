/*
 * Runs a pledge checkout screen for one campaign. It shows a chosen reward's price plus shipping,
 * or a free amount field when no reward level is passed, and posts the pledge through a Volley
 * request queue. A signed-in user, meaning an auth token is stored in the default shared
 * preferences, picks a saved card, address and phone from spinners; these are filled by a
 * UserInfoModel that this screen observes. Without a token the screen shows an inline sign-up form
 * and chains requests: register, then card, then address and phone when the reward ships, then the
 * pledge, each started from the previous step's success callback. Shipping is recomputed whenever
 * the address or city changes and is folded into the total that is sent.
 */
package com.syrelor.meridian.pledge;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.syrelor.meridian.FormatUtils;
import com.syrelor.meridian.PortalSettingsModel;
import com.syrelor.meridian.UserInfoModel;
import com.syrelor.meridian.network.ApiUrls;
import com.syrelor.meridian.network.AuthJsonObjectRequest;
import com.syrelor.meridian.litetuition.R;
import com.syrelor.meridian.login.LoginActivity;
import com.syrelor.meridian.user.AddressListAdapter;
import com.syrelor.meridian.user.CardSpinnerAdapter;
import com.syrelor.meridian.user.CitySearchActivity;
import com.syrelor.meridian.user.NewAddressActivity;
import com.syrelor.meridian.user.NewCardActivity;
import com.syrelor.meridian.user.PhoneSpinnerAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that account data fetched by its UserInfoModel arrives through update
 * rather than through per-request callbacks.
 */
public class PledgeActivity extends AppCompatActivity implements Observer {
    private TextView rewardPriceView;
    private TextView rewardShippingView;
    private TextView totalView;
    private EditText contributionAmountEdit;
    private View loadingLayout;
    private View contentScrollView;
    private View addressContainer;
    private View phoneContainer;
    private Button contributeButton;

    /**
     * Read from the launch intent in setupViews and -1 when absent; together with pledgeLevelId it
     * decides whether a reward is looked up.
     */
    private int campaignId;
    private String currencyIso;
    private String authToken;
    private PortalSettingsModel portalSettings;
    private JSONArray rewards;
    /**
     * The rewards entry whose pledge_level_id matches the requested level. It stays null when no
     * level is given or none matches. Its shipping array drives hasShipping and
     * updateShippingCost.
     */
    private JSONObject reward;
    /**
     * -1 means a free contribution with no reward: the amount field is shown, the payment
     * container is hidden, and the pledge body carries only the typed amount. Any other value
     * selects a reward from rewards.
     */
    private int pledgeLevelId;

    private Intent intent;
    /**
     * Base price before shipping: the reward's amount, or 1.0 when setupViews finds no reward
     * level to apply.
     */
    private Double amount;
    /**
     * Always amount plus shippingCost, recomputed by updateTotal. It is sent as the pledge amount
     * for reward pledges.
     */
    private Double total;
    private View contributionAmountLayout;
    private View contentLayout;
    private SharedPreferences prefs;
    private RequestQueue requestQueue;
    /**
     * Stays -1 until the card spinner reports a selection or the inline card request returns a
     * card.
     */
    private int stripeCardId;
    private ArrayList<JSONObject> cards;
    private CardSpinnerAdapter cardAdapter;
    private UserInfoModel loader;
    private ArrayList<JSONObject> addresses;
    private AddressListAdapter addressAdapter;
    /**
     * Cost taken from the first matching shipping entry of the reward, and 0 when none matches. It
     * is added to amount in updateTotal.
     */
    private int shippingCost;
    private ArrayList<JSONObject> phones;
    private PhoneSpinnerAdapter phoneAdapter;

    /**
     * Filled in by the inline address and phone responses, then sent by submitPledge. It stays 0
     * when those steps are skipped.
     */
    private int addressId;
    /**
     * Set from the city search result under request code 12, and -1 when that result carries no
     * id.
     */
    private int cityId;
    /**
     * Spinner position plus one. It starts at 1 to match the first entry of the phone type
     * spinner.
     */
    private int phoneTypeId;
    private int phoneNumberId;
    /**
     * The current picks in the signed-in address and phone spinners, read by
     * submitAuthenticatedPledge. Each stays null until its spinner reports a selection.
     */
    private JSONObject selectedAddress;
    private JSONObject selectedPhone;
    private View paymentContainer;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private EditText cardNumberEdit;
    private EditText cardMonthEdit;
    private EditText cardYearEdit;
    private EditText cardCvcEdit;
    private EditText streetEdit;
    private EditText cityEdit;
    private EditText mailCodeEdit;
    private EditText phoneNumberEdit;

    private final String logTag = "PledgeActivityLog";

    /**
     * Sets defaults before onCreate runs: no card, no shipping and the first phone type.
     * portalSettings is built here so that onCreate can ask it for the scale factor.
     */
    public PledgeActivity() {
        stripeCardId = -1;
        shippingCost = 0;
        phoneTypeId = 1;
        portalSettings = new PortalSettingsModel();
    }

    /**
     * Hides the loading overlay and shows the server's message in an indefinite snackbar. The
     * error body is parsed as JSON and its message field is used; when that parse fails, the
     * unparsed text is shown instead. The text it returns is what the inline flow forwards to
     * LoginActivity as pledge_error.
     */
    private String showError(VolleyError error) {
        String message;

        try {
            showLoading(false);

            JSONObject json = new JSONObject(FormatUtils.parseErrorMessage(error, logTag));

            Snackbar.make(findViewById(android.R.id.content), json.getString("message"), Snackbar.LENGTH_INDEFINITE)
                    .show();

            message = json.getString("message");

        } catch (JSONException e) {
            Snackbar.make(findViewById(android.R.id.content), FormatUtils.parseErrorMessage(error, logTag), Snackbar.LENGTH_INDEFINITE)
                    .show();

            e.printStackTrace();

            message = FormatUtils.parseErrorMessage(error, logTag);
        }

        return message;
    }

    /**
     * Ties the colour to the enabled state, so a disabled button shows grey. Only the free-amount
     * path assigns contributeButton, and only that path calls this method.
     */
    private void setContributeEnabled(Boolean enabled) {
        contributeButton.setEnabled(enabled);

        if (enabled) {
            contributeButton.setBackgroundColor(ContextCompat.getColor(PledgeActivity.this, R.color.colorPrimary));
        }
        else {
            contributeButton.setBackgroundColor(Color.GRAY);
        }
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler. The login result
     * comes back under request code 21.
     */
    public void goToLogin(View view) {
        Intent intentLogin = new Intent(this, LoginActivity.class);
        startActivityForResult(intentLogin, 21);
    }

    /**
     * Third inline step, run only when the reward ships. It posts the typed street and mail code
     * with the cityId from city search and the inline token. On success it stores address_id and
     * moves to submitPhone with the same token. The id is read as text and then parsed, so both 42
     * and "42" give 42.
     */
    private void submitAddress(final String inlineToken) {
        String addressUrl = ApiUrls.getAddressUrl(PledgeActivity.this);

        JSONObject addressPostBody = new JSONObject();

        try {
            addressPostBody.put("city_id", cityId);
            addressPostBody.put("street1", streetEdit.getText().toString());
            addressPostBody.put("mail_code", mailCodeEdit.getText().toString());
            addressPostBody.put("inline_token", inlineToken);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest addressRequest = new JsonObjectRequest(Request.Method.POST,
                addressUrl,
                addressPostBody,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                addressId = Integer.parseInt(response.getString("address_id"));

                                submitPhone(inlineToken);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(error);
                    }
                });

        requestQueue.add(addressRequest);
    }

    /**
     * Stores the cost, shows it in the price currency and then refreshes the total, so each
     * shipping change keeps total in step with the views.
     */
    private void setShippingCost(int cost) {
        String formattedShipping;

        shippingCost = cost;

        formattedShipping = FormatUtils.formatCurrency(shippingCost, currencyIso);

        rewardShippingView.setText(formattedShipping);

        updateTotal();
    }

    /**
     * Signed-in path. It points the address and phone containers at the log-in form's copies
     * before calling hasShipping, which hides them when the reward has no shipping. Each spinner
     * starts with an empty list that the observer later fills.
     */
    private void setupSpinners() {
        Spinner cardSpinner = (Spinner) findViewById(R.id.pledge_spinner_cards);
        Spinner addressSpinner = (Spinner) findViewById(R.id.pledge_spinner_address);
        Spinner phoneSpinner = (Spinner) findViewById(R.id.pledge_spinner_phone);

        addressContainer = findViewById(R.id.pledge_log_in_form).findViewById(R.id.pledge_address_container);
        phoneContainer = findViewById(R.id.pledge_log_in_form).findViewById(R.id.pledge_phone_container);

        // Called only for its effect on the containers; the return value is not used here.
        hasShipping();

        cards = new ArrayList<>();
        cardAdapter = new CardSpinnerAdapter(PledgeActivity.this, cards);
        cardAdapter.setDropDownViewResource(R.layout.spinner_card_dropdown_item);
        cardSpinner.setAdapter(cardAdapter);

        cardSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A selection copies the card's id into stripeCardId, which both submit
                        // paths send.
                        JSONObject card = cardAdapter.getItem(position);

                        if (card != null) {
                            try {
                                stripeCardId = card.getInt("stripe_account_card_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        addresses = new ArrayList<>();
        addressAdapter = new AddressListAdapter(PledgeActivity.this, addresses);
        addressSpinner.setAdapter(addressAdapter);
        addressSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Shipping follows the chosen address, so the total is refreshed each time
                        // the user changes it.
                        selectedAddress = addressAdapter.getItem(position);

                        updateShippingCost(selectedAddress);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        phones = new ArrayList<>();
        phoneAdapter = new PhoneSpinnerAdapter(PledgeActivity.this, phones);
        phoneSpinner.setAdapter(phoneAdapter);
        phoneSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectedPhone = phoneAdapter.getItem(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );

        // The results arrive later through update, which also hides the loading layout and shows
        // the content.
        loader.fetchCards();
        loader.fetchAddress();
        loader.fetchPhone();
    }

    private void hideKeyboard() {
        // Uses the window token of the root content view, so the keyboard closes whichever field
        // has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Second inline step. It posts the typed card details with the inline token. On success it
     * takes the card id when the response has cards, then goes on to the address step when the
     * reward ships, or straight to the pledge otherwise. A JSON error while reading the card still
     * continues the chain and leaves stripeCardId unchanged.
     */
    private void submitCard(final String inlineToken) {
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("number", cardNumberEdit.getText().toString());
            requestBody.put("exp_month", cardMonthEdit.getText().toString());
            requestBody.put("exp_year", cardYearEdit.getText().toString());
            requestBody.put("cvc", cardCvcEdit.getText().toString());
            requestBody.put("inline_token", inlineToken);

            JsonObjectRequest cardRequest = new JsonObjectRequest(Request.Method.POST,
                    ApiUrls.getCardUrl(PledgeActivity.this),
                    requestBody,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    if (!response.isNull("cards")) {
                                        // Index 0 of the returned cards array is the card that is
                                        // charged.
                                        stripeCardId = response.getJSONArray("cards").getJSONObject(0).getInt("stripe_account_card_id");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (hasShipping()) {
                                    submitAddress(inlineToken);
                                }
                                else {
                                    submitPledge(inlineToken);
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A card failure hands off to LoginActivity with intent_request 23,
                            // the typed credentials and the error text. Whatever it returns under
                            // request code 22 is passed on by onActivityResult, which then
                            // finishes this screen.
                            Intent intent = new Intent(PledgeActivity.this, LoginActivity.class);
                            intent.putExtra("intent_request", 23);
                            intent.putExtra("email", emailEdit.getText().toString());
                            intent.putExtra("password", passwordEdit.getText().toString());
                            intent.putExtra("pledge_error", showError(error));
                            startActivityForResult(intent, 22);
                        }
                    });

            requestQueue.add(cardRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First inline step. It creates the account with inline_registration set and reads the
     * inline_token that the card, address, phone and pledge requests all carry. A response without
     * that token stops the chain at this step.
     */
    private void registerInline(String firstName, String lastName, String email, String password, String passwordConfirmation) {
        String registerUrl = ApiUrls.getRegisterUrl(PledgeActivity.this);

        JSONObject registerPostBody = new JSONObject();

        try {
            registerPostBody.put("first_name", firstName);
            registerPostBody.put("last_name", lastName);
            registerPostBody.put("email", email);
            registerPostBody.put("password", password);
            registerPostBody.put("password_confirm", passwordConfirmation);
            registerPostBody.put("inline_registration", true);

            JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.POST, registerUrl, registerPostBody,
                    new Response.Listener<JSONObject>()
                    {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    String inlineToken = response.getString("inline_token");

                                    submitCard(inlineToken);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError(error);
                        }
                    });

            requestQueue.add(registerRequest);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses request code 11; a RESULT_OK return shows a snackbar and refetches the addresses.
     */
    public void onAddNewAddressClicked(View view) {
        Intent intentNewAddress = new Intent(PledgeActivity.this, NewAddressActivity.class);

        startActivityForResult(intentNewAddress, 11);
    }

    /**
     * Uses request code 1; a RESULT_OK return shows a snackbar and refetches the cards.
     */
    public void onAddNewCardClicked(View view) {
        Intent intentNewCard = new Intent(PledgeActivity.this, NewCardActivity.class);

        startActivityForResult(intentNewCard, 1);
    }

    /**
     * Last inline step. A free contribution sends only the typed amount, parsed as a whole number,
     * so "15" gives 15. A reward pledge sends the total including shipping, the level, and the
     * address and phone ids set by earlier steps. When the reward has no shipping those steps were
     * skipped and both ids are sent as 0.
     */
    private void submitPledge(final String inlineToken) {
        String pledgeUrl = ApiUrls.getPledgeUrl(PledgeActivity.this, campaignId);

        JSONObject requestBody = new JSONObject();

        try {
            // The -1 check matches the one in setupViews that showed the free amount field.
            if (pledgeLevelId == -1) {
                requestBody.put("amount", Integer.parseInt(contributionAmountEdit.getText().toString()));
            }
            else {
                requestBody.put("amount", total);
                requestBody.put("pledge_level_id", pledgeLevelId);
                requestBody.put("shipping_address_id", addressId);
                requestBody.put("phone_number_id", phoneNumberId);
            }

            requestBody.put("stripe_account_card_id", stripeCardId);
            requestBody.put("inline_token", inlineToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest pledgeRequest = new JsonObjectRequest(Request.Method.POST,
                pledgeUrl,
                requestBody,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Success and failure both continue in LoginActivity with the typed email
                        // and password. They differ only in the intent_request extra, 22 or 23,
                        // and in the pledge_error text sent on failure. Both come back as request
                        // code 22.
                        Intent intent = new Intent(PledgeActivity.this, LoginActivity.class);
                        intent.putExtra("intent_request", 22);
                        intent.putExtra("email", emailEdit.getText().toString());
                        intent.putExtra("password", passwordEdit.getText().toString());
                        startActivityForResult(intent, 22);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Intent intent = new Intent(PledgeActivity.this, LoginActivity.class);
                        intent.putExtra("intent_request", 23);
                        intent.putExtra("email", emailEdit.getText().toString());
                        intent.putExtra("password", passwordEdit.getText().toString());
                        intent.putExtra("pledge_error", showError(error));
                        startActivityForResult(intent, 22);
                    }
                });

        requestQueue.add(pledgeRequest);
    }

    /**
     * Signed-in path. It sends the pledge with the stored auth token through
     * AuthJsonObjectRequest. The amount follows the same rule as submitPledge, but the address and
     * phone ids come from the spinner picks, not from fields set by the inline chain. A non-null
     * response ends the screen with RESULT_OK; an error shows the message and leaves the form open
     * for another try.
     */
    private void submitAuthenticatedPledge() {
        String pledgeUrl = ApiUrls.getPledgeUrl(PledgeActivity.this, campaignId);

        JSONObject postBody = new JSONObject();

        try {
            if (pledgeLevelId == -1) {
                postBody.put("amount", Integer.parseInt(contributionAmountEdit.getText().toString()));
            }
            else {
                postBody.put("amount", total);
                postBody.put("pledge_level_id", pledgeLevelId);

                // Without shipping the address and phone spinners are hidden and select nothing. An
                // empty list selects nothing either, and the server then refuses the pledge.
                if (hasShipping()) {
                    if (selectedAddress != null) {
                        postBody.put("shipping_address_id", selectedAddress.getInt("address_id"));
                    }
                    if (selectedPhone != null) {
                        postBody.put("phone_number_id", selectedPhone.getInt("phone_number_id"));
                    }
                }
            }

            postBody.put("stripe_account_card_id", stripeCardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AuthJsonObjectRequest request = new AuthJsonObjectRequest(Request.Method.POST, pledgeUrl, postBody, authToken,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            setResult(RESULT_OK);

                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(error);
                    }
                }
        );

        requestQueue.add(request);
    }

    /**
     * Clears and refills the list given to the adapter in setupSpinners. Inserting each card at
     * index 0 reverses the server's order: [A, B, C] becomes [C, B, A], so the last card returned
     * is listed first.
     */
    private void loadCards(JSONArray cardData) {
        try {
            cards.clear();

            for (int i = 0; i < cardData.length(); i++) {
                JSONObject card = cardData.getJSONObject(i);

                cards.add(0, card);
            }

            // Setting the adapter again makes the spinner select and report position 0. A plain
            // data change keeps the old position and reports nothing, so the pledge would keep the
            // card it had while the spinner shows the new one.
            ((Spinner) findViewById(R.id.pledge_spinner_cards)).setAdapter(cardAdapter);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the personal array of the address payload and fills the list in the same reversed
     * order as loadCards.
     */
    private void loadAddresses(JSONObject addressData) {
        try {
            JSONArray addressList = addressData.getJSONArray("personal");

            addresses.clear();

            for (int i = 0; i < addressList.length(); i++) {
                JSONObject address = addressList.getJSONObject(i);

                addresses.add(0, address);
            }

            // As with cards, so that shipping and the pledge follow the address shown.
            ((Spinner) findViewById(R.id.pledge_spinner_address)).setAdapter(addressAdapter);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the personal array and reverses it like the other loaders. It only notifies the
     * adapter rather than setting it again, as the card and address loaders do.
     */
    private void loadPhones(JSONObject phoneData) {
        try {
            JSONArray phoneList = phoneData.getJSONArray("personal");

            phones.clear();

            for (int i = 0; i < phoneList.length(); i++) {
                JSONObject phone = phoneList.getJSONObject(i);

                phones.add(0, phone);
            }

            phoneAdapter.notifyDataSetChanged();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes child results by request code. Codes 1 and 11 refetch cards or addresses after an
     * add. Code 21 rebuilds the views when login returns result code 150. Code 12 takes the city
     * picked during inline sign-up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Snackbar.make(contentLayout, getResources().getString(R.string.pledge_card_added_snackbar), Snackbar.LENGTH_SHORT).show();
                    loader.fetchCards();
                }
                break;
            case 21:
                if (resultCode == 150) {
                    // setupViews reads auth_token from preferences again, so a token stored in the
                    // meantime switches the screen to the signed-in spinners.
                    setupViews();
                }
                break;
            case 22:
                // The result code and data from LoginActivity are passed through as they are,
                // whatever the outcome, and the screen closes.
                setResult(resultCode, data);

                finish();
                break;
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    Snackbar.make(contentLayout, getResources().getString(R.string.pledge_address_added_snackbar), Snackbar.LENGTH_SHORT).show();
                    loader.fetchAddress();
                }
                break;
            case 12:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    cityEdit.setText(data.getStringExtra("city_name"));
                    cityId = data.getIntExtra("city_id", -1);

                    try {
                        // Builds an address-shaped object holding only the two ids that
                        // updateShippingCost compares. They are stored as strings to match its
                        // getString reads, so a missing id becomes "-1".
                        JSONObject tempAddress = new JSONObject();

                        int subcountryId = data.getIntExtra("subcountry_id", -1);
                        int countryId = data.getIntExtra("country_id", -1);

                        tempAddress.put("subcountry_id", Integer.toString(subcountryId));
                        tempAddress.put("country_id", Integer.toString(countryId));

                        updateShippingCost(tempAddress);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * An empty stored token selects the inline path, which first validates the sign-up fields. The
     * overlay shown here is hidden by showError or validateSignup on failure. The success paths
     * either finish the screen or open LoginActivity.
     */
    public void onContributeClicked(View view) {
        hideKeyboard();
        showLoading(true);

        if (!authToken.equals("")) {
            submitAuthenticatedPledge();
        }
        else {
            validateSignup();
        }
    }

    /**
     * Resets to 0 first, so an address that fits no entry ends with no shipping. Entries are
     * checked in array order and the first match wins, even when a later entry is more specific.
     * With [worldwide cost 10, country 7 cost 4] and an address in country 7, the cost is 10. The
     * ids are read before the type is tested, so an entry missing one throws, is caught, and
     * leaves the cost at 0.
     */
    private void updateShippingCost(JSONObject address) {
        try {
            setShippingCost(0);

            JSONArray shippingArray = reward.getJSONArray("shipping");

            for (int i = 0; i < shippingArray.length(); i++) {
                JSONObject shipping = shippingArray.getJSONObject(i);

                // Sub-Country
                if (shipping.getString("subcountry_id").equals(address.getString("subcountry_id")) &&
                        shipping.getInt("shipping_option_type_id") == 3)
                {
                    setShippingCost(shipping.getInt("cost"));

                    return;
                }

                // Country
                if (shipping.getString("country_id").equals(address.getString("country_id")) &&
                        shipping.getInt("shipping_option_type_id") == 2)
                {
                    setShippingCost(shipping.getInt("cost"));

                    return;
                }

                // Worldwide
                if (shipping.getInt("shipping_option_type_id") == 1) {
                    setShippingCost(shipping.getInt("cost"));

                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. prefs, the request queue and the observed loader must exist before
     * setupViews, which reads the token and may start fetches. The scale factor is requested first
     * because the free-amount watcher compares typed values against portalSettings.scaleFactor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pledge);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        portalSettings.fetchScaleFactor(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loadingLayout = findViewById(R.id.pledge_loading_layout);
        contentScrollView = findViewById(R.id.pledge_content_scroll_view);

        prefs = PreferenceManager.getDefaultSharedPreferences(PledgeActivity.this);
        requestQueue = Volley.newRequestQueue(PledgeActivity.this);
        loader = new UserInfoModel(this);
        loader.addObserver(this);

        intent = getIntent();

        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the queue's dispatcher threads, which would otherwise outlive this screen.
        requestQueue.stop();
    }

    /**
     * Reads the launch extras, fills the reward header and prices, then chooses a form based on
     * the stored token. It runs again after a login that returns 150 and reassigns everything from
     * the same intent. A reward needs both the campaign id and the level id; otherwise amount is
     * 1.0 and the total shows it with no shipping.
     */
    private void setupViews() {
        String rewardTitle = intent.getStringExtra("reward_title");
        String rewardDescription = intent.getStringExtra("reward_description");
        campaignId = intent.getIntExtra("campaign_id", -1);
        pledgeLevelId = intent.getIntExtra("pledge_level_id", -1);
        currencyIso = intent.getStringExtra("currency_iso");
        contentLayout = findViewById(R.id.pledge_content_layout);

        try {
            if (intent.getStringExtra("rewards") != null) {
                rewards = new JSONArray(intent.getStringExtra("rewards"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView rewardTitleView = (TextView) findViewById(R.id.reward_item_title);
        TextView rewardDescriptionView = (TextView) findViewById(R.id.reward_item_description);
        TextView titleView = (TextView) findViewById(R.id.pledge_review_reward_title);
        rewardPriceView = (TextView) findViewById(R.id.pledge_review_reward_price);
        rewardShippingView = (TextView) findViewById(R.id.pledge_review_reward_shipping);
        totalView = (TextView) findViewById(R.id.pledge_review_total_contribution);
        contributionAmountEdit = (EditText) findViewById(R.id.pledge_contribution_amount_edit);
        contributionAmountLayout = findViewById(R.id.pledge_contribution_amount_layout);
        paymentContainer = findViewById(R.id.pledge_review_payment_container);

        rewardTitleView.setText(rewardTitle);
        rewardDescriptionView.setText(rewardDescription);
        titleView.setText(rewardTitle);

        if (campaignId != -1 && pledgeLevelId != -1) {
            applyPledgeLevel();
        }
        else {
            amount = 1.0;

            updateRewardPrice();
            updateTotal();
        }

        // Resets to the signed-in layout first; the inline branch below switches it back when no
        // token is stored.
        showInlineForm(false);

        authToken = prefs.getString("auth_token", "");

        if (!authToken.equals("")) {
            setupSpinners();
        }
        else {
            showInlineForm(true);
            setupInlineFields();
        }

        // For a free contribution, the contribute button starts grey and is enabled only by the
        // amount watcher.
        if (pledgeLevelId == -1) {
            contributionAmountLayout.setVisibility(View.VISIBLE);
            paymentContainer.setVisibility(View.GONE);

            contributeButton = (Button) findViewById(R.id.pledge_contribute_button);
            setContributeEnabled(false);

            contributionAmountEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) { }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // With a scaleFactor of 5, typing "4.5" leaves the button grey, "5" or "12"
                    // enables it, and clearing the field greys it again.
                    if (s.length() > 0) {
                        // The contribute button is enabled only when the typed amount is at least
                        // portalSettings.scaleFactor. An empty field keeps it disabled.
                        if (Float.parseFloat(s.toString()) >= portalSettings.scaleFactor) {
                            setContributeEnabled(true);
                        }
                        else {
                            setContributeEnabled(false);
                        }
                    }
                    else {
                        setContributeEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Finds the reward whose pledge_level_id equals the requested level and takes its amount as
     * the base price. Shipping starts at 0 until an address or city is chosen. If rewards is
     * absent or nothing matches, reward stays null and the price views keep their previous text.
     */
    private void applyPledgeLevel() {
        try {
            if (rewards != null) {
                for (int i = 0; i < rewards.length(); i++) {
                    JSONObject tempReward = rewards.getJSONObject(i);
                    int tempPledgeId = tempReward.getInt("pledge_level_id");

                    if (tempPledgeId == pledgeLevelId) {
                        reward = tempReward;
                        amount = reward.getDouble("amount");

                        setShippingCost(0);
                        updateRewardPrice();
                        updateTotal();

                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps between the sign-up form and the signed-in form. Showing the sign-up form first points
     * addressContainer and phoneContainer at the inline copies, so that hasShipping hides those.
     * It also drops the loading layout at once, because the inline path starts no fetch whose
     * update would do so.
     */
    private void showInlineForm(boolean showForm) {
        if (showForm) {
            findViewById(R.id.pledge_sign_up_card).setVisibility(View.VISIBLE);
            findViewById(R.id.pledge_log_in_form).setVisibility(View.GONE);
            findViewById(R.id.pledge_inline_form).setVisibility(View.VISIBLE);
            addressContainer = findViewById(R.id.pledge_inline_address_container);
            phoneContainer = findViewById(R.id.pledge_inline_phone_container);

            hasShipping();
            loadingLayout.setVisibility(View.GONE);
            contentScrollView.setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.pledge_sign_up_card).setVisibility(View.GONE);
            findViewById(R.id.pledge_log_in_form).setVisibility(View.VISIBLE);
            findViewById(R.id.pledge_inline_form).setVisibility(View.GONE);
        }
    }

    /**
     * Fourth inline step. It posts the typed number with phoneTypeId and the inline token, stores
     * phone_number_id and then calls submitPledge.
     */
    private void submitPhone(final String inlineToken) {
        JSONObject requestBody = new JSONObject();
        String phoneUrl = ApiUrls.getPhoneUrl(PledgeActivity.this);

        try {
            requestBody.put("number", phoneNumberEdit.getText().toString());
            requestBody.put("phone_number_type_id", phoneTypeId);
            requestBody.put("inline_token", inlineToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                phoneUrl,
                requestBody,
                new Response.Listener<JSONObject>()
                {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    phoneNumberId = response.getInt("phone_number_id");

                                    submitPledge(inlineToken);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(error);
                    }
                }
        );

        requestQueue.add(request);
    }

    /**
     * Formats amount rather than total, so this view shows the reward price on its own.
     */
    private void updateRewardPrice() {
        String formattedPrice;

        formattedPrice = FormatUtils.formatCurrency(amount, currencyIso);

        rewardPriceView.setText(formattedPrice);
    }

    /**
     * For example, amount 25.0 and shippingCost 4 give a total of 29.0, shown in currencyIso.
     */
    private void updateTotal() {
        total = amount + shippingCost;

        String formattedTotal = FormatUtils.formatCurrency(total, currencyIso);

        totalView.setText(formattedTotal);
    }

    /**
     * This has side effects. When there is no shipping, it hides whichever address and phone
     * containers are current, so callers must assign those containers before calling it.
     */
    private boolean hasShipping() {
        boolean result = false;

        // Shipping applies only to reward pledges whose reward has a non-null shipping value. For
        // a free contribution the check stops at pledgeLevelId and never reads reward.
        if (pledgeLevelId != -1 && !reward.isNull("shipping")) {
            result = true;
        }
        else {
            addressContainer.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Binds the sign-up, card, address and phone fields that the inline request chain reads later.
     * Clicking the city field opens city search under request code 12, and its result fills the
     * text and cityId.
     */
    private void setupInlineFields() {
        firstNameEdit = (EditText) findViewById(R.id.signup_first_name_edit);
        lastNameEdit = (EditText) findViewById(R.id.signup_last_name_edit);
        emailEdit = (EditText) findViewById(R.id.signup_email_edit);
        passwordEdit = (EditText) findViewById(R.id.signup_password_edit);
        confirmPasswordEdit = (EditText) findViewById(R.id.signup_password_confirm_edit);

        cardNumberEdit = (EditText) findViewById(R.id.card_number_edit);
        cardMonthEdit = (EditText) findViewById(R.id.card_month_edit);
        cardYearEdit = (EditText) findViewById(R.id.card_year_edit);
        cardCvcEdit = (EditText) findViewById(R.id.card_cvc_edit);

        streetEdit = (EditText) findViewById(R.id.address_address_edit);
        cityEdit = (EditText) findViewById(R.id.address_city_edit);
        cityEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentCitySearch = new Intent(PledgeActivity.this, CitySearchActivity.class);

                startActivityForResult(intentCitySearch, 12);
            }
        });
        mailCodeEdit = (EditText) findViewById(R.id.address_mail_code_edit);

        phoneNumberEdit = (EditText) findViewById(R.id.new_phone_input_phone_number);

        Spinner phoneTypeSpinner = (Spinner) findViewById(R.id.new_phone_spinner_phone_type);
        final ArrayAdapter<CharSequence> phoneTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.phone_type, android.R.layout.simple_spinner_item);
        phoneTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        phoneTypeSpinner.setAdapter(phoneTypeAdapter);
        phoneTypeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 maps to type 1, which matches the constructor default.
                        phoneTypeId = position + 1;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );
    }

    /**
     * Checks that both names and both passwords are non-empty, that the email passes
     * FormatUtils.isValidEmail and that the passwords are equal. Any failure hides the overlay and
     * shows one general message. The card, address and phone fields are not checked here.
     */
    private void validateSignup() {
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String passwordConfirm = confirmPasswordEdit.getText().toString();

        if (firstName.isEmpty() || lastName.isEmpty() || !FormatUtils.isValidEmail(email) || password.isEmpty() ||
                passwordConfirm.isEmpty() || !password.equals(passwordConfirm)) {
            showLoading(false);
            Snackbar.make(findViewById(android.R.id.content),
                    getResources().getString(R.string.signup_message_failed) , Snackbar.LENGTH_INDEFINITE).show();

            return;
        }

        registerInline(firstName, lastName, email, password, passwordConfirm);
    }

    /**
     * Half-fades the content under the overlay instead of hiding it, so the form stays visible
     * behind it.
     */
    private void showLoading(boolean showIsLoading) {
        if (showIsLoading) {
            loadingLayout.setVisibility(View.VISIBLE);
            contentScrollView.setAlpha(0.50f);
        }
        else {
            loadingLayout.setVisibility(View.GONE);
            contentScrollView.setAlpha(1);
        }
    }

    /**
     * Callback from UserInfoModel. Each payload is a JSON object holding a field name and data:
     * the card data is an array, while the address and phone data are objects. Any payload whose
     * field reads without error, even an unknown one, hides the loading layout and shows the
     * content. Arguments that are not JSON objects are ignored.
     */
    @Override
    public void update(Observable observable, Object o) {
        if (o != null && o instanceof JSONObject) {
            try {
                switch (((JSONObject) o).getString("field")) {
                    case "card":
                        loadCards(((JSONObject) o).getJSONArray("data"));
                        break;
                    case "address":
                        loadAddresses(((JSONObject) o).getJSONObject("data"));
                        break;
                    case "phone":
                        loadPhones(((JSONObject) o).getJSONObject("data"));
                        break;
                }

                loadingLayout.setVisibility(View.GONE);
                contentScrollView.setVisibility(View.VISIBLE);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
