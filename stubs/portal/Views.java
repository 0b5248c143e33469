// Part of the stand-in for the portal's REST API, which can't be had here: builds the answer
// objects (campaigns, cards, addresses, phones, people, comments, backers) from the live state.
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

class Views {

    interface View {
        JSONObject of(JSONObject o) throws JSONException;
    }

    private static final String[] PHONE_TYPES = {"Landline", "Mobile", "Fax"};

    private final JSONObject state;

    Views(JSONObject state) {
        this.state = state;
    }

    JSONArray list(JSONArray items, View view) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : PortalStub.where(items, null, 0)) { out.put(view.of(o)); }
        return out;
    }

    /** Entries from..from+n-1 of the campaigns, as campaign objects. */
    JSONArray campaigns(List<JSONObject> found, int from, int n) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, from); i < found.size() && i - from < n; i++) { out.put(campaign(found.get(i))); }
        return out;
    }

    JSONObject campaign(JSONObject c) throws JSONException {
        JSONObject v = new JSONObject(c.toString());
        v.remove("updates");
        v.remove("comments");
        v.remove("currency");
        double pledged = 0;
        for (JSONObject p : PortalStub.where(state.getJSONArray("pledges"), "campaign_id", c.getInt("id"))) { pledged += p.optDouble("amount", 0); }
        double goal = c.optDouble("funding_goal", 0);
        v.put("funded_percentage", goal > 0 ? (int) (pledged * 100 / goal) : 0);
        v.put("currencies", new JSONArray().put(new JSONObject().put("code_iso4217_alpha", c.optString("currency", "USD"))));
        for (String key : new String[] {"files", "faqs", "rewards"}) {
            if (v.optJSONArray(key) == null) { v.put(key, new JSONArray()); }
        }
        for (JSONObject r : PortalStub.where(v.getJSONArray("rewards"), null, 0)) {
            if (!r.has("shipping")) { r.put("shipping", JSONObject.NULL); }
        }
        String[] units = {"seconds_remaining", "days_remaining_inclusive", "hours_remaining_inclusive",
                "minutes_remaining_inclusive", "seconds_remaining_inclusive"};
        if (c.isNull("ends")) {
            v.put("ends", JSONObject.NULL);
            for (String unit : units) { v.put(unit, JSONObject.NULL); }
        } else {
            long s = PortalStub.secondsUntil(c.getString("ends"));
            long[] amounts = {s, s / 86400, s / 3600, s / 60, s};
            for (int i = 0; i < units.length; i++) { v.put(units[i], (int) amounts[i]); }
        }
        return v;
    }

    JSONObject card(JSONObject c) throws JSONException {
        String number = c.getString("number");
        int two = Integer.parseInt(number.substring(0, 2));
        int type = number.startsWith("4") ? 1 : two == 34 || two == 37 ? 2 : (two >= 51 && two <= 55) || (two >= 22 && two <= 27) ? 3 : 0;
        return new JSONObject().put("stripe_account_card_id", c.getInt("stripe_account_card_id")).put("stripe_account_card_type_id", type)
                .put("last4", number.substring(number.length() - 4))
                .put("exp_month", c.getInt("exp_month")).put("exp_year", c.getInt("exp_year"));
    }

    JSONObject address(JSONObject a) throws JSONException {
        JSONObject city = PortalStub.find(state.getJSONArray("cities"), "id", a.getInt("city_id"));
        JSONObject sub = PortalStub.find(state.getJSONArray("subcountries"), "id", city.getInt("subcountry_id"));
        JSONObject country = PortalStub.find(state.getJSONArray("countries"), "id", sub.getInt("country_id"));
        return new JSONObject().put("address_id", a.getInt("address_id")).put("id", a.getInt("address_id"))
                .put("street1", a.getString("street1")).put("mail_code", a.optString("mail_code"))
                .put("city_id", city.getInt("id")).put("city", city.getString("name"))
                .put("city_full", city.getString("name") + ", " + sub.getString("name") + ", " + country.getString("name"))
                .put("subcountry_id", sub.getInt("id")).put("subcountry", sub.getString("name"))
                .put("country_id", country.getInt("id")).put("country", country.getString("name"));
    }

    JSONObject phone(JSONObject p) throws JSONException {
        int type = p.getInt("phone_number_type_id");
        return new JSONObject().put("id", p.getInt("phone_number_id")).put("phone_number_id", p.getInt("phone_number_id"))
                .put("number", p.getString("number")).put("phone_number_type_id", type).put("phone_number_type", PHONE_TYPES[type - 1]);
    }

    JSONObject city(JSONObject c) throws JSONException {
        JSONObject sub = PortalStub.find(state.getJSONArray("subcountries"), "id", c.getInt("subcountry_id"));
        return new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                .put("subcountry_id", sub.getInt("id")).put("country_id", sub.getInt("country_id"));
    }

    JSONObject person(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.getInt("id")).put("first_name", u.optString("first_name"))
                .put("last_name", u.optString("last_name")).put("bio", u.isNull("bio") ? JSONObject.NULL : u.get("bio"))
                .put("files", files(u));
    }

    JSONObject comment(JSONObject c) throws JSONException {
        JSONObject u = PortalStub.find(state.getJSONArray("users"), "id", c.getInt("person_id"));
        JSONObject person = new JSONObject().put("first_name", u.optString("first_name")).put("last_name", u.optString("last_name"))
                .put("person_files", files(u));
        return new JSONObject().put("id", c.getInt("id")).put("message", c.getString("message")).put("created", c.getString("created"))
                .put("comment_person", new JSONArray().put(person));
    }

    /** One record per pledge to the campaign, the backer hidden (person null) when the pledge is anonymous. */
    JSONArray stats(JSONObject c) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : PortalStub.where(state.getJSONArray("pledges"), "campaign_id", c.getInt("id"))) {
            JSONObject backer = new JSONObject().put("amount", p.get("amount")).put("pledge_level", levels(c, p)).put("person", JSONObject.NULL);
            if (!p.optBoolean("anonymous")) {
                JSONObject u = PortalStub.find(state.getJSONArray("users"), "id", p.getInt("person_id"));
                JSONObject address = PortalStub.find(u.optJSONArray("addresses"), "address_id", p.optInt("shipping_address_id", -1));
                JSONObject phone = PortalStub.find(u.optJSONArray("phones"), "phone_number_id", p.optInt("phone_number_id", -1));
                backer.put("person", new JSONArray().put(new JSONObject().put("first_name", u.optString("first_name"))
                        .put("last_name", u.optString("last_name"))
                        .put("person_shipping_address", address == null ? JSONObject.NULL : new JSONArray().put(address(address)))
                        .put("person_shipping_phone_number", phone == null ? JSONObject.NULL : new JSONArray().put(phone(phone)))));
            }
            out.put(new JSONObject().put("created", p.getString("created")).put("backer", new JSONArray().put(backer)));
        }
        return out;
    }

    /** The person's pledges to the campaign. */
    List<JSONObject> pledges(int campaignId, int personId) throws JSONException {
        List<JSONObject> out = PortalStub.where(state.getJSONArray("pledges"), "campaign_id", campaignId);
        out.removeIf(p -> p.optInt("person_id") != personId);
        return out;
    }

    /** [{"name"}] of the pledge's reward, or JSON null for a pledge without one. */
    Object levels(JSONObject c, JSONObject p) throws JSONException {
        JSONObject reward = p.isNull("pledge_level_id") ? null : PortalStub.find(c.optJSONArray("rewards"), "pledge_level_id", p.getInt("pledge_level_id"));
        return reward == null ? JSONObject.NULL : new JSONArray().put(new JSONObject().put("name", reward.getString("name")));
    }

    double scaleFactor() throws JSONException {
        for (JSONObject s : PortalStub.where(state.getJSONArray("settings"), null, 0)) {
            if (s.optString("name").equals("scale_factor")) { return Double.parseDouble(s.getString("value")); }
        }
        return 1;
    }

    private static Object files(JSONObject u) {
        JSONArray files = u.optJSONArray("files");
        return files == null || files.length() == 0 ? JSONObject.NULL : files;
    }
}
