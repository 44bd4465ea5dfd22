/*
 * Client for the store's HTTP JSON API. It extends Service only in form: instances are built
 * directly with new CMApiClient(con), and onBind returns null. Downloads go from downLoadJSON into
 * the RequestJSON task, which fetches one endpoint and replaces a local SQLite table with the
 * parsed rows. It counts finished tables in the static done so the last table can close the
 * loading dialog and move the UI on. Customer, address, favorite and availability calls post a
 * JSON body through a SendJsonAbstract task, whose background step branches on send_type, while
 * orders and saved carts go through SendOrder using fields set by sendJson or sendCart. The static
 * fields are shared by every instance and task, so results such as storeidfind and the download
 * counter outlive the object that produced them.
 */
package gr.selratro.crescento;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.TextView;

import gr.selratro.crescento.CMLists.HorizontalListCategories;
import gr.selratro.crescento.CMLists.ListCategories;
import gr.selratro.crescento.CMLists.ListOrderItem;
import gr.selratro.crescento.CMLists.ListOrders;
import gr.selratro.crescento.CMSQLite.CMAddress;
import gr.selratro.crescento.CMSQLite.CMAttribute;
import gr.selratro.crescento.CMSQLite.CMCalendar;
import gr.selratro.crescento.CMSQLite.CMCategory;
import gr.selratro.crescento.CMSQLite.CMCustomer;
import gr.selratro.crescento.CMSQLite.CMFavorite;
import gr.selratro.crescento.CMSQLite.CMIngredient;
import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.CMSQLite.CMOrder;
import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMProductAttribute;
import gr.selratro.crescento.CMSQLite.CMProductAvailability;
import gr.selratro.crescento.CMSQLite.CMProductIngredient;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAttribute;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCalendar;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCategory;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCustomer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLFavorite;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLIngredient;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOffer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOrder;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProductAttribute;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProductAvailability;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProductIngredient;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStorage;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStore;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLWorkingHour;
import gr.selratro.crescento.CMSQLite.CMSetting;
import gr.selratro.crescento.CMSQLite.CMStore;
import gr.selratro.crescento.CMSQLite.CMWorkingHour;
import gr.selratro.crescento.CMTables.TableCategories;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMApiClient extends Service {

    /**
     * Count of finished table downloads, raised by insertToDB for each response whether it parsed
     * or not. onProgressUpdate ends the download run when done equals Constants.Tables_ToDownload
     * and resets it to 0, and also resets it when it has gone past that count.
     */
    public static int done = 0;
    /**
     * Highest done value already shown as dialog progress. It only grows, so a lower done never
     * moves the bar back, and the start value of -1 lets the first published count through.
     */
    public static int status = -1;
    /**
     * Store id answered by the last address check (send_type 0), or -1 when no locally known store
     * serves the address. SendJsonCheckOut reads it after the check to decide whether checkout
     * goes on.
     */
    public static int storeidfind = -1;
    /**
     * False while a SendJsonAbstract task runs and true once its onPostExecute has run. Because it
     * is static it reflects only the most recently started or finished task across all instances.
     */
    public static boolean finishtask = false ;
    /**
     * Read when a table finishes downloading. While it is non-zero, only the table that completes
     * the count publishes progress; a value of 1 at the end of a run shows the connection-error
     * toast and is reset to 0.
     */
    public static int error = 0;
    /**
     * When it equals "calendar" at the end of a download run, the open state is re-evaluated and
     * announced, then the field is cleared.
     */
    public static String task = "";
    /**
     * When true, an address check toasts the serving store and pops the back stack; the
     * address-check branch sets it back to true after each answer, so a false value lasts for one
     * check only.
     */
    public boolean backview = true;
    /**
     * Method ids copied into the order body as text. A shipping_method of 1 also makes SendOrder
     * send the delivery address instead of the store address.
     */
    int payment_method = 1;
    int shipping_method = 1;
    /**
     * 1 sends a full order with customer, address, shipping and payment data; 0, set by sendCart,
     * sends only the cart contents so the server can keep them.
     */
    int order_status = 1;
    /**
     * Products cost sent as products_cost; sendJson takes it from the caller, while sendCart
     * recomputes it from the cart lines.
     */
    double total;
    ArrayList<DetailedOrder> detailedOrders;
    String comments;
    /**
     * Product id list posted by sendIdsList under the key ids.
     */
    String idsList;
    CMCustomer customer;
    CMAddress address;
    String gifts;
    /**
     * Raw body of the last successful POST, also read back by sendIdsList after its blocking get.
     */
    String answer;
    Context con;
    protected String type;
    protected String table;
    protected RequestJSON requestJson;
    /**
     * HTTP status of the last SendJsonAbstract request; updateFavorites compares it with 200 after
     * waiting for the task.
     */
    int returnCode = 0;
    String storeAddress;
    /**
     * Selects how SendJsonAbstract handles the answer: 0 address check, 1 availability ids, 4 PIN
     * login, 5 new customer, 6 customer update, 7 new address with notification, 8 address update,
     * 9 social login, 10 silent new address, 11 PIN reminder. The background step reads it, so one
     * instance must not run two posts with different codes at the same time; that is why the
     * address loops create a fresh CMApiClient for each address.
     */
    int send_type = 0 ;
    SharedPreferences preferences;
    /**
     * Keeps the Context used for resources, the device id and every SQLite helper the tasks
     * create.
     */
    public CMApiClient(Context con) {
        this.con = con;
        preferences = PreferenceManager.getDefaultSharedPreferences(con);

    }

    /**
     * Checkout values saved by checkAddressCheckout so that SendJsonCheckOut can finish the order
     * after the asynchronous address check has returned.
     */
    private double curent_costCheckout;
    private int payment_modeCheckout;
    private String commentsCheckout;
    private int shipping_modeCheckout;
    private String giftsCheckout;
    private String storeAddressCheckout;
    private CMAddress selectedaddressCheckout;
    private double paymentidCheckout;
    private double pointsUsedCheckout;
    /**
     * Sent with the next full order and then cleared, so a later order from the same instance goes
     * out without it; cart requests never include it.
     */
    String order_nonce;

    /**
     * Appends the path segment and a query that always ends with api_key, lang and deviceid. For
     * table_name "products" and endpoint "customer=7" the result is Constants.url +
     * "products/?customer=7&api_key=…&lang=…&deviceid=…". With a null endpoint the query starts
     * directly with api_key. The endpoint text is appended exactly as given.
     */
    public String buildURL(String table_name,String endpoint){
        String apiUrl = Constants.url;
        String lang_code = CMDeviceInfo.getLocaleLanguage();
        String deviceid = CMDeviceInfo.getDeviceID(con);
        Log.d("CM Delivery APi","Language code: "+lang_code);
        apiUrl = apiUrl+table_name+"/";
        if(endpoint!=null){
            apiUrl = apiUrl+"?"+endpoint;
            apiUrl = apiUrl+"&api_key="+Constants.api+"&lang="+lang_code+"&deviceid="+deviceid;

        }else{
            apiUrl = apiUrl+"?api_key="+Constants.api+"&lang="+lang_code+"&deviceid="+deviceid;

        }
        Log.d("CM Delivery APi","URL : "+apiUrl);

       return apiUrl;

    }
    /**
     * Returns null, so the service cannot be bound; callers use the class as a plain object.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * type chooses the API path and the row parser, while table names the local table that
     * insertToDB empties first. For downLoadJSON("orders", "order", "customer=7") the task fetches
     * the order path with that filter, empties the local orders table and stores each row with
     * parseOrder. The method returns at once; the work happens in the task.
     */
    public void downLoadJSON(String table,String type,String endpoint){
        this.type = type;
        this.table = table;
        String url = buildURL(type,endpoint);
        // A new task is created for each call because an AsyncTask instance can be executed only
        // once.
        requestJson = new RequestJSON();
        requestJson.execute(url);
    }

    /**
     * Keeps the nonce for SendOrder and then delegates to the main overload; the first full order
     * this instance sends consumes it.
     */
    public void sendJson (String url,CMAddress address, ArrayList<DetailedOrder> detailedOrders, double total, String comments,int shipping_method,int payment_method, String gifts,String storeAddress,String order_nonce) {
        this.order_nonce = order_nonce;
        sendJson(url,address, detailedOrders,  total,  comments, shipping_method,  payment_method,  gifts, storeAddress);

    }

    /**
     * Stores the order inputs in the fields SendOrder reads later and marks the request as a full
     * order. Nothing is sent when MainActivity.opened_type is -1, which shows the store_closed
     * toast, or when the device reports no connectivity. Otherwise the "sendOrder" dialog opens
     * before the task starts, and SendOrder closes it on answer or failure.
     */
    public void sendJson(String url,CMAddress address, ArrayList<DetailedOrder> detailedOrders, double total, String comments,int shipping_method,int payment_method, String gifts,String storeAddress) {
        this.detailedOrders = detailedOrders;
        order_status = 1;
        this.total = total;
        this.comments = comments;
        this.shipping_method = shipping_method;
        this.payment_method = payment_method;
        this.address = address;
        this.storeAddress = storeAddress;
        this.gifts = gifts;
        if(MainActivity.opened_type!=-1) {
            CMDeviceInfo deviceInfo = new CMDeviceInfo(con);
            if(deviceInfo.hasInternetConnectivity()) {
                CMBaseActivity.showDialog("sendOrder", -1);
                SendOrder send = new SendOrder();
                send.execute(url);
            }else{
                CMBaseActivity.showToast(con.getResources().getString(R.string.no_internet_connection));
            }

        }else{
            CMBaseActivity.showToast(con.getResources().getString(R.string.store_closed));

        }
    }


    /**
     * Saves the current cart on the server with order_status 0 and empty comments. The total is
     * recomputed as the sum of (extra_price + price) × amount: a line of price 4.0 with 0.5 extras
     * and amount 2 gives 9.0, plus a line of 3.0 × 1 gives a total of 12.0. The request goes to
     * the cart path, and the method returns true without waiting for it.
     */
    public boolean sendCart(ArrayList<DetailedOrder> detailedOrders) {

        boolean success = true;
        order_status = 0 ;
        this.detailedOrders = detailedOrders;
        this.comments="";
        this.total = 0 ;
        for (DetailedOrder d: detailedOrders) {
            this.total+=(d.extra_price+d.price)*d.amount;

        }
        SendOrder send = new SendOrder();
        send.execute("cart");
        return success;
    }

    /**
     * Blocks on get() until the post finishes, then reports success only when returnCode is 200.
     * An interruption or execution failure is only logged, and returnCode then holds whatever
     * value it had before the call.
     */
    public boolean updateFavorites(int productid, int customerid, int option,int send_type) {
        boolean success = true;
        this.send_type = send_type;
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("product", productid);
            jsonParam.put("customer", customerid);
            jsonParam.put("option", option);
            try {
                // get() makes this call wait for the background post, so returnCode is already set
                // when it is checked below.
                new SendJson().execute("favorites",jsonParam.toString()).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(returnCode!=HttpURLConnection.HTTP_OK){
            success = false;
        }
        return success;
    }

    /**
     * Parses the address JSON text from the login answer and adds each entry to the local table,
     * filling the fields the server does not send with fixed values. The id and customer values
     * arrive as text and go through Integer.parseInt. A malformed entry stops the loop, but
     * entries added before it stay.
     */
    private void parseAdresses(String addressesString, CMSQLAddress cmsqlAddress) {
        try {
            JSONArray addresses = new JSONArray(addressesString);
            for (int i = 0; i < addresses.length(); i++) {
                customJSONObject row = new customJSONObject(addresses.getJSONObject(i));
                int id = Integer.parseInt(row.getString("id"));
                int customer = Integer.parseInt(row.getString("customer"));
                String title = row.getString("title");
                String street = row.getString("street");
                String number = row.getString("number");
                String zipcode = row.getString("zipcode");
                String area = row.getString("area");
                String floor = row.getString("floor");
                String phone = row.getString("phone");
                String notes = row.getString("notes");
                cmsqlAddress.addAddress(new CMAddress(id, title, street, zipcode, customer, 1, number, phone, "", 1, "", 1, notes, area, "", "", floor, 0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a login answer, a JSON array whose first element is the customer. With option true,
     * an empty array only shows a fixed toast. With option false, an empty array reaches
     * getJSONObject(0), whose JSONException is logged and nothing changes. On success the customer
     * is stored, its id is saved, the profile screen opens and a greeting toast is shown.
     */
    public void parseCustomer(JSONArray array, CMSQLCustomer cmsqlcustomer, Boolean option) {
        if (array.length() == 0 && option) {
            CMBaseActivity.showToast("\u039b\u03ac\u03b8\u03bf\u03c2 PIN");
        } else {
            Log.d("CM Delivery APi", "Array:" + array.toString());
            try {
                customJSONObject row = new customJSONObject(array.getJSONObject(0));
                Log.d("CM Delivery APi", row.toString());
                int id = Integer.parseInt(row.getString("id"));
                Log.d("CM Delivery APi", "Customer ID " + id);
                String first = row.getString("first");
                String last = row.getString("last");
                String email = row.getString("email");
                String phone = row.getString("phone");
                int customer_type = Integer.parseInt(row.getString("customer_type"));
                String invoice_company = row.getString("invoice_company");
                String invoice_activity = row.getString("invoice_activity");
                String vatregno = row.getString("vatregno");
                String invoice_doy = row.getString("invoice_doy");
                String invoice_address = row.getString("invoice_address");
                String invoice_zipcode = row.getString("invoice_zipcode");
                String invoice_area = row.getString("invoice_area");
                String invoice_phone = row.getString("invoice_phone");
                String invoice_notes = row.getString("invoice_notes");
                CMCustomer customer = new CMCustomer(id, first, last, email, phone, customer_type, invoice_company, invoice_activity, vatregno, invoice_doy, invoice_address, invoice_zipcode, invoice_area, invoice_phone, invoice_notes);
                cmsqlcustomer.addCustomer(customer);
                // The id goes both to preferences and to Constants.customerid, so the favorites
                // and order downloads below can already filter on it.
                Constants.pref.edit().putInt("customerid", customer.id).apply();
                Constants.customerid = customer.id;
                ((MainActivity) MainActivity.con).replaceFragment(Profil.newInstance());
                Resources res = MainActivity.con.getResources();
                String mesg = String.format(res.getString(R.string.login_success), first, last);
                CMBaseActivity.showToast(mesg, true);
                // Addresses saved before login are sent to the server for this customer
                CMSQLAddress cmsqlAddress = new CMSQLAddress(con);
                // Each address without an owner (customer_id 0 or less) is removed locally and
                // posted again with option false. The send_type 10 answer then stores it under the
                // id the server assigns, and a new client per address keeps each task's send_type
                // and address apart.
                for (CMAddress address : cmsqlAddress.getAddresses("", "", 0, 0)) {
                    if (address.customer_id <= 0) {
                        cmsqlAddress.deleteAddressByID(address.id);
                        new CMApiClient(con).sendNewAddress(address, customer.id, false);
                    }
                }
                // Server-side addresses are stored after the local ones have been sent, taken from
                // the address field of the same customer row.
                parseAdresses(row.getString("address"), cmsqlAddress);
                // done is preset to the table count so the two downloads below, which each raise
                // it, push it past Constants.Tables_ToDownload; onProgressUpdate resets it to 0
                // when it sees a value above the count.
                done = Constants.Tables_ToDownload;
                // Each download empties its local table before inserting, so favorites and orders
                // from any earlier customer are replaced.
                new CMApiClient(con).downLoadJSON("favorites", "favorites", "customer=" + Constants.customerid);
                new CMApiClient(con).downLoadJSON("orders", "order", "customer=" + Constants.customerid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the email under send_type 11. The numeric answer picks the no_customer_exist message
     * for -1, error_msg for 0 and send_new_pin for any other number; the message is shown as a
     * toast and the back stack is popped.
     */
    public void sendRemindPin(String email) {
        send_type = 11;
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("email", email);
            Log.d("CM Delivery APi", jsonParam.toString());
            new SendJson().execute("customer/remindpin", jsonParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A social value of "pin" selects send_type 4 and any other value selects 9. Both answers go
     * through parseCustomer, but only the PIN variant reports an empty result with a toast. The
     * PIN travels in the body together with the email and the social value.
     */
    public void sendLogin(String email, String pin, String social) {
        if (social.equals("pin")) {
            send_type = 4;
        } else {
            send_type = 9;
        }
        try {
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("email", email);
            jsonParam.put("pin", pin);
            jsonParam.put("social", social);
            Log.d("CM Delivery APi", "login: " + email + " " + social);
            new SendJson().execute("customer/login", jsonParam.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the given object with the address fields, the customer id, the device id and the
     * notification flag, and returns the same object. lat and lng come from address.lat and
     * address.longt. A JSONException keeps the keys added so far and is only logged.
     */
    private JSONObject createAddressJson(JSONObject jsonParam, int customerid, CMAddress address, boolean send_notification) {
        try {
            String deviceId = CMDeviceInfo.getDeviceID(con);
            jsonParam.put("customer", customerid);
            jsonParam.put("title", address.title);
            jsonParam.put("street", address.street);
            jsonParam.put("number", address.number);
            jsonParam.put("zipcode", address.zipcode);
            jsonParam.put("area", address.area);
            jsonParam.put("floor", address.floor);
            jsonParam.put("phone", address.phone);
            jsonParam.put("notes", address.notes);
            jsonParam.put("lat", address.lat);
            jsonParam.put("lng", address.longt);
            jsonParam.put("deviceId", deviceId);
            jsonParam.put("send_notification", send_notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonParam;
    }

    /**
     * With option true (send_type 7) the answer is a JSON object with id and storeid; the address
     * is stored, the serving store is toasted and the back stack is popped. With option false
     * (send_type 10) the answer is a plain id and the address is only stored. The option also
     * becomes the send_notification flag in the body.
     */
    public void sendNewAddress(CMAddress address, int customerid, boolean option) {
        if (option) {
            send_type = 7;
        } else {
            send_type = 10;
        }
        // The address object is kept so the answer handler can write the server id into it before
        // storing it.
        this.address = address;
        JSONObject jsonParam = new JSONObject();
        jsonParam = createAddressJson(jsonParam, customerid, address, option);
        Log.d("CM Delivery APi", jsonParam.toString());
        new SendJson().execute("customer/newcustomeraddress", jsonParam.toString());
    }

    /**
     * Sends the address with its addressid under send_type 8. On a 200 answer the local row is
     * updated from this same CMAddress object and the back stack is popped. If addressid cannot be
     * added, nothing is sent.
     */
    public void sendUpdateAddress(CMAddress address, int customerid) {
        send_type = 8;
        this.address = address;
        JSONObject jsonParam = new JSONObject();
        jsonParam = createAddressJson(jsonParam, customerid, address, true);
        try {
            jsonParam.put("addressid", address.id);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.d("CM Delivery APi", jsonParam.toString());
        new SendJson().execute("customer/updatecustomeraddress", jsonParam.toString());
    }

    /**
     * Copies the customer and invoice fields plus the device id into the given object and returns
     * it; both new and updated customers use it.
     */
    private JSONObject createCustomerJson(JSONObject jsonParam, CMCustomer customer) {
        try {
            jsonParam.put("first", customer.first);
            jsonParam.put("last", customer.last);
            jsonParam.put("email", customer.email);
            jsonParam.put("phone", customer.phone);
            jsonParam.put("customer_type", customer.customer_type);
            jsonParam.put("invoice_company", customer.invoice_company);
            jsonParam.put("invoice_activity", customer.invoice_activity);
            jsonParam.put("vatregno", customer.vatregno);
            jsonParam.put("invoice_doy", customer.invoice_doy);
            jsonParam.put("invoice_address", customer.invoice_address);
            jsonParam.put("invoice_zipcode", customer.invoice_zipcode);
            jsonParam.put("invoice_area", customer.invoice_area);
            jsonParam.put("invoice_phone", customer.invoice_phone);
            jsonParam.put("invoice_notes", customer.invoice_notes);
            jsonParam.put("deviceId", CMDeviceInfo.getDeviceID(con));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonParam;
    }

    /**
     * Adds customerid and, only when pin is non-empty, a pin key; an empty pin sends no pin key at
     * all. Under send_type 6, any answer other than "-1" copies this.customer into the local table
     * and shows profil_updated.
     */
    public void updateCustomer(CMCustomer customer, String pin) {
        send_type = 6;
        this.customer = customer;
        JSONObject jsonParam = new JSONObject();
        jsonParam = createCustomerJson(jsonParam, customer);
        try {
            jsonParam.put("customerid", customer.id);
            if (pin.length() > 0) {
                jsonParam.put("pin", pin);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.d("CM Delivery APi", "update customer " + customer.id);
        new SendJson().execute("customer/update", jsonParam.toString());
    }

    /**
     * Registers a customer under send_type 5, with provider, provider_id and access_token added to
     * the customer fields. A positive id answer stores the customer locally, saves the id and
     * moves owner-less addresses to the server; an answer of 0 or less shows customer_exist. A
     * JSONException while adding the provider keys is logged, and the request still goes out.
     */
    public void sendCustomer(CMCustomer customer, String provider, String provider_id, String access_token) {
        send_type = 5;
        this.customer = customer;
        JSONObject jsonParam = new JSONObject();
        jsonParam = createCustomerJson(jsonParam, customer);
        try {
            jsonParam.put("provider", provider);
            jsonParam.put("provider_id", provider_id);
            jsonParam.put("access_token", access_token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("CM Delivery APi", "new customer " + provider);
        new SendJson().execute("customer/new", jsonParam.toString());
    }

    /**
     * Posts the address to the address check under send_type 0; the answer is a store id that sets
     * storeidfind. backview decides whether the serving-store toast and the back-stack pop happen.
     * The method returns true once the task is started, not when the address turns out to be
     * served.
     */
    public boolean sendAddress(CMAddress address, boolean backview) {
        this.address = address;
        this.backview = backview;
        String deviceId = CMDeviceInfo.getDeviceID(con);
        try {
            send_type = 0;
            JSONObject jsonParam = new JSONObject();
            if (send_type == 0) {
                jsonParam.put("title", address.title);
                jsonParam.put("street", address.street);
                jsonParam.put("number", address.number);
                jsonParam.put("area", address.area);
                jsonParam.put("zipcode", address.zipcode);
                jsonParam.put("floor", address.floor);
                jsonParam.put("phone", address.phone);
                jsonParam.put("notes", address.notes);
                jsonParam.put("id", address.id);
                jsonParam.put("storeid", address.storeid);
                jsonParam.put("deviceId", deviceId);
            } else {
                jsonParam.put("ids", idsList);
            }
            Log.d("CM Delivery APi", jsonParam.toString());
            new SendJson().execute("customer/newaddress", jsonParam.toString());
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * First step of checkout. All inputs are saved in the checkout fields because the result
     * arrives later in SendJsonCheckOut.onPostExecute. For delivery (shipping_mode 1) the address
     * is checked with backview false, so the background step neither toasts the serving store nor
     * pops. For any other mode the order body is created at once, with backview restored to true,
     * and the screen is popped. A null address posts an empty object.
     */
    public boolean checkAddressCheckout(CMAddress selectedaddress, ArrayList<DetailedOrder> detailedOrders, double curent_cost, String orderComments, int shipping_mode, int payment_mode, String gifts, String storeAddress, double pointsUsed, double paymentid) {
        address = selectedaddress;
        backview = false;
        selectedaddressCheckout = selectedaddress;
        curent_costCheckout = curent_cost;
        commentsCheckout = orderComments;
        shipping_modeCheckout = shipping_mode;
        payment_modeCheckout = payment_mode;
        giftsCheckout = gifts;
        storeAddressCheckout = storeAddress;
        pointsUsedCheckout = pointsUsed;
        paymentidCheckout = paymentid;
        String deviceId = CMDeviceInfo.getDeviceID(con);
        try {
            send_type = 0;
            JSONObject jsonParam = new JSONObject();
            if (send_type == 0) {
                if (address != null) {
                    jsonParam.put("title", address.title);
                    jsonParam.put("street", address.street);
                    jsonParam.put("number", address.number);
                    jsonParam.put("area", address.area);
                    jsonParam.put("zipcode", address.zipcode);
                    jsonParam.put("floor", address.floor);
                    jsonParam.put("phone", address.phone);
                    jsonParam.put("notes", address.notes);
                    jsonParam.put("id", address.id);
                    jsonParam.put("storeid", address.storeid);
                    jsonParam.put("deviceId", deviceId);
                }
            } else {
                jsonParam.put("ids", idsList);
            }
            Log.d("CM Delivery APi", jsonParam.toString());
            if (shipping_mode == 1) { // Delivery: the address has to be checked first
                // SendJsonCheckOut passes on the comments field, not commentsCheckout, so the
                // order comments are copied into it before the check starts.
                comments = orderComments;
                // Only this check's answer may let the order through, not an earlier one's.
                storeidfind = -1;
                new SendJsonCheckOut().execute("customer/newaddress", jsonParam.toString());
            } else {
                backview = true;
                // Pickup needs no address check, so the order body is built right away from the
                // saved checkout values, with the same fixed trailing arguments as the delivery
                // path.
                CMApiClient2.createOrderBody(selectedaddressCheckout, MainActivity.detailedOrders, curent_costCheckout,
                        commentsCheckout, shipping_modeCheckout, payment_modeCheckout, gifts, storeAddress, null, pointsUsedCheckout, "", "", -1);
                ((MainActivity) MainActivity.con).getSupportFragmentManager().popBackStack();
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Blocks until the post finishes and returns true only when answer then equals "true". Any
     * other answer or a caught exception gives false. The handler has no branch for send_type 1,
     * so the answer field is the only effect.
     */
    public boolean sendIdsList(String idslist) {
        boolean success = false;
        try {
            send_type = 1;
            idsList = idslist;
            new SendJson().execute("product_availability/ids", new JSONObject().put("ids", idsList).toString()).get();
            success = "true".equals(answer);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Posts a JSON body to a path built by buildURL and handles the answer in the background step
     * according to the outer send_type. It works on the outer fields address, customer, answer and
     * returnCode. Subclasses change only what happens after completion.
     */
    public abstract class SendJsonAbstract extends AsyncTask<String, String, String> {

        /**
         * Shows the "customer" progress dialog and marks a task as running before the request
         * starts.
         */
        protected void onPreExecute() {
            CMBaseActivity.showDialog("customer",0);
            finishtask = false;
        }

        protected void onProgressUpdate(String... strings) {

        }

        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection urlConn = null;
            String theString = "";

            try {

                // uri[0] is the API path and uri[1] the JSON body; the path gets only the standard
                // query parameters.
                String url_text = buildURL(uri[0], null);
                String message = uri[1];
                //SEND POST
                Log.d("CM Delivery APi", url_text);
                // POST with a JSON content type and accept header; caching is off, so each call
                // reaches the server.
                urlConn = (HttpURLConnection) new URL(url_text).openConnection();
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                urlConn.setUseCaches(false);
                urlConn.setRequestProperty("Content-Type", "application/json");
                urlConn.setRequestProperty("Accept", "application/json");
                urlConn.connect();

                // The body is written and the stream closed before the status is read;
                // getResponseCode then completes the exchange.
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(urlConn.getOutputStream()));
                Log.d("CM Delivery APi", "message length: " + message.length());
                out.write(message);
                out.flush();
                out.close();
                // Stored in the outer field so callers that wait on the task, such as
                // updateFavorites, can inspect it.
                returnCode = urlConn.getResponseCode();

                Log.d("CM Delivery APi", "Response code " + returnCode);
                Log.d("CM Delivery APi", "Send Type " + send_type);
                if (returnCode == HttpURLConnection.HTTP_OK) {

                    // send_type 2 skips reading the body; every other code reads it into answer
                    // before branching.
                    if(send_type!=2){

                        answer = getAnswer(urlConn);
                        if (send_type == 0) {
                            Log.d("CM Delivery APi", "Old Address:" + address.id);

                            // The answer is the serving store id as text. It is trimmed before
                            // parsing, so " 3 " gives 3, and the store must also exist in the
                            // local stores table to count as served.
                            final int storeid = Integer.parseInt(answer.trim());
                            CMStore store = new CMSQLStore(con).getStoreByID(storeid);

                            if (store!=null) {
                                if(backview) {
                                    String msg = String.format(con.getResources().getString(R.string.serving_from_the_store), store.name);
                                    CMBaseActivity.showToast(msg,false);

                                }
                                // Set only for a locally known store, so SendJsonCheckOut goes on
                                // only in that case.
                                CMApiClient.storeidfind = storeid;

                            }else{

                                CMBaseActivity.showToast(con.getResources().getString(R.string.address_dont_served),false);
                                CMApiClient.storeidfind =-1;

                            }
                            // Only a standalone check closes the address screen; backview is then
                            // set back to true for the next call on this instance.
                            if(backview)
                                ((MainActivity) MainActivity.con).getSupportFragmentManager().popBackStack();
                            backview = true;

                            Log.d("CM Delivery APi", "Address:" + address.id + " " + address.storeid);
                        } else if (send_type == 5) { // CREATE NEW CUSTOMER
                            // A positive id means the customer was created; the server id is
                            // written into the same CMCustomer before it is stored.
                            customer.id = Integer.parseInt(answer.trim());
                            if (customer.id > 0) {

                                CMSQLCustomer sqlcustomer = new CMSQLCustomer(con);
                                sqlcustomer.addCustomer(customer);
                                Constants.pref.edit().putInt("customerid", customer.id).apply();
                                Constants.customerid = customer.id;
                                CMSQLAddress cmsqlAddress = new CMSQLAddress(con);
                                ArrayList<CMAddress> addresses = cmsqlAddress.getAddresses("","",0,0);
                                // Owner-less addresses saved before registration are handed to the
                                // server under the new id, one fresh client each, just as after a
                                // login.
                                for (CMAddress address : addresses) {
                                    if (address.customer_id <= 0) {
                                        cmsqlAddress.deleteAddressByID(address.id);
                                        new CMApiClient(con).sendNewAddress(address, customer.id, false);

                                    }
                                }
                                    CMBaseActivity.showToast(con.getString(R.string.profil_saved),false);

                            }else{
                                CMBaseActivity.showToast(con.getResources().getString(R.string.customer_exist), false);

                                Log.d("CM Delivery APi","Yparxei hdh o xrhsths");
                            }
                        }else if(send_type==4){
                            try {
                                // The answer is a JSON array holding the customer; true lets an
                                // empty array show the PIN toast. A malformed answer is dropped
                                // without logging.
                                parseCustomer(new JSONArray(answer),new CMSQLCustomer(con),true);

                            } catch (JSONException e) {
                            }
                        }else if(send_type==9){
                            try {

                                // Social login passes false, so an empty array produces no toast.
                                parseCustomer(new JSONArray(answer),new CMSQLCustomer(con),false);
                            } catch (JSONException e) {
                            }
                        } else if (send_type == 6) {
                            // Any answer other than "-1" counts as success and copies
                            // this.customer into the local table.
                            if(!"-1".equals(answer)) {
                                CMSQLCustomer sqlcustomer = new CMSQLCustomer(con);
                                sqlcustomer.updateCustomer(customer);
                                final String result = con.getResources().getString(R.string.profil_updated);
                                CMBaseActivity.showToast(result,true);
                            }
                        }else if(send_type==7){
                            try {
                                // The answer object gives the new address id and its serving
                                // store. The address is stored with that id before the store is
                                // looked up locally.
                                JSONObject answerJson = new JSONObject(answer);
                                address.id = answerJson.getInt("id");
                                int storeid = answerJson.getInt("storeid");
                                new CMSQLAddress(con).addAddress(address);
                                CMStore store = new CMSQLStore(con).getStoreByID(storeid);
                                if (store != null) {
                                    String msg = String.format(con.getResources().getString(R.string.serving_from_the_store), store.name);
                                    CMBaseActivity.showToast(msg, false);
                                } else {
                                    CMBaseActivity.showToast(con.getResources().getString(R.string.address_dont_served), false);
                                }
                                ((MainActivity) MainActivity.con).getSupportFragmentManager().popBackStack();

                            } catch (JSONException e) {
                            }
                        }else if(send_type==10) {
                            // The plain-number answer becomes the address id, replacing the local
                            // id the address had before it was deleted and sent again.
                            address.id = Integer.parseInt(answer.trim());
                            new CMSQLAddress(con).addAddress(address);
                        } else if(send_type==8) {
                            // The row is updated from the object that was sent, so the local copy
                            // matches the request rather than anything the server returns.
                            CMSQLAddress cmsqlAddress = new CMSQLAddress(con);
                            cmsqlAddress.updateAddress(address);
                            CMBaseActivity.showToast(con.getResources().getString(R.string.address_updated),true);
                            ((MainActivity) MainActivity.con).getSupportFragmentManager().popBackStack();
                        }else if(send_type == 11){
                            String msg = "";
                            // The answers -1, 0 and any other number select the three messages.
                            int response = Integer.parseInt(answer.trim());
                            if(response ==-1){
                                msg = con.getResources().getString(R.string.no_customer_exist);
                            }else if(response==0) {
                                msg = con.getResources().getString(R.string.error_msg);

                            }else{
                                msg = con.getResources().getString(R.string.send_new_pin);

                            }
                            CMBaseActivity.showToast(msg,false);
                            ((MainActivity) MainActivity.con).getSupportFragmentManager().popBackStack();

                        }
                        Log.d("CM Delivery APi", "Answer from SERVER " + answer);

                    }
                }
                Log.d("CM Delivery APi", "message:" + urlConn.getResponseMessage());
                // The dialog is closed after any HTTP status, including error statuses; only I/O
                // failures show the connection-error toast.
                CMBaseActivity.dismissDialog("customer");

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                CMBaseActivity.dismissDialog("customer");
                CMBaseActivity.showToast(con.getResources().getString(R.string.there_is_connection_error));
            }finally {
                if (urlConn != null)
                    urlConn.disconnect();
            }
            Log.d("CM Delivery APi","Response:"+theString);
            // Always the empty string here; the outcome is carried by answer, returnCode and the
            // static fields.
            return theString;
        }


        /**
         * Runs after doInBackground and marks the task finished for code that reads finishtask.
         */
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            Log.d("CM Delivery APi", "OnpostExecute: " + res);
            finishtask = true ;

        }
    }


    /**
     * Address check of the checkout flow. Once the post has set storeidfind, a served address
     * continues to payment or order creation, while -1 stops here after the not-served toast from
     * the background step.
     */
    private class SendJsonCheckOut extends SendJsonAbstract{
        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            Log.d("CM Delivery APi", "OnpostExecute2: " + res);
            if(storeidfind!=-1){
                // A paymentidCheckout of 3 replaces the current fragment with a payment screen
                // built from the checkout values. Any other id creates the order body now and pops
                // the back stack.
                if (paymentidCheckout == 3) {
                    ((MainActivity) MainActivity.con).replaceFragment(VivaPayment.newInstance(con, selectedaddressCheckout, curent_costCheckout, comments, shipping_modeCheckout, payment_modeCheckout, giftsCheckout, storeAddressCheckout, pointsUsedCheckout));
                } else {
                    CMApiClient2.createOrderBody(selectedaddressCheckout, MainActivity.detailedOrders, curent_costCheckout,
                            comments, shipping_modeCheckout, payment_modeCheckout, giftsCheckout, storeAddressCheckout, null, pointsUsedCheckout, "", "", -1);
                    ((MainActivity) MainActivity.con).getSupportFragmentManager().popBackStack();

                }
            }
        }
    }
    /**
     * Plain post with no extra completion step; every request except the checkout address check
     * uses it.
     */
    private class SendJson extends SendJsonAbstract {
    }

    /**
     * Posts a full order (order_status 1) or a saved cart (order_status 0) built from the outer
     * fields, MainActivity's cart lines and its activated offers. On an accepted full order it
     * clears the cart and records the order locally.
     */
    private class SendOrder extends AsyncTask<String, String, String> {



        protected void onProgressUpdate(String... strings) {

        }

        @Override
        protected String doInBackground(String... uri) {
            HttpURLConnection urlConn = null;
            String theString = "";



            try {
                // uri[0] is the path passed by the caller, or "cart" when the request comes from
                // sendCart.
                String url_text = buildURL(uri[0],null);

                Log.d("CM Delivery APi", url_text);
                urlConn = (HttpURLConnection) new URL(url_text).openConnection();
                urlConn.setDoInput(true);
                urlConn.setDoOutput(true);
                urlConn.setRequestMethod("POST");
                urlConn.setUseCaches(false);
                urlConn.setRequestProperty("Content-Type", "application/json");
                urlConn.setRequestProperty("Accept", "application/json");
                urlConn.connect();

                // Created after connect with the worker thread and the connection, before the body
                // is written; its connection flag is set to true once a 200 answer arrives.
                InterruptThread interruptThread = new InterruptThread(Thread.currentThread(),urlConn);
                new Thread(interruptThread).start();

                //Create JSONObject here
                CMOrder neworder = new CMOrder();
                JSONObject order = new JSONObject();

                // Only a full order carries customer data, the address, the shipping and payment
                // ids and the nonce. A cart sends customer_id, products, cost, comments, store id
                // and offers.
                if(order_status==1){
                    JSONObject customer_data = new JSONObject();
                    ArrayList<CMCustomer> customers = new CMSQLCustomer(con).getCustomers("", "", 0, 0);

                    // A real order needs a locally stored customer. Without one the sending dialog
                    // closes, the request is dropped after a toast, and finally still disconnects.
                    if(customers.size()<=0){
                        CMBaseActivity.dismissDialog("sendOrder");
                        CMBaseActivity.showToast(con.getResources().getString(R.string.profil_required));
                        return null;
                    }
                    // The first row returned by the customer table is used as the ordering
                    // customer.
                    CMCustomer customer = customers.get(0);

                    JSONObject customer_info = new JSONObject();
                    customer_info.put("first", customer.first);
                    customer_info.put("last", customer.last);
                    customer_info.put("email", customer.email);
                    customer_info.put("phone", customer.phone);
                    customer_info.put("customer_type", customer.customer_type);
                    customer_info.put("invoice_company", customer.invoice_company);
                    customer_info.put("invoice_activity", customer.invoice_activity);
                    customer_info.put("vatregno", customer.vatregno);
                    customer_info.put("invoice_doy", customer.invoice_doy);
                    customer_info.put("invoice_address", customer.invoice_address);
                    customer_info.put("invoice_zipcode", customer.invoice_zipcode);
                    customer_info.put("invoice_area", customer.invoice_area);
                    customer_info.put("invoice_phone", customer.invoice_phone);
                    customer_info.put("invoice_notes", customer.invoice_notes);
                    customer_info.put("deviceid", CMDeviceInfo.getDeviceID(con));


                    JSONObject addess_data = new JSONObject();
                    // For delivery the chosen address is sent; otherwise the store address is sent
                    // together with the customer's phone and email.
                    if(shipping_method==1) { // Dromologhsh
                        addess_data.put("title", address.title);
                        addess_data.put("street", address.street);
                        addess_data.put("zipcode", address.zipcode);
                        addess_data.put("number", address.number);
                        addess_data.put("area", address.area);
                        addess_data.put("floor", address.floor);
                        addess_data.put("phone", address.phone);
                        addess_data.put("notes", address.notes);
                    }else { // Paragelia sto katastima
                        addess_data.put("store", storeAddress);
                        addess_data.put("phone",customer.phone);
                        addess_data.put("email",customer.email);

                    }

                    customer_data.put("customer",customer_info);
                    customer_data.put("address",addess_data);
                    neworder.customer_data = customer_data.toString();
                    // customer_data is sent as JSON text inside the order object, not as a nested
                    // object.
                    order.put("customer_data", customer_data.toString());
                if(order_nonce!=null){
                    order.put("order_nonce", order_nonce);
                    order_nonce= null;
                }
                    // Method ids are sent as text, so 1 becomes "1".
                    order.put("shipping_method_id", shipping_method + "");
                    neworder.shipping_method_id = shipping_method;
                    order.put("payment_method_id", payment_method + "");
                    neworder.payment_method_id = payment_method;
                    neworder.status=order_status;
                }
                // Sent for both kinds of request, as the text of Constants.customerid.
                order.put("customer_id", Constants.customerid + "");

                neworder.products_cost = total;
                // Reset before the product data is built, and set to null once the request is
                // over.
                MainActivity.offers_data = new JSONArray();

                String products_data = MainActivity.createOrderProductData(gifts);
                Log.d("CM Delivery APi","Order Comments: "+comments);
                // Comments go out for both kinds of request; sendCart sets them to the empty
                // string.
                order.put("customer_comments", comments);
                neworder.customer_comments = comments;
                order.put("products_data", products_data);
                neworder.products_data = products_data;
                // The total is sent as text, so 12.0 becomes "12.0".
                order.put("products_cost", total + "");
                order.put("storeid", Constants.STOREID);

                Log.d("CM Delivery APi","GIFTS: "+gifts);
                    try {

                        JSONArray offersarray = new JSONArray();
                        // Activated offers of type 1 or 6 are listed with their title, empty
                        // values and type. Other types in that map add nothing in this loop.
                        for (Map.Entry<String, CMOffer> entry : MainActivity.OffersActivated.entrySet()) {
                        String title = entry.getKey(); // Title
                        CMOffer offer = entry.getValue();

                            if (offer != null) {
                                if (offer.offer_type == 1 || offer.offer_type == 6)
                                    offersarray.put(new JSONObject().put("title", title).put("values", "").put("type", offer.offer_type)); // Value = "", Type = 1 or 6
                            }

                        }
                        for (DetailedOrder d : MainActivity.detailedOrders) {

                            if(d.set!=null){
                                JSONArray items = new JSONArray();
                                JSONArray gifts = new JSONArray();
                                int count = 0 ;
                                for(DetailedOrder d2:d.set.detailedOrders){
                                    JSONObject item = MainActivity.createProductData(d2);
                                    if(count<d.set.items.length){
                                        items.put(item);
                                    }else{
                                        gifts.put(item);

                                    }
                                    count++;

                                }
                                // Type 3 sends only items, type 2 only gifts and uses price
                                // instead of set_price, and type 5 sends both. Sets with any other
                                // offer type add no entry.
                                if(d.set.offer.offer_type == 3){
                                    JSONObject items_object = new JSONObject();
                                    items_object.put("items",items);
                                    offersarray.put(new JSONObject().put("modified","").put("offerid",d.set.offer.id).put("set_title",d.set.products).put("set_price",d.price).put("title", d.set.offer.title).put("values", items_object).put("type", d.set.offer.offer_type));

                                }else if(d.set.offer.offer_type == 2){
                                    JSONObject gifts_object = new JSONObject();
                                    gifts_object.put("set_title", d.set.products);
                                    gifts_object.put("modified","");
                                    gifts_object.put("price",d.price);
                                    gifts_object.put("values",gifts);
                                    gifts_object.put("title",d.set.offer.title);
                                    gifts_object.put("type",d.set.offer.offer_type);
                                    gifts_object.put("offerid",d.set.offer.id);
                                    offersarray.put(gifts_object);

                                }else if(d.set.offer.offer_type == 5) {
                                    JSONObject items_object = new JSONObject();
                                    items_object.put("items",items).put("gifts",gifts);
                                    offersarray.put(new JSONObject().put("modified","").put("offerid",d.set.offer.id).put("set_title",d.set.products).put("set_price",d.price).put("title", d.set.offer.title).put("values", items_object).put("type", d.set.offer.offer_type));

                                }

                            }
                        }

                        Log.d("CM Delivery APi",offersarray.toString());
                        // Offers go out as JSON text inside the order object.
                        order.put("offers_data", offersarray.toString());
                        neworder.offers_data = offersarray.toString();


                    } catch (JSONException e) {
                        // If building offers fails, offers_data is put as an empty JSONArray
                        // object rather than text, and neworder keeps no offers.
                        order.put("offers_data", new JSONArray());
                        e.printStackTrace();
                    }



                Log.d("CM Delivery APi", order.toString());
                //Send the message
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(urlConn.getOutputStream()));
                out.write(order.toString());
                out.flush();
                out.close();

                // A local variable; this status is not stored in the outer returnCode.
                int returnCode = urlConn.getResponseCode();

                if(returnCode == HttpURLConnection.HTTP_OK){
                    interruptThread.connection = true ;
                    ((MainActivity) MainActivity.con).getSupportFragmentManager().popBackStack();

                    answer = getAnswer(urlConn);
                    Log.d("CM Delivery APi", "ORDER ANSWER "+answer);
                    // The answer is the new order id as text; 0 or above counts as accepted.
                    final int order_id = Integer.parseInt(answer.trim());
                    CMBaseActivity.dismissDialog("sendOrder");

                    if(order_id>=0){
                        CMSQLOrder sqlorder = new CMSQLOrder(con);
                        // Any locally saved cart (status 0) is removed once the server accepts
                        // either kind of request.
                        CMOrder cmorder = sqlorder.getOrderByInt("status",0);
                        if(cmorder!=null){
                            sqlorder.deleteOrderByID(cmorder.id);
                        }
                        if(order_status==1) { // PARAGELIA


                            // A missing system_live setting or the value "0" marks the system as
                            // not live, which shows the trial message instead of order_send.
                            CMSetting system_live = new CMSQLSetting(MainActivity.con).getSettingByName("system_live");
                            if( system_live!=null && !system_live.value.equals("0")){
                                Constants.SYSTEM_LIVE = true;
                            }else
                                Constants.SYSTEM_LIVE = false;
                            if(Constants.SYSTEM_LIVE) {
                                CMBaseActivity.showToast(con.getResources().getString(R.string.order_send), true);

                            }else{
                                CMBaseActivity.showToast(con.getResources().getString(R.string.app_is_in_a_trial_period));

                            }
                            // The cart is emptied in memory and the badge is hidden on the UI
                            // thread; only full orders do this, so a saved cart stays in place.
                            MainActivity.detailedOrders = new ArrayList<>();

                                ((MainActivity) MainActivity.con).runOnUiThread(new Runnable() {
                                    public void run() {

                                        MainActivity.badge.hide();
                                    }
                                });

                            // The mirror object goes into the local orders table with the status
                            // of this request.
                            new CMSQLOrder(con).addOrder(neworder);

                        }
                    }
                }else {
                    // A non-200 status closes the dialog directly and shows the send-error toast.
                    if (CMBaseActivity.dialogFrag != null)
                        CMBaseActivity.dialogFrag.dismiss();
                    CMBaseActivity.showToast(con.getResources().getString(R.string.order_send_error));

                }
                Log.d("CM Delivery APi", "message:" + urlConn.getResponseMessage());



            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                CMBaseActivity.dismissDialog("sendOrder");
                CMBaseActivity.showToast(con.getResources().getString(R.string.order_send_error));
            } finally{
                if(urlConn!=null)
                    urlConn.disconnect();
            }
            // Reached on every path except the missing-customer return, including caught
            // exceptions.
            MainActivity.offers_data = null ;

            return theString;
        }



        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            Log.d("CM Delivery APi", "OnpostExecute: " + res);
        }
    }
    /**
     * Reads the whole response body line by line and joins the lines without separators, so "12\n"
     * becomes "12" and a multi-line body is concatenated. Returns null when the body cannot be
     * read, for example when an error status makes getInputStream throw.
     */
    public String getAnswer(HttpURLConnection urlConn){
        String response = null;
        try {

        InputStream in = new BufferedInputStream(urlConn.getInputStream());
        StringBuilder sb = new StringBuilder();
        String line;
        BufferedReader  br;
            br = new BufferedReader(new InputStreamReader(in));
        while (  (line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        response =  sb.toString();

        } catch (IOException e) {
            Log.d("CM Delivery APi", "ERROR:"+e.toString());
            Log.d("CM Delivery APi", "ERROR:"+e.getStackTrace());

        }
        return response;

    }

    /**
     * Downloads one endpoint with a GET, stores its rows in SQLite and reports progress of the
     * overall download run. Lists for five types collect parsed rows so they can be written in one
     * batch after the loop; each task instance starts with empty lists.
     */
    private class RequestJSON extends AsyncTask<String, String, String> {
        ArrayList<CMProductAttribute> product_attributes = new ArrayList<>();
        ArrayList<CMAttribute> attributes = new ArrayList<>();
        ArrayList<CMProductIngredient> product_ingredients = new ArrayList<>();
        ArrayList<CMIngredient> ingredients= new ArrayList<>();
        ArrayList<CMProduct> products = new ArrayList<>();

        RequestJSON() {
           
        }

        @Override
        protected String doInBackground(String... uri) {
            URL url;
            String theString = null;

            HttpURLConnection urlConnection;
            try {
                url = new URL(uri[0]);
                Log.d("CM Delivery APi", "host = "+uri[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                try {

                    // A connection that cannot be read yields null, which insertToDB counts as a
                    // finished table without touching the database.
                    theString = getAnswer(urlConnection);

                    // For the token endpoint the raw body is the token, passed on the UI thread to
                    // the fragment in fragment_container. The cast requires that fragment to be
                    // the SendOrder screen.
                    if(type.equals("customer/generatetoken")){
                        final  String token = theString;
                        CMBaseActivity.dismissDialog("gettoken");

                        ((CMBaseActivity)CMBaseActivity.con).runOnUiThread(new Runnable() {
                            public void run() {

                                gr.selratro.crescento.SendOrder frag =(gr.selratro.crescento.SendOrder)((MainActivity) MainActivity.con).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                                frag.sendOrderToBrainTree(token);
                            }
                        });
                    }

                    Log.d("CM Delivery APi", "THESTRING : " + theString);


                } finally {
                    // The finally block runs for every response, including the token request, so
                    // each download passes through insertToDB and raises done.
                    urlConnection.disconnect();
                    insertToDB(theString);
                    if (!type.equals("customer/generatetoken")) {

                        // Progress is published only while MainActivity is not paused and, after
                        // an error, only by the table that completes the count.
                        if (!MainActivity.paused) {
                            if(error==0 || done==Constants.Tables_ToDownload) {
                                publishProgress(theString);
                            }

                        }
                    }
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return theString;
        }

        /**
         * Treats null and the literal "error" as a finished table with no changes. Otherwise the
         * body must be a JSON array, and the local table is emptied only after it parses; a broken
         * response keeps the old rows, while an empty array clears them.
         */
        void insertToDB(String res){
            JSONArray myObject;

            if (res != null && !res.equals("error")) {

                Log.d("POSTEXECUTECALLED", res);
                try {
                    Log.d("CM Delivery APi", res);
                    myObject = new JSONArray(res);

                    // CLEAR THIS DB TABLE
                    if(!type.equals("cart") && !type.equals("settings/version") && !type.equals("customer/generatetoken"))
                        new CMSQLStorage(con).removeDataFromTable(table);

                    // TRY TO INSERT FORM DATA TO SQL DATABASE

                    for (int i = 0 ; i <myObject.length();i++){
                        customJSONObject row = new customJSONObject(myObject.getJSONObject(i));
                        if (type.equals("ingredients")) {
                            ingredients.add(parseIngredient(row));

                        } else if (type.equals("categories")) {
                            CMSQLCategory sql_category = new CMSQLCategory(con);
                            parseCategory(row, sql_category);

                        } else if (type.equals("products")) {
                            products.add(parseProduct(row));

                        } else if (type.equals("working")) {
                            CMSQLWorkingHour sql_workinghour = new CMSQLWorkingHour(con);
                            parseWorkingHour(row, sql_workinghour);

                        } else if (type.equals("stores")) {
                            CMSQLStore sqlstore = new CMSQLStore(con);
                            parseStore(row, sqlstore);
                        } else if (type.equals("product_ingredients")) {
                            product_ingredients.add(parseProductIngredient(row));

                        } else if (type.equals("attributes")) {

                            attributes.add(parseAttribute(row));

                        } else if (type.equals("product_attributes")) {

                            product_attributes.add(parseProductAttribute(row));

                        } else if (type.equals("calendar")){
                            CMSQLCalendar sql_calendar = new CMSQLCalendar(con);
                            parseCalendar(row,sql_calendar);

                        } else if(type.equals("offers")) {
                            CMSQLOffer sql_offer = new CMSQLOffer(con);
                            parseOffer(row,sql_offer);
                        }else if(type.equals("settings")){
                            CMSQLSetting sql_setting = new CMSQLSetting(con);
                            parseSetting(row,sql_setting);

                        }else if(type.equals("product_availability")) {
                            CMSQLProductAvailability sql_product_availability =new CMSQLProductAvailability(con);
                            parseProductAvailability(row,sql_product_availability);
                        }else if(type.equals("favorites")){
                            CMSQLFavorite sql_favorite = new CMSQLFavorite(con);
                            parseFavorite(row,sql_favorite);
                        }else if(type.equals("cart")){
                            CMSQLOrder sql_order = new CMSQLOrder(con);
                            parseCart(row,sql_order);
                        }else if(type.equals("order")){
                            CMSQLOrder sql_order = new CMSQLOrder(con);
                            parseOrder(row,sql_order);
                        }else if(type.equals("settings/version")) {
                            parseSetting(row, new CMSQLSetting(con));
                        }
                    }


                        // Five types are written in one batch after all rows are parsed.
                        if (type.equals("products")) {
                            CMSQLProduct sql_product = new CMSQLProduct(con);
                            sql_product.addAllProduct(products);
                        }
                        if (type.equals("product_attributes")) {
                            CMSQLProductAttribute sql_product_attributes = new CMSQLProductAttribute(con);
                            sql_product_attributes.addAllProductAttribute(product_attributes);
                        }
                        if (type.equals("attributes")) {
                            CMSQLAttribute sql_attribute = new CMSQLAttribute(con);
                            sql_attribute.addAllAtrributes(attributes);
                        }
                        if (type.equals("product_ingredients")) {
                            CMSQLProductIngredient sql_product_ingredient = new CMSQLProductIngredient(con);
                            sql_product_ingredient.addAllProductIngredient(product_ingredients);
                        }
                        if (type.equals("ingredients")) {
                            CMSQLIngredient sql_ingredients = new CMSQLIngredient(con);
                            sql_ingredients.addAllIngredient(ingredients);
                        }
                        // Counted after the whole array and any batch insert have been processed.
                        done++;
 
                } catch (final JSONException e) {
                    // A body that is not an array of rows counts as a finished table too.
                    done++;
                    e.printStackTrace();
                }
            }
            else
                done++;
        }


        /**
         * Runs on the UI thread for each published table. The dialog shows the highest count
         * reached so far. At exactly Constants.Tables_ToDownload the run is finished; above that
         * count the counter is only reset.
         */
        @Override
        protected void onProgressUpdate(String... strings) {

            if(status<done) {
                status = done;
                if (CMBaseActivity.con instanceof MainActivity) {
                    ((MainActivity) CMBaseActivity.con).runOnUiThread(new Runnable() {
                        public void run() {

                            CMBaseActivity.setDialogProgress("download",status);


                        }
                    });

                }

            }
            Log.d("CM Delivery APi","Done:"+status+ " "+done);

            if(done>Constants.Tables_ToDownload){
                    done = 0;

            }else if (done == Constants.Tables_ToDownload) {

                // The cart is refreshed for the current store before done is reset.
                MainActivity.updateCart(false, Constants.STOREID);
                done = 0;

                if (!MainActivity.paused) {
                    if(error==1) {
                        if (CMBaseActivity.con instanceof Loader) {
                                ((Loader) CMBaseActivity.con).runOnUiThread(new Runnable() {
                                    public void run() {
                                        CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.there_is_connection_error), true);
                                    }
                                });
                        }else{
                            ((MainActivity) CMBaseActivity.con).runOnUiThread(new Runnable() {
                                public void run() {
                                    CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.there_is_connection_error), true);
                                }
                            });
                        }
                        error = 0;
                    }
                    try {
                        // Pauses two seconds before the completion messages and screen changes.
                        Thread.sleep(2000);


                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // SHOW IF OPENED OR NOT
                    if( task.equals("calendar")) {
                        MainActivity.isOpened((TextView)((MainActivity)MainActivity.con).findViewById(R.id.open));
                        if(MainActivity.opened_type==-1){
                            ((MainActivity)MainActivity.con).runOnUiThread(new Runnable() {
                                public void run() {
                                    CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.store_hasOpened),true);
                                }
                            });
                        }else{
                            ((MainActivity)MainActivity.con).runOnUiThread(new Runnable() {
                                public void run() {
                                    CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.store_hasClosed));
                                }
                            });
                        }

                        task = "";
                    }else if(task.equals("offer")){
                    }

                    SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                    // Flags in the DELIVERYAPI preferences that a full download run has finished.
                    pref.edit().putBoolean("updated", true).apply();
                    done = 0 ;
                    if (CMBaseActivity.con instanceof MainActivity && CMBaseActivity.dialogFrag != null) {
                            CMBaseActivity.dismissDialog("download");
                    }
                    // The final screen depends on the type of this last task. Orders open
                    // ListOrders, a cart opens Cart or reports that it is empty, the loader starts
                    // MainActivity and finishes itself, and otherwise the current fragment is
                    // detached and reattached so it redraws from the new data.
                    if(type.equals("order") && CMBaseActivity.con instanceof MainActivity){
                        ((MainActivity)MainActivity.con).replaceFragment(ListOrders.newInstance());
                    }else if(type.equals("cart") && CMBaseActivity.con instanceof MainActivity) {
                        if(MainActivity.detailedOrders.size()>0) {
                            ((MainActivity)MainActivity.con).replaceFragment(Cart.newInstance());
                        }else{
                            ((MainActivity)MainActivity.con).runOnUiThread(new Runnable() {
                                public void run() {
                                  CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.cart_empty),true);
                                }
                            });
                        }

                    } else if (CMBaseActivity.con instanceof Loader) {
                            // Load the main activity UI
                            Intent mainIntent = new Intent(Loader.con, MainActivity.class);
                            // Открываем MainActivity
                            Loader.con.startActivity(mainIntent);
                            // Close the Loader
                            ((Loader) Loader.con).finish();
                        } else{

                            MainActivity.isOpened((TextView)((MainActivity)MainActivity.con).findViewById(R.id.open));

                        ((CMBaseActivity) CMBaseActivity.con).runOnUiThread(new Runnable() {
                            public void run() {
                                FragmentTransaction ft = ((CMBaseActivity) CMBaseActivity.con).getSupportFragmentManager().beginTransaction();
                                Fragment frg = ((MainActivity) MainActivity.con).getSupportFragmentManager()
                                        .findFragmentById(R.id.fragment_container);
                                // Detach followed by attach in one transaction rebuilds the
                                // fragment's view from the refreshed tables.
                                ft.detach(frg);
                                ft.attach(frg);
                                ft.commit();
                            }
                        });
                    }


                }
            }
        }

        // ADD TABLE order
        private void parseCart(customJSONObject row, CMSQLOrder sqlorder) {

            // Builds a status-0 order from the server cart with empty customer data and comments.
            // It is converted to a list item and loaded into the in-memory cart after the current
            // lines are cleared.
            String customer_data = "";
            String customer_comments ="";
            String products_data = row.getString("products_data");
            double products_cost = row.getDouble("products_cost");
            String offers_data = row.getString("offers_data");
            int storeid = row.getInt("storeid");

            CMOrder order = new CMOrder(customer_data,customer_comments,products_data,products_cost,1,1);
            order.status = 0 ;
            order.offers_data = offers_data;
            order.storeid = storeid;
            if(order!=null) {
                ListOrderItem orderitem = new ListOrderItem();
                orderitem.parseCMOrder(order);
                MainActivity.detailedOrders.clear();
                ListOrders.addAllItemToCart(con,orderitem,false);
                Log.d("CM Delivery APi","ORDER STATUS "+order.status);
            }
        }

        /**
         * Stores one past order as received, with the server's order_status, customer data and
         * offers; a missing products_cost becomes 0.0.
         */
        private void parseOrder(customJSONObject row, CMSQLOrder sqlorder) {



            String customer_data = row.getString("customer_data");
            String customer_comments =row.getString("customer_comments");
            String products_data =row.getString("products_data");
            double products_cost = row.getDouble("products_cost");
            String offers_data = row.getString("offers_data");
            int storeid = row.getInt("storeid");

            CMOrder order = new CMOrder(customer_data,customer_comments,products_data,products_cost,1,1);
            order.status = row.getInt("order_status");
            order.offers_data = offers_data;
            order.storeid = storeid;
            sqlorder.addOrder(order);

        }

        /**
         * Copies one stock row per store and product into the local availability table; missing
         * numbers become 0.
         */
        private void parseProductAvailability(customJSONObject row,CMSQLProductAvailability sql_product_availability){
            int id = row.getInt("id");
            int storeid = row.getInt("storeid");
            int productid = row.getInt("productid");
            int quanity = row.getInt("quantity");
            int auto_update = row.getInt("auto_update");
            CMProductAvailability cmProductAvailability = new CMProductAvailability(id,storeid,productid,quanity,auto_update);
            sql_product_availability.addProductAvailability(cmProductAvailability);

        }


        /**
         * Stores every setting row, then copies three app_settings entries into the DELIVERYAPI
         * preferences and the MainActivity statics. menu chooses the catalog fragment, while
         * listProducts and basketType are parsed as integers.
         */
        private void parseSetting(customJSONObject row,CMSQLSetting sql_setting){
            final int id =row.getInt("id");
            String group = row.getString("group");
            String name = row.getString("name");
            String scope = row.getString("scope");
            String scope_param = row.getString("scope_param");
            String value = row.getString("value");

            CMSetting cm_setting = new CMSetting(id,group,name,scope,scope_param,value);
            cm_setting.printSetting();
            sql_setting.addSetting(cm_setting);

            if(group.equals("app_settings") && name.equals("menu")){

                Log.d("CM Delivery APi",value);
                SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                pref.edit().putString("menu",value).apply();
                // ListCategories and TableCategories pick their own fragments; any other value,
                // including an empty one, falls back to HorizontalListCategories.
                if(value.equals("ListCategories")){ // DISEYNI 1
                    MainActivity.catalog_frag = ListCategories.newInstance();
                }else if(value.equals("TableCategories")) { // DISEYNI 2
                    MainActivity.catalog_frag = TableCategories.newInstance();
                }else{
                    MainActivity.catalog_frag = HorizontalListCategories.newInstance();// DISEYNI 3
                }
                MainActivity.menuController = value;

            }else if(group.equals("app_settings") && name.equals("listProducts")){

                int val = Integer.parseInt(value);
                SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                pref.edit().putInt("listProducts",val).apply();
                MainActivity.productsList = val;

            }else if(group.equals("app_settings") && name.equals("basketType")){

                int val = Integer.parseInt(value);
                SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                pref.edit().putInt("basketType",val).apply();
                MainActivity.basketType = val;

            }

        }
        /**
         * The offer's own fields come from offer_data, while days, values and stores come from the
         * outer row; days and values are stored as JSON text. A row without offer_data is skipped,
         * and a missing inner key drops only that offer after logging.
         */
        private void parseOffer(customJSONObject row, CMSQLOffer sql_offer) {
            JSONObject offer_data = row.getJSONObject("offer_data");

            if(offer_data!=null) {

                try {

                    int id = offer_data.getInt("id");
                    String title = offer_data.getString("title");
                    String short_description = offer_data.getString("short_description");
                    // No long description is read, so it is stored empty.
                    String long_description = "";
                    String photo = offer_data.getString("photo");
                    int offer_type = offer_data.getInt("offer_type");
                    int published = offer_data.getInt("published");
                    int required = offer_data.getInt("required");
                    String offer_days = row.getJSONArray("offer_days").toString();
                    String values = row.getJSONArray("offer_values").toString();
                    String stores = row.getString("stores");
                    int viewinactive = offer_data.getInt("viewinactive");
                    if (stores == null) {
                        stores = "";
                    }

                    CMOffer offer = new CMOffer(id, title, short_description, long_description, offer_type, published, photo, offer_days, values, required, stores, viewinactive);
                    sql_offer.addOffer(offer);
                    Log.d("OFFER", offer.printOffer());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Only id, title, photo, short_description, ordering and published reach the CMIngredient,
         * and the constructor takes photo before short_description.
         */
        private CMIngredient parseIngredient(customJSONObject row) {
            int id = row.getInt("id");
            String title = row.getString("title");
            String short_description = row.getString("short_description");
            String photo = row.getString("photo");
            int ordering = row.getInt("ordering");
            int published = row.getInt("published");
            String created = row.getString("created");
            int created_by = row.getInt("created_by");
            String modified = row.getString("modified");
            int modified_by = row.getInt("modified_by");
            return new CMIngredient(id, title, photo, short_description, ordering, published);

        }
        /**
         * Holds the quantities and extra costs for one ingredient of a product; missing numbers
         * default to 0.
         */
        private  CMProductIngredient parseProductIngredient(customJSONObject row) {
            CMProductIngredient product_ingredient = new CMProductIngredient();
            product_ingredient.id = row.getInt("id");
            product_ingredient.productid = row.getInt("productid");
            product_ingredient.ingredientid = row.getInt("ingredientid");
            product_ingredient.default_quantity = row.getInt("default_quantity");
            product_ingredient.min_quantity = row.getInt("min_quantity");
            product_ingredient.max_quantity = row.getInt("max_quantity");
            product_ingredient.removal_cost = row.getDouble("removal_cost");
            product_ingredient.addition_cost = row.getDouble("addition_cost");
            product_ingredient.ordering = row.getInt("ordering");

            return product_ingredient;

        }
        /**
         * The JSON key default fills default_value.
         */
        private CMAttribute parseAttribute(customJSONObject row) {

            CMAttribute attribute = new CMAttribute();
            attribute.id = row.getInt("id");
            attribute.title = row.getString("title");
            attribute.attribute_type = row.getInt("attribute_type");
            attribute.label = row.getString("label");
            attribute.attribute_values = row.getString("attribute_values");
            attribute.default_value = row.getString("default");
            attribute.ordering = row.getInt("ordering");
            return attribute;

        }
        /**
         * Links one attribute to one product with its allowed values, default, required flag and
         * ordering.
         */
        private  CMProductAttribute parseProductAttribute(customJSONObject row) {
            CMProductAttribute product_attribute = new CMProductAttribute();
            product_attribute.id = row.getInt("id");
            product_attribute.product = row.getInt("product");
            product_attribute.attribute = row.getInt("attribute");
            product_attribute.attribute_values = row.getString("attribute_values");
            product_attribute.default_value = row.getString("default_value");
            product_attribute.required = row.getInt("required");
            product_attribute.ordering = row.getInt("ordering");
            return product_attribute;
        }



        /**
         * Turns caldate from yyyy-MM-dd into dd/MM and start_from from HH:mm:ss into the dd/MM
         * HH:mm pattern. A parse failure leaves that field and the one after it unset, while id
         * and status are still stored.
         */
        private void parseCalendar(customJSONObject row, CMSQLCalendar sql_calendar) {

            CMCalendar cmcalendar = new CMCalendar();

            try {
                SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM",Locale.getDefault());
                cmcalendar.caldate =  myFormat.format(fromUser.parse(row.getString("caldate")));

                fromUser = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
                myFormat = new SimpleDateFormat("dd/MM HH:mm",Locale.getDefault());
                cmcalendar.starting =  myFormat.format(fromUser.parse(row.getString("start_from")));

            } catch (ParseException e) {

                e.printStackTrace();
            }

            // Read after the try block, so they are stored even when the dates fail to parse.
            cmcalendar.id = row.getInt("id");
            cmcalendar.status = row.getInt("status");
            sql_calendar.addCalendar(cmcalendar);
        }

        /**
         * Title, short_description and listProducts are trimmed here again after the wrapper's
         * trim.
         */
        private void parseCategory(customJSONObject row, CMSQLCategory sqlcategory) {
            int id = row.getInt("id");
            String title = row.getString("title").trim();
            String short_description = row.getString("short_description").trim();
            String listProducts = row.getString("listProducts").trim();
            int ordering = row.getInt("ordering");
            int published = row.getInt("published");
            String photo = row.getString("photo");

            CMCategory category = new CMCategory(id, title, short_description, listProducts, ordering, published, photo);
            category.printCategory();
            sqlcategory.addCategory(category);
        }


        /**
         * The plural key categories fills the product's category text; price defaults to 0.0 when
         * missing.
         */
        private  CMProduct parseProduct(customJSONObject row) {
            int id = row.getInt("id");
            String category = row.getString("categories");
            String title = row.getString("title").trim();
            String short_description = row.getString("short_description").trim();
            String tag = row.getString("tag").trim();
            double price = row.getDouble("price");

            int allow_notes = row.getInt("allow_notes");
            int ordering = row.getInt("ordering");
            int published = row.getInt("published");
            String photo = row.getString("photo");
            int offer_item = row.getInt("offer_item");
            return new CMProduct(id, category, title, price, short_description, tag, allow_notes, ordering, published, photo,offer_item);

        }

        /**
         * Drops the seconds, so "14:30:00" becomes "14:30". A value that does not parse is
         * returned unchanged.
         */
        private String reformatTime(String hour){
            SimpleDateFormat fromUser = new SimpleDateFormat("HH:mm:ss",Locale.getDefault());
            SimpleDateFormat myFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());
            try {

                hour = myFormat.format(fromUser.parse(hour));

            } catch (ParseException e) {

                e.printStackTrace();
            }
            return hour;
        }
        /**
         * from_time and to_time are shortened to HH:mm before storing.
         */
        private void parseWorkingHour(customJSONObject row, CMSQLWorkingHour sqlworkinghour) {

            int id = row.getInt("id");
            int storeid = row.getInt("storeid");
            int type = row.getInt("type");
            int day = row.getInt("day");
            String from_hour = reformatTime(row.getString("from_time"));
            String to_hour = reformatTime(row.getString("to_time"));
            int ordering = row.getInt("ordering");
            int published = row.getInt("published");


            CMWorkingHour workinghour = new CMWorkingHour(id, storeid, type, day, from_hour, to_hour, ordering, published);
            workinghour.printWorkingHours();
            sqlworkinghour.addWorkingHour(workinghour);


        }
        /**
         * The first store row seen while Constants.STOREID is 0 becomes the current store. The
         * longitude comes from the key longi.
         */
        private  void parseStore(customJSONObject row,CMSQLStore sqlstore) {
            int id = row.getInt("id");
            String name = row.getString("name");
            String address = row.getString("address");
            String city = row.getString("city");
            String zipcode = row.getString("zipcode");
            String phone1_tag = row.getString("phone1_tag");
            String phone1 = row.getString("phone1");
            String phone2_tag = row.getString("phone2_tag");
            String phone2 = row.getString("phone2");
            String phone3_tag = row.getString("phone3_tag");
            String phone3 = row.getString("phone3");
            String email = row.getString("email");
            int ordering = row.getInt("ordering");
            int published = row.getInt("published");


            // Later rows leave the store id alone once it is non-zero.
            if (Constants.STOREID == 0)
                Constants.STOREID = id;
            Log.d("CM Delivery APi", "ID: " + id + " name " + name);
            String lat = row.getString("lat");
            String longt = row.getString("longi");
            String map_areas = row.getString("map_areas");


            CMStore store = new  CMStore(id, name, address, city, zipcode, email, phone1_tag, phone1, phone2_tag, phone2, phone3_tag, phone3, ordering, published, lat, longt, map_areas);
            sqlstore.addStore(store);

        }

        /**
         * Only the favorite id and the product id are kept.
         */
        private  void parseFavorite(customJSONObject row,CMSQLFavorite sqlfavorite) {
            int id = row.getInt("id");
            int productid = row.getInt("product");
            CMFavorite favorite = new CMFavorite(id, productid);

            sqlfavorite.addFavorite(favorite);


        }
    }

    /**
     * Wraps a JSONObject so every lookup returns a default instead of throwing: "" for text, 0 for
     * int, 0.0 for double and null for objects and arrays. Callers therefore cannot tell a missing
     * key from a real zero or empty value.
     */
    public class customJSONObject{
        JSONObject row;
        public customJSONObject(JSONObject row){
            this.row = row;

        }
        public String getString(String key){
            String res = "";
            try {
             // Values are trimmed, and org.json turns numbers into text, so 12 reads as "12".
             res = row.getString(key).trim();
            } catch (JSONException e) {

                e.printStackTrace();
            }
            return res;

        }

        public int getInt(String key){
            int res = 0;
            try {
                // org.json accepts numeric strings, so "12" reads as 12. Failures here are silent,
                // unlike in the other getters.
                res = row.getInt(key);
            } catch (JSONException e) {
            }
            return res;

        }
        public Double getDouble(String key){
            Double res = (double) 0;
            try {
                res = row.getDouble(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return res;

        }

        /**
         * Returns null when the key is missing, which parseOffer checks before reading the offer.
         */
        public JSONObject getJSONObject(String key){
            JSONObject res = null;
            try {
                res = row.getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return res;

        }
        public JSONArray getJSONArray(String key){
            JSONArray res = null;
            try {
                res = row.getJSONArray(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return res;

        }
    }

}
