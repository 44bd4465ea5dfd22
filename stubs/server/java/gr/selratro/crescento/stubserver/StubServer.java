/*
 * Stand-in for the shop's server, which can't be had here: one small HTTP server on 127.0.0.1 that serves
 *  - the shop API under /v4/ for both of the app's clients: CMApiClient (HttpURLConnection; its paths end in "/",
 *    e.g. /v4/favorites/?api_key=..) and CMApiClient2 (Retrofit; no trailing slash, e.g. /v4/offers?api_key=..);
 *  - the Viva card gateway under /viva/ (the `viva_api_url` setting it serves points there);
 *  - the shop's images under /images/ (plain one-shape placeholders).
 * It works on what it stores, starting from stubserver/seed.json on the class path: customers, addresses, orders,
 * favorites; which store serves an address (point in the stores' map_areas, or zip code);
 * loyalty points from the customer's orders. Not served: 0. The gateway declines every transaction unless
 * setVivaPays(true).
 */
package gr.selratro.crescento.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

public class StubServer {

    private static StubServer shared;
    private static final Gson gson = new Gson();
    private static final String NO_EXPIRY = "0000-00-00 00:00:00";

    private final HttpServer http;
    private final String base;
    private final JsonObject seed;
    private final Random random = new Random();
    private volatile boolean vivaPays;
    /** Everything the server keeps, by collection name; reset() copies it from the seed. */
    private final Map<String, JsonArray> db = new HashMap<>();

    public static synchronized StubServer shared() {
        if (shared == null) {
            try {
                shared = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stub server did not start", e);
            }
        }
        return shared;
    }

    private StubServer() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/seed.json")) {
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        reset();
        http.start();
    }

    public String apiUrl() {
        return base + "v4/";
    }

    public String assetUrl() {
        return base + "images/";
    }

    public synchronized void reset() {
        db.clear();
        for (String name : new String[]{"settings", "stores", "categories", "products", "product_availability",
                "ingredients", "product_ingredients", "attributes", "product_attributes", "offers", "loyaltygifts",
                "customers", "addresses", "orders", "favorites"}) {
            db.put(name, seed.getAsJsonArray(name).deepCopy());
        }
        for (String name : new String[]{"viva_orders", "viva_cards"}) {
            db.put(name, new JsonArray());
        }
        for (JsonObject s : rows("settings")) {
            if (str(s, "name").equals("viva_api_url")) s.addProperty("value", base + "viva/");
        }
        JsonObject wh = seed.getAsJsonObject("working_hours");
        JsonArray working = new JsonArray();
        for (JsonElement store : wh.getAsJsonArray("stores")) {
            for (JsonElement type : wh.getAsJsonArray("types")) {
                for (int day = 1; day <= 7; day++) {
                    JsonObject row = new JsonObject();
                    row.addProperty("id", working.size() + 1);
                    row.add("storeid", store);
                    row.add("type", type);
                    row.addProperty("day", day);
                    row.add("from_time", wh.get("from_time"));
                    row.add("to_time", wh.get("to_time"));
                    row.addProperty("ordering", day);
                    row.addProperty("published", 1);
                    working.add(row);
                }
            }
        }
        db.put("working", working);
        for (JsonObject o : rows("orders")) {
            if (o.has("days_ago")) o.addProperty("created", daysAgo(o.remove("days_ago").getAsInt()));
            for (String k : new String[]{"customer_data", "products_data", "offers_data"}) {
                if (!o.get(k).isJsonPrimitive()) o.addProperty(k, o.get(k).toString());
            }
        }
        vivaPays = false;
    }

    public void setVivaPays(boolean pays) {
        vivaPays = pays;
    }

    public synchronized List<JsonObject> orders() {
        return copies("orders");
    }

    public synchronized List<JsonObject> customers() {
        return copies("customers");
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = shared();
        System.out.println("Stub server: " + server.base + "  (API " + server.apiUrl() + ", images " + server.assetUrl() + ")");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String answer;
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes = null;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (path.startsWith("/images/")) {
                InputStream in = StubServer.class.getResourceAsStream("/stubserver" + path);
                if (in == null) {
                    code = 404;
                    answer = "not found";
                } else {
                    bytes = readAll(in);
                    answer = null;
                    type = path.endsWith(".png") ? "image/png" : "image/jpeg";
                }
            } else {
                synchronized (this) {
                    if (path.startsWith("/viva/")) {
                        answer = viva(ex, path.substring(6), query, body);
                    } else if (path.startsWith("/v4/")) {
                        answer = api(ex.getRequestMethod(), path.substring(4), query, body);
                    } else {
                        answer = null;
                    }
                }
                if (answer == null) {
                    code = 404;
                    answer = "not found";
                } else if (answer.startsWith("401 ")) {
                    code = 401;
                    answer = answer.substring(4);
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            answer = "error: " + e;
        }
        if (bytes == null) bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The shop API. rest is the path after /v4/; a trailing "/" marks the legacy client. */
    private String api(String method, String rest, Map<String, String> q, String body) {
        boolean legacy = rest.endsWith("/");
        String[] p = (legacy ? rest.substring(0, rest.length() - 1) : rest).split("/");
        String route = method + " " + String.join("/", p);
        switch (route) {
            case "GET settings":
                return json(db.get("settings"));
            case "GET settings/find":
                return json(filter("settings", "group", q.get("group")));
            case "GET stores": {
                JsonArray out = new JsonArray();
                for (JsonObject s : rows("stores")) {
                    JsonObject o = s.deepCopy();
                    o.remove("served_zipcodes");
                    o.addProperty("map_areas", s.get("map_areas").toString());
                    out.add(o);
                }
                return json(out);
            }
            case "GET workinghours":
                return json(db.get("working"));
            case "GET product_availability":
            case "GET ingredients":
            case "GET categories":
            case "GET products":
                return json(photos(db.get(p[0])));
            case "GET products/ingredients":
                return json(db.get("product_ingredients"));
            case "GET attributes":
            case "GET product_attributes": {
                JsonArray out = new JsonArray();
                for (JsonObject a : rows(p[0].equals("attributes") ? "attributes" : "product_attributes")) {
                    JsonObject o = a.deepCopy();
                    o.addProperty("attribute_values", a.get("attribute_values").toString());
                    out.add(o);
                }
                return json(out);
            }
            case "GET offers":
                return json(offers());
            case "GET loyaltygifts":
                return json(db.get("loyaltygifts"));
            case "GET favorites": {
                JsonArray out = new JsonArray();
                for (JsonObject f : rows("favorites")) {
                    if (num(f, "customer") == num(q, "customer")) {
                        JsonObject o = new JsonObject();
                        o.add("id", f.get("id"));
                        o.add("product", f.get("product"));
                        out.add(o);
                    }
                }
                return json(out);
            }
            case "GET order": {
                JsonArray out = new JsonArray();
                for (JsonObject o : ordersOf((int) num(q, "customer"))) out.add(orderOut(o));
                return json(out);
            }
            case "POST customer/new":
                return "" + signUp(obj(body));
            case "POST customer/login":
                return json(login(obj(body)));
            case "POST customer/update": {
                JsonObject b = obj(body);
                return "" + updateCustomer((int) num(b, "customerid"), b);
            }
            case "POST customer/remindpin":
                return "" + remindPin(str(obj(body), "email"));
            case "POST customer/newcustomeraddress": {
                JsonObject b = obj(body);
                return saveAddress(null, (int) num(b, "customer"), b).get("id").getAsString();
            }
            case "POST customer/newaddress": {
                JsonObject b = obj(body);
                JsonObject known = find("addresses", "id", (int) num(b, "id"));
                // A guest's address carries the device's own id: the stored one counts only if it is the same address.
                if (known != null && !(str(known, "street") + str(known, "number") + str(known, "zipcode"))
                        .equals(str(b, "street") + str(b, "number") + str(b, "zipcode"))) known = null;
                return "" + storeFor(known != null ? known : b, str(b, "zipcode"));
            }
            case "POST favorites":
                return "" + favorite(obj(body));
            case "POST order":
                return "" + saveOrder(obj(body));
        }
        if (p.length >= 2 && p[0].equals("customer")) {
            int id = (int) parse(p[1]);
            if (route.equals("PUT customer/" + p[1] + "/address")) return addressAnswer(saveAddress(null, id, obj(body)));
            if (p.length == 4 && route.equals("POST customer/" + p[1] + "/address/" + p[3])) {
                JsonObject a = find("addresses", "id", (int) parse(p[3]));
                return a == null ? "-1" : saveAddress(a, id, obj(body)).get("id").getAsString();
            }
        }
        if (p.length == 2 && method.equals("GET") && p[0].equals("loyaltyinfo")) return json(loyaltyInfo((int) parse(p[1])));
        if (p.length == 2 && method.equals("GET") && p[0].equals("loyaltyhistory")) return json(history((int) parse(p[1])));
        return null;
    }

    // ---- catalog ----

    /** Photo names become URLs under the images path. */
    private JsonArray photos(JsonArray rows) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            String photo = str(o, "photo");
            if (!photo.isEmpty()) o.addProperty("photo", assetUrl() + photo);
            out.add(o);
        }
        return out;
    }

    /** Offers flat, with days and values as JSON text. */
    private JsonArray offers() {
        JsonArray out = new JsonArray();
        JsonArray always = seed.getAsJsonArray("offer_days_always");
        for (JsonElement e : photos(db.get("offers"))) {
            JsonObject o = e.getAsJsonObject();
            JsonArray values = o.getAsJsonArray("offer_values");
            o.addProperty("offer_days", always.toString());
            o.addProperty("offer_values", values.toString());
            out.add(o);
        }
        return out;
    }

    // ---- customers and addresses ----

    private JsonObject customerByEmail(String email) {
        for (JsonObject c : rows("customers")) {
            if (str(c, "email").equalsIgnoreCase(email.trim())) return c;
        }
        return null;
    }

    private static final String[] CUSTOMER_FIELDS = {"first", "last", "email", "phone", "customer_type", "invoice_company",
            "invoice_activity", "vatregno", "invoice_doy", "invoice_address", "invoice_zipcode", "invoice_area",
            "invoice_phone", "invoice_notes"};

    /** A new customer id, or 0 when the email is taken. Without a PIN in the request the server makes one. */
    private int signUp(JsonObject b) {
        if (str(b, "email").isEmpty() || customerByEmail(str(b, "email")) != null) return 0;
        JsonObject c = new JsonObject();
        int id = nextId("customers");
        c.addProperty("id", id);
        copy(b, c, CUSTOMER_FIELDS);
        c.addProperty("pin", str(b, "pin").isEmpty() ? newPin("") : str(b, "pin"));
        c.addProperty("created", now(new Date()));
        db.get("customers").add(c);
        return id;
    }

    /** -1 when there is no such customer or the email belongs to another one; else the id. An empty pin keeps the PIN. */
    private int updateCustomer(int id, JsonObject b) {
        JsonObject c = find("customers", "id", id);
        JsonObject other = customerByEmail(str(b, "email"));
        if (c == null || (other != null && other != c)) return -1;
        copy(b, c, CUSTOMER_FIELDS);
        if (!str(b, "pin").isEmpty()) c.addProperty("pin", str(b, "pin"));
        return id;
    }

    /** A login needs the customer's email and PIN. */
    private JsonArray login(JsonObject b) {
        JsonArray out = new JsonArray();
        JsonObject c = customerByEmail(str(b, "email"));
        if (c == null || !str(c, "pin").equals(str(b, "pin"))) return out;
        JsonObject row = c.deepCopy();
        row.remove("pin");
        JsonArray addresses = new JsonArray();
        for (JsonObject a : rows("addresses")) {
            if (num(a, "customer_id") == num(c, "id")) addresses.add(addressOut(a));
        }
        JsonArray orders = new JsonArray();
        for (JsonObject o : ordersOf((int) num(c, "id"))) orders.add(orderOut(o));
        row.add("address", addresses);
        row.add("orders", orders);
        out.add(row);
        return out;
    }

    /** -1 when no customer has the email; else a new PIN is set (as if mailed) and 1 answered. */
    private int remindPin(String email) {
        JsonObject c = customerByEmail(email);
        if (c == null) return -1;
        c.addProperty("pin", newPin(str(c, "pin")));
        return 1;
    }

    private String newPin(String old) {
        String pin;
        do {
            pin = String.format("%04d", random.nextInt(10000));
        } while (pin.equals(old));
        return pin;
    }

    /** Creates (a == null) or updates an address; legacy bodies say lng, Retrofit ones longt. */
    private JsonObject saveAddress(JsonObject a, int customer, JsonObject b) {
        if (a == null) {
            a = new JsonObject();
            a.addProperty("id", nextId("addresses"));
            db.get("addresses").add(a);
        }
        a.addProperty("customer_id", customer);
        copy(b, a, "title", "street", "number", "zipcode", "area", "floor", "phone", "notes", "lat", "lng");
        if (b.has("longt")) a.add("lng", b.get("longt"));
        a.addProperty("storeid", storeFor(a, str(a, "zipcode")));
        return a;
    }

    private String addressAnswer(JsonObject a) {
        JsonObject o = new JsonObject();
        o.add("id", a.get("id"));
        o.add("storeid", a.get("storeid"));
        return json(o);
    }

    /** The address as the app reads it: customer_id and longt. */
    private JsonObject addressOut(JsonObject a) {
        JsonObject o = a.deepCopy();
        o.add("longt", a.get("lng"));
        return o;
    }

    /** The store whose map_areas hold the address's point, else whose zip codes list its zip code; 0 for none. */
    private int storeFor(JsonObject a, String zipcode) {
        double lat = parse(str(a, "lat")), lng = parse(str(a, a.has("lng") ? "lng" : "longt"));
        for (JsonObject s : rows("stores")) {
            for (JsonElement area : s.getAsJsonArray("map_areas")) {
                if ((lat != 0 || lng != 0) && inside(area.getAsJsonArray(), lat, lng)) return s.get("id").getAsInt();
            }
        }
        for (JsonObject s : rows("stores")) {
            for (String z : str(s, "served_zipcodes").split(",")) {
                if (!zipcode.trim().isEmpty() && z.trim().equals(zipcode.replace(" ", ""))) return s.get("id").getAsInt();
            }
        }
        return 0;
    }

    /** Ray casting over the polygon's {lat, long} corners. */
    private static boolean inside(JsonArray polygon, double lat, double lng) {
        boolean in = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            JsonObject pi = polygon.get(i).getAsJsonObject(), pj = polygon.get(j).getAsJsonObject();
            double yi = pi.get("lat").getAsDouble(), xi = pi.get("long").getAsDouble();
            double yj = pj.get("lat").getAsDouble(), xj = pj.get("long").getAsDouble();
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }

    // ---- orders, favorites ----

    /** Stores the order as sent, with a new id, its customer and the time; answers the id. */
    private int saveOrder(JsonObject b) {
        JsonObject o = b.deepCopy();
        int id = nextId("orders");
        o.addProperty("id", id);
        o.addProperty("customer_id", "" + (long) num(b, "customer_id"));
        o.addProperty("status", 1);
        o.addProperty("created", now(new Date()));
        db.get("orders").add(o);
        return id;
    }

    private List<JsonObject> ordersOf(int customer) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows("orders")) {
            if (num(o, "customer_id") == customer && customer > 0) out.add(o);
        }
        return out;
    }

    /** An order as both clients read it: CMOrder fields (status) plus the legacy order_status. */
    private JsonObject orderOut(JsonObject o) {
        JsonObject r = new JsonObject();
        r.add("id", o.get("id"));
        for (String k : new String[]{"customer_data", "products_data", "offers_data"}) {
            JsonElement v = o.get(k);
            r.addProperty(k, v == null ? "[]" : v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        r.addProperty("customer_comments", str(o, "customer_comments"));
        r.addProperty("products_cost", num(o, "products_cost"));
        r.addProperty("shipping_method_id", (int) num(o, "shipping_method_id"));
        r.addProperty("payment_method_id", (int) num(o, "payment_method_id"));
        r.addProperty("storeid", (int) num(o, "storeid"));
        r.addProperty("status", (int) num(o, "status"));
        r.addProperty("order_status", (int) num(o, "status"));
        return r;
    }

    /** option 1 adds the product to the customer's favorites, any other value removes it; answers the favorite's id. */
    private int favorite(JsonObject b) {
        int customer = (int) num(b, "customer"), product = (int) num(b, "product");
        JsonArray all = db.get("favorites");
        for (int i = 0; i < all.size(); i++) {
            JsonObject f = all.get(i).getAsJsonObject();
            if (num(f, "customer") == customer && num(f, "product") == product) {
                if (num(b, "option") != 1) all.remove(i);
                return f.get("id").getAsInt();
            }
        }
        if (num(b, "option") != 1) return 0;
        JsonObject f = new JsonObject();
        int id = nextId("favorites");
        f.addProperty("id", id);
        f.addProperty("customer", customer);
        f.addProperty("product", product);
        all.add(f);
        return id;
    }

    // ---- loyalty ----

    /**
     * The customer's point history from the orders: each order earns its cost times rule_total_amount_multiplier
     * and spends its points_used plus its loyalty gifts' points, taken from the
     * oldest unexpired points first. Earned points expire after the seed's expire_months. Newest first.
     */
    private List<JsonObject> transactions(int customer) {
        JsonObject rule = seed.getAsJsonObject("loyalty");
        double multiplier = parse(setting("rule_total_amount_multiplier"));
        List<JsonObject> txs = new ArrayList<>();
        List<JsonObject> orders = ordersOf(customer);
        orders.sort((a, b) -> str(a, "created").compareTo(str(b, "created")));
        for (JsonObject o : orders) {
            String date = str(o, "created");
            double spent = num(o, "points_used");
            for (JsonElement e : arr(o, "products_data")) {
                JsonObject item = e.getAsJsonObject();
                if (item.has("loyalty_item") && item.get("loyalty_item").getAsBoolean()) {
                    spent += num(item, "loyalty_points") * Math.max(1, num(item, "product_quantity"));
                }
            }
            double left = spent;
            for (JsonObject t : txs) {
                double take = Math.min(left, num(t, "remain"));
                if (take > 0 && str(t, "expires_date").compareTo(date) > 0) {
                    t.addProperty("remain", round(num(t, "remain") - take));
                    left -= take;
                }
            }
            if (spent > 0) txs.add(tx(txs.size() + 1, customer, date, NO_EXPIRY, "Εξαργύρωση πόντων, παραγγελία #" + o.get("id").getAsString(), -spent, 0));
            double earned = round(num(o, "products_cost") * multiplier);
            if (earned > 0) {
                Calendar expires = Calendar.getInstance();
                expires.setTime(date(date));
                expires.add(Calendar.MONTH, rule.get("expire_months").getAsInt());
                txs.add(tx(txs.size() + 1, customer, date, now(expires.getTime()), "Παραγγελία #" + o.get("id").getAsString(), earned, earned));
            }
        }
        java.util.Collections.reverse(txs);
        return txs;
    }

    private static JsonObject tx(int id, int customer, String date, String expires, String reason, double points, double remain) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("customerid", customer);
        t.addProperty("points_date", date);
        t.addProperty("expires_date", expires);
        t.addProperty("reason", reason);
        t.addProperty("points", round(points));
        t.addProperty("remain", round(remain));
        return t;
    }

    private JsonArray history(int customer) {
        JsonArray out = new JsonArray();
        if (find("customers", "id", customer) != null) for (JsonObject t : transactions(customer)) out.add(t);
        return out;
    }

    /** Balance, level and the points expiring within soon_days; [] for an unknown customer. */
    private JsonArray loyaltyInfo(int customer) {
        JsonArray out = new JsonArray();
        JsonObject c = find("customers", "id", customer);
        if (c == null) return out;
        JsonObject rule = seed.getAsJsonObject("loyalty");
        String now = now(new Date());
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DATE, rule.get("soon_days").getAsInt());
        double points = 0, expiring = 0, earned = 0;
        String expires = "";
        for (JsonObject t : transactions(customer)) {
            String end = str(t, "expires_date");
            if (num(t, "points") > 0) earned += num(t, "points");
            if (num(t, "remain") <= 0 || end.compareTo(now) <= 0) continue;
            points += num(t, "remain");
            if (expires.isEmpty() || end.compareTo(expires) < 0) expires = end;
            if (end.compareTo(now(soon.getTime())) <= 0) expiring += num(t, "remain");
        }
        String member = "";
        for (JsonElement level : rule.getAsJsonArray("levels")) {
            if (earned >= num(level.getAsJsonObject(), "from")) member = str(level.getAsJsonObject(), "title");
        }
        JsonObject info = new JsonObject();
        info.addProperty("member", member);
        info.addProperty("since", str(c, "created"));
        info.addProperty("member_since", str(c, "created"));
        info.addProperty("points", round(points));
        info.addProperty("expires", expires);
        info.addProperty("points_expiring_soon", round(expiring));
        out.add(info);
        return out;
    }

    // ---- Viva card gateway ----

    private String viva(HttpExchange ex, String path, Map<String, String> q, String body) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = setting("viva_merchant_id") + ":" + setting("viva_api_key");
        String given = "";
        if (auth != null && auth.startsWith("Basic ")) {
            given = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        }
        if (!given.equals(expected)) return "401 {\"ErrorCode\":401,\"ErrorText\":\"Unauthorized\"}";
        JsonObject b = obj(body);
        JsonObject r = new JsonObject();
        r.addProperty("TimeStamp", now(new Date()));
        switch (path) {
            case "orders": {
                long code = 1000000000000000L + db.get("viva_orders").size() + 1;
                JsonObject o = new JsonObject();
                o.addProperty("OrderCode", code);
                o.addProperty("Amount", (long) num(b, "Amount"));
                o.addProperty("SourceCode", str(b, "SourceCode"));
                db.get("viva_orders").add(o);
                r.addProperty("OrderCode", code);
                r.addProperty("ErrorCode", 0);
                r.addProperty("Success", true);
                return json(r);
            }
            case "cards": {
                if (!setting("viva_public_key").equals(q.get("key"))) return "401 {\"ErrorCode\":401,\"ErrorText\":\"Unknown key\"}";
                String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                JsonObject card = b.deepCopy();
                card.addProperty("Token", token);
                db.get("viva_cards").add(card);
                r.addProperty("Token", token);
                return json(r);
            }
            case "Transactions": {
                JsonObject order = find("viva_orders", "OrderCode", num(b, "OrderCode"));
                JsonObject card = b.has("CreditCard") && b.get("CreditCard").isJsonObject()
                        ? find("viva_cards", "Token", str(b.getAsJsonObject("CreditCard"), "Token")) : null;
                boolean paid = vivaPays && order != null && card != null;
                JsonObject t = new JsonObject();
                t.addProperty("TransactionId", UUID.randomUUID().toString());
                t.addProperty("OrderCode", str(b, "OrderCode"));
                t.addProperty("Amount", order == null ? 0 : num(order, "Amount") / 100.0);
                t.addProperty("StatusId", paid ? "F" : "E");
                r.addProperty("Success", paid);
                r.addProperty("ErrorCode", paid ? 0 : order == null ? 404 : card == null ? 403 : 10051);
                if (!paid) r.addProperty("ErrorText", order == null ? "Άγνωστη παραγγελία" : card == null ? "Άγνωστη κάρτα" : "Η συναλλαγή απορρίφθηκε");
                if (paid) {
                    r.add("TransactionId", t.get("TransactionId"));
                    r.add("Amount", t.get("Amount"));
                    r.add("StatusId", t.get("StatusId"));
                }
                return json(r);
            }
        }
        return null;
    }

    // ---- helpers ----

    private List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.get(table)) out.add(e.getAsJsonObject());
        return out;
    }

    private List<JsonObject> copies(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows(table)) out.add(o.deepCopy());
        return out;
    }

    private JsonObject find(String table, String key, Object value) {
        for (JsonObject o : rows(table)) {
            if (o.has(key) && (value instanceof Number ? num(o, key) == ((Number) value).doubleValue() : str(o, key).equals(value))) return o;
        }
        return null;
    }

    private JsonArray filter(String table, String key, String value) {
        JsonArray out = new JsonArray();
        for (JsonObject o : rows(table)) {
            if (str(o, key).equals(value)) out.add(o);
        }
        return out;
    }

    private String setting(String name) {
        JsonObject s = find("settings", "name", name);
        return s == null ? "" : str(s, "value");
    }

    private int nextId(String table) {
        int max = 0;
        for (JsonObject o : rows(table)) max = Math.max(max, (int) num(o, "id"));
        return max + 1;
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) {
            if (from.has(k)) to.add(k, from.get(k));
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String str(Map<String, String> q, String key) {
        return q.containsKey(key) ? q.get(key) : "";
    }

    private static double num(JsonObject o, String key) {
        return parse(str(o, key));
    }

    private static double num(Map<String, String> q, String key) {
        return parse(str(q, key));
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** A JSON array kept as text (or as an array); [] when it is neither. */
    private static JsonArray arr(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            e = e.isJsonPrimitive() ? new JsonParser().parse(e.getAsString()) : e;
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static JsonObject obj(String body) {
        try {
            JsonElement e = new JsonParser().parse(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String json(JsonElement e) {
        return gson.toJson(e);
    }

    private static String now(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    private static Date date(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
        } catch (java.text.ParseException e) {
            return new Date();
        }
    }

    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return now(c.getTime());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                q.put(pair, "");
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
