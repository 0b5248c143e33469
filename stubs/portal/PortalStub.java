// A stand-in for the portal's REST API, which can't be had here: an in-memory server that loads its
// starting state from a JSON data file and answers every URL that the app's ApiUrls builds.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalStub {

    static final DateTimeFormatter ENDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS'+00'");

    private final JSONObject state;
    private final Views views;
    private final File filesDir;
    private final HttpServer server;

    /** A refusal: the status and the message for the {"message": ...} body. */
    static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private PortalStub(int port, File dataFile, File filesDir) throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        for (String key : new String[] {"users", "campaigns", "pledges", "countries", "subcountries", "cities", "settings"}) {
            if (!state.has(key)) { state.put(key, new JSONArray()); }
        }
        state.put("tokens", new JSONObject());
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.has("stripe_account_id")) { u.put("stripe_account_id", nextId(users, "stripe_account_id")); }
        }
        views = new Views(state);
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PortalStub start(int port, File dataFile, File filesDir) {
        try {
            return new PortalStub(port, dataFile, filesDir);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("portal stand-in could not start: " + e, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The live state (the data file's objects plus what was posted); synchronize on it while reading. */
    public JSONObject data() {
        return state;
    }

    public static void main(String[] args) {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8077;
        File files = new File(args.length > 2 ? args[2] : "stubs/files");
        start(port, new File(args[0]), files);
        System.out.println("Portal stand-in listening on http://localhost:" + port + "/api/ (data " + args[0] + ", files " + files + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/api/")) { throw new Refusal(404, "No such path: " + path); }
            path = path.substring("/api/".length());
            if (ex.getRequestMethod().equals("GET") && path.startsWith("file/")) {
                File f = new File(filesDir, path.substring("file/".length()));
                if (!f.isFile() || !f.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                    throw new Refusal(404, "No such file");
                }
                out = Files.readAllBytes(f.toPath());
                String guessed = URLConnection.guessContentTypeFromName(f.getName());
                type = guessed != null ? guessed : "application/octet-stream";
            } else {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                Object body = text.isEmpty() ? null : text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
                Object answer;
                synchronized (state) {
                    answer = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()),
                            ex.getRequestHeaders().getFirst("X-Auth-Token"), body);
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refusal r) {
            status = r.status;
            out = message(r.getMessage());
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            out = message("bad request: " + e.getMessage());
        } catch (Exception e) {
            status = 500;
            out = message("stand-in error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) { ex.getResponseBody().write(out); }
        ex.close();
    }

    /**
     * The one routing method. Numeric path segments become "#" in the route key and are passed in
     * ids, so "campaign/4/comment/" is the route "campaign/#/comment/" with ids [4].
     */
    private Object route(String method, String path, Map<String, String> q, String token, Object body) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (String part : path.split("/")) {
            if (part.isEmpty()) { continue; }
            if (part.matches("-?\\d+")) {
                ids.add(Integer.parseInt(part));
                key.append("#/");
            } else {
                key.append(part).append('/');
            }
        }
        JSONArray users = state.getJSONArray("users");
        switch (key.toString()) {
            case "GET portal/setting/":
                return filter(state.getJSONArray("settings"), "name", q.get("name"));
            case "POST authenticate/": {
                JSONObject b = obj(body);
                JSONObject u = null;
                for (int i = 0; i < users.length(); i++) {
                    JSONObject c = users.getJSONObject(i);
                    if (c.optString("email").equalsIgnoreCase(b.optString("email")) && c.optString("password").equals(b.optString("password"))) { u = c; }
                }
                if (u == null) { throw new Refusal(400, "Wrong email or password"); }
                return new JSONObject().put("auth_token", issueToken(u, false)).put("id", String.valueOf(u.getInt("id")))
                        .put("first_name", u.opt("first_name")).put("last_name", u.opt("last_name")).put("email", u.opt("email"));
            }
            case "POST register/":
                return register(obj(body));
            case "GET account/stripe/":
                return new JSONArray().put(new JSONObject().put("stripe_account_id", auth(token, null).getInt("stripe_account_id")));
            case "GET account/stripe/#/card/": {
                JSONObject u = auth(token, null);
                if (u.getInt("stripe_account_id") != ids.get(0)) { throw new Refusal(404, "No such stripe account"); }
                return views.list(u.optJSONArray("cards"), views::card);
            }
            case "POST account/stripe/card/": {
                JSONObject u = auth(token, body), b = obj(body);
                String number = b.optString("number").trim();
                if (!number.matches("\\d{12,19}")) { throw new Refusal(400, "Card number must be 12 to 19 digits"); }
                if (!b.optString("cvc").matches("\\d{3,4}")) { throw new Refusal(400, "Card CVC must be 3 or 4 digits"); }
                JSONObject card = new JSONObject().put("stripe_account_card_id", nextId(all(users, "cards"), "stripe_account_card_id"))
                        .put("number", number);
                setExpiry(card, b);
                listOf(u, "cards").put(card);
                return new JSONObject().put("cards", new JSONArray().put(views.card(card)));
            }
            case "PUT account/stripe/card/#/": {
                JSONObject card = owned(auth(token, null), "cards", "stripe_account_card_id", ids.get(0));
                setExpiry(card, obj(body));
                return views.card(card);
            }
            case "GET account/address/":
                return new JSONObject().put("personal", views.list(auth(token, null).optJSONArray("addresses"), views::address));
            case "POST account/address/": {
                JSONObject u = auth(token, body);
                JSONObject a = new JSONObject().put("address_id", nextId(all(users, "addresses"), "address_id"));
                setAddress(a, obj(body));
                listOf(u, "addresses").put(a);
                return new JSONObject().put("address_id", String.valueOf(a.getInt("address_id")));
            }
            case "PUT account/address/#/": {
                JSONObject a = owned(auth(token, null), "addresses", "address_id", ids.get(0));
                setAddress(a, obj(body));
                return views.address(a);
            }
            case "GET account/phone/":
                return new JSONObject().put("personal", views.list(auth(token, null).optJSONArray("phones"), views::phone));
            case "POST account/phone/": {
                JSONObject u = auth(token, body);
                JSONObject p = new JSONObject().put("phone_number_id", nextId(all(users, "phones"), "phone_number_id"));
                setPhone(p, obj(body));
                listOf(u, "phones").put(p);
                return new JSONObject().put("phone_number_id", p.getInt("phone_number_id"));
            }
            case "PUT account/phone/#/": {
                JSONObject p = owned(auth(token, null), "phones", "phone_number_id", ids.get(0));
                setPhone(p, obj(body));
                return views.phone(p);
            }
            case "GET person/#/business/": {
                String company = person(ids.get(0)).optString("company", "");
                boolean none = company.isEmpty() || company.equals("null");
                return none ? new JSONArray() : new JSONArray().put(new JSONObject().put("name", company));
            }
            case "GET person/#/website/": {
                JSONArray links = person(ids.get(0)).optJSONArray("links");
                return new JSONObject().put("personal", links != null ? links : new JSONArray());
            }
            case "GET person/#/":
                return views.person(person(ids.get(0)));
            case "GET person/#/campaign/backed/": {
                int id = person(ids.get(0)).getInt("id");
                List<JSONObject> backed = new ArrayList<>();
                JSONArray campaigns = state.getJSONArray("campaigns");
                for (int i = 0; i < campaigns.length(); i++) {
                    int cid = campaigns.getJSONObject(i).getInt("id");
                    if (!views.pledges(cid, id).isEmpty()) { backed.add(campaigns.getJSONObject(i)); }
                }
                return views.campaigns(backed, 0, Integer.MAX_VALUE);
            }
            case "GET person/#/campaign/created/":
                return views.campaigns(where(state.getJSONArray("campaigns"), "creator_id", person(ids.get(0)).getInt("id")), 0, Integer.MAX_VALUE);
            case "GET campaign/": {
                String filters = q.getOrDefault("filters", "");
                String name = filters.isEmpty() ? "" : new JSONObject(filters).optString("name", "");
                List<JSONObject> found = contains(state.getJSONArray("campaigns"), name);
                int page = Integer.parseInt(q.getOrDefault("page", "1")), n = Integer.parseInt(q.getOrDefault("page_entries", "10"));
                return views.campaigns(found, (page - 1) * n, n);
            }
            case "GET campaign/#/stream/": {
                JSONArray updates = campaign(ids.get(0)).optJSONArray("updates");
                return updates != null ? updates : new JSONArray();
            }
            case "GET campaign/#/comment/": {
                List<JSONObject> comments = where(campaign(ids.get(0)).optJSONArray("comments"), null, 0);
                comments.sort(Comparator.comparing(c -> c.optString("created")));
                return views.list(new JSONArray(comments), views::comment);
            }
            case "POST campaign/#/comment/":
                return postComments(auth(token, null), campaign(ids.get(0)), body);
            case "GET campaign/#/pledge/": {
                JSONObject u = auth(token, null), c = campaign(ids.get(0));
                JSONArray out = new JSONArray();
                for (JSONObject p : views.pledges(c.getInt("id"), u.getInt("id"))) {
                    out.put(new JSONObject().put("created", p.opt("created")).put("amount", p.opt("amount"))
                            .put("pledge_levels", views.levels(c, p)));
                }
                return out;
            }
            case "POST campaign/#/pledge/":
                return postPledge(auth(token, body), campaign(ids.get(0)), obj(body));
            case "GET campaign/#/stats/": {
                JSONObject u = auth(token, null), c = campaign(ids.get(0));
                if (c.optInt("creator_id") != u.getInt("id")) { throw new Refusal(403, "Only the campaign's creator can see its backers"); }
                return views.stats(c);
            }
            case "GET locale/city/": {
                List<JSONObject> found = contains(state.getJSONArray("cities"), q.getOrDefault("name", ""));
                return views.list(new JSONArray(found.subList(0, Math.min(20, found.size()))), views::city);
            }
            default:
                throw new Refusal(404, "No such path: " + method + " /api/" + path);
        }
    }

    private JSONObject register(JSONObject b) throws JSONException {
        for (String field : new String[] {"first_name", "last_name", "email", "password", "password_confirm"}) {
            if (b.optString(field).trim().isEmpty()) { throw new Refusal(400, "Missing field: " + field); }
        }
        String email = b.getString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { throw new Refusal(400, "Email is not valid"); }
        if (!b.getString("password").equals(b.getString("password_confirm"))) { throw new Refusal(400, "Passwords do not match"); }
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString("email").equalsIgnoreCase(email)) { throw new Refusal(400, "Email is already registered"); }
        }
        JSONObject u = new JSONObject().put("id", nextId(users, "id")).put("email", email).put("password", b.getString("password"))
                .put("first_name", b.getString("first_name").trim()).put("last_name", b.getString("last_name").trim())
                .put("bio", JSONObject.NULL).put("company", JSONObject.NULL).put("files", new JSONArray()).put("links", new JSONArray())
                .put("stripe_account_id", nextId(users, "stripe_account_id"));
        users.put(u);
        JSONObject answer = new JSONObject().put("id", u.getInt("id")).put("first_name", u.get("first_name"))
                .put("last_name", u.get("last_name")).put("email", email);
        if (b.optBoolean("inline_registration")) { answer.put("inline_token", issueToken(u, true)); }
        return answer;
    }

    private JSONArray postComments(JSONObject u, JSONObject c, Object body) throws JSONException {
        if (!(body instanceof JSONArray) || ((JSONArray) body).length() == 0) { throw new Refusal(400, "Expected an array of comments"); }
        JSONArray posted = (JSONArray) body, out = new JSONArray();
        for (int i = 0; i < posted.length(); i++) {
            if (posted.getJSONObject(i).optString("message").trim().isEmpty()) { throw new Refusal(400, "Comment message is empty"); }
        }
        for (int i = 0; i < posted.length(); i++) {
            JSONObject comment = new JSONObject().put("id", nextId(all(state.getJSONArray("campaigns"), "comments"), "id"))
                    .put("person_id", u.getInt("id")).put("message", posted.getJSONObject(i).getString("message").trim()).put("created", now());
            listOf(c, "comments").put(comment);
            out.put(views.comment(comment));
        }
        return out;
    }

    private JSONObject postPledge(JSONObject u, JSONObject c, JSONObject b) throws JSONException {
        double amount = b.optDouble("amount", 0);
        if (find(u.optJSONArray("cards"), "stripe_account_card_id", b.optInt("stripe_account_card_id", -1)) == null) {
            throw new Refusal(400, "That card is not yours");
        }
        if (!(amount >= views.scaleFactor())) { throw new Refusal(400, "The amount must be at least " + views.scaleFactor()); }
        int levelId = b.optInt("pledge_level_id", -1);
        JSONObject reward = levelId == -1 ? null : find(c.optJSONArray("rewards"), "pledge_level_id", levelId);
        if (levelId != -1 && reward == null) { throw new Refusal(400, "No such reward"); }
        if (reward != null && reward.optJSONArray("shipping") != null) {
            if (find(u.optJSONArray("addresses"), "address_id", b.optInt("shipping_address_id", -1)) == null) {
                throw new Refusal(400, "That shipping address is not yours");
            }
            if (find(u.optJSONArray("phones"), "phone_number_id", b.optInt("phone_number_id", -1)) == null) {
                throw new Refusal(400, "That phone number is not yours");
            }
        }
        JSONArray pledges = state.getJSONArray("pledges");
        JSONObject p = new JSONObject().put("id", nextId(pledges, "id")).put("campaign_id", c.getInt("id")).put("person_id", u.getInt("id"))
                .put("amount", b.get("amount")).put("pledge_level_id", reward == null ? JSONObject.NULL : levelId)
                .put("stripe_account_card_id", b.getInt("stripe_account_card_id"))
                .put("shipping_address_id", b.has("shipping_address_id") ? b.get("shipping_address_id") : JSONObject.NULL)
                .put("phone_number_id", b.has("phone_number_id") ? b.get("phone_number_id") : JSONObject.NULL)
                .put("anonymous", false).put("created", now());
        pledges.put(p);
        return p;
    }

    private void setExpiry(JSONObject card, JSONObject b) throws JSONException {
        int month = b.optInt("exp_month", 0), year = b.optInt("exp_year", 0);
        if (month < 1 || month > 12) { throw new Refusal(400, "Expiry month must be 1 to 12"); }
        if (year < Year.now(ZoneOffset.UTC).getValue()) { throw new Refusal(400, "Expiry year is in the past"); }
        card.put("exp_month", month).put("exp_year", year);
    }

    private void setAddress(JSONObject a, JSONObject b) throws JSONException {
        if (find(state.getJSONArray("cities"), "id", b.optInt("city_id", -1)) == null) { throw new Refusal(400, "Unknown city"); }
        if (b.optString("street1").trim().isEmpty()) { throw new Refusal(400, "Street is empty"); }
        a.put("city_id", b.getInt("city_id")).put("street1", b.getString("street1").trim()).put("mail_code", b.optString("mail_code").trim());
    }

    private void setPhone(JSONObject p, JSONObject b) throws JSONException {
        int type = b.optInt("phone_number_type_id", 0);
        if (b.optString("number").trim().isEmpty()) { throw new Refusal(400, "Phone number is empty"); }
        if (type < 1 || type > 3) { throw new Refusal(400, "Phone type must be 1 to 3"); }
        p.put("number", b.getString("number").trim()).put("phone_number_type_id", type);
    }

    /** The user of the header token, or of the body's inline_token where body is given (card/address/phone/pledge). */
    private JSONObject auth(String token, Object body) throws JSONException {
        JSONObject tokens = state.getJSONObject("tokens");
        JSONObject t = token == null ? null : tokens.optJSONObject(token);
        if (t != null && t.optBoolean("inline")) { t = null; }
        if (t == null && body instanceof JSONObject) {
            t = tokens.optJSONObject(((JSONObject) body).optString("inline_token"));
            if (t != null && !t.optBoolean("inline")) { t = null; }
        }
        // A 401 carries a body too: Volley 1.2.1 fails on an empty error body (HurlStack gets a null error stream).
        if (t == null) { throw new Refusal(401, "Not logged in"); }
        return find(state.getJSONArray("users"), "id", t.getInt("user_id"));
    }

    private String issueToken(JSONObject u, boolean inline) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        state.getJSONObject("tokens").put(token, new JSONObject().put("user_id", u.getInt("id")).put("inline", inline));
        return token;
    }

    private JSONObject person(int id) throws JSONException {
        JSONObject u = find(state.getJSONArray("users"), "id", id);
        if (u == null) { throw new Refusal(404, "No such person"); }
        return u;
    }

    private JSONObject campaign(int id) throws JSONException {
        JSONObject c = find(state.getJSONArray("campaigns"), "id", id);
        if (c == null) { throw new Refusal(404, "No such campaign"); }
        return c;
    }

    /** The item of the user's list (cards, addresses, phones) with that id; 404 when it isn't the user's. */
    private JSONObject owned(JSONObject u, String list, String idKey, int id) throws JSONException {
        JSONObject item = find(u.optJSONArray(list), idKey, id);
        if (item == null) { throw new Refusal(404, "No such item among your " + list); }
        return item;
    }

    static JSONObject find(JSONArray a, String key, int id) throws JSONException {
        List<JSONObject> found = where(a, key, id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The objects of a (null: none) whose key equals id; all of them when key is null. */
    static List<JSONObject> where(JSONArray a, String key, int id) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (key == null || (!o.isNull(key) && o.optInt(key, Integer.MIN_VALUE) == id)) { out.add(o); }
        }
        return out;
    }

    /** The objects whose "name" contains text, ignoring case, by id. */
    private static List<JSONObject> contains(JSONArray a, String text) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : where(a, null, 0)) {
            if (o.optString("name").toLowerCase().contains(text.toLowerCase())) { out.add(o); }
        }
        out.sort(Comparator.comparingInt(o -> o.optInt("id")));
        return out;
    }

    private static JSONArray filter(JSONArray a, String key, String value) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : where(a, null, 0)) {
            if (o.optString(key).equals(value)) { out.put(o); }
        }
        return out;
    }

    /** All items of the owners' lists, such as every user's cards. */
    private static JSONArray all(JSONArray owners, String list) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : where(owners, null, 0)) {
            for (JSONObject item : where(o.optJSONArray(list), null, 0)) { out.put(item); }
        }
        return out;
    }

    private static JSONArray listOf(JSONObject owner, String list) throws JSONException {
        if (owner.optJSONArray(list) == null) { owner.put(list, new JSONArray()); }
        return owner.getJSONArray(list);
    }

    private static int nextId(JSONArray a, String key) throws JSONException {
        int max = 0;
        for (JSONObject o : where(a, null, 0)) { max = Math.max(max, o.optInt(key)); }
        return max + 1;
    }

    private static JSONObject obj(Object body) {
        if (!(body instanceof JSONObject)) { throw new Refusal(400, "Expected a JSON object body"); }
        return (JSONObject) body;
    }

    private static byte[] message(String text) {
        try {
            return new JSONObject().put("message", text).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).withNano(0).format(CREATED);
    }

    /** Seconds from now until ends ("yyyy-MM-dd HH:mm:ss", UTC); negative when past. */
    static long secondsUntil(String ends) {
        return Duration.between(Instant.now(), LocalDateTime.parse(ends, ENDS).toInstant(ZoneOffset.UTC)).getSeconds();
    }
}
