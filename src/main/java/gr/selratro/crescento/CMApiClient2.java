/*
 * Talks to the delivery REST API through Retrofit and mirrors the results into the local SQLite
 * helpers, the static fields of Constants and MainActivity, shared preferences and the screen. A
 * static initializer builds one Retrofit instance and three service proxies, and the public
 * methods enqueue asynchronous calls whose callbacks do the actual work. downloaData starts eleven
 * catalog downloads whose callbacks each report to checkIfComplete. That method counts them in the
 * static done field and, at eleven, refreshes the cart and either opens MainActivity from Loader
 * or rebuilds the visible fragment. Orders flow from createOrderBody, which builds a JSON body and
 * a CMOrder from the first local customer and the cart, to sendOrder and then saveOrderLocal.
 * Customer registration, login and updates write the server's answers back to local tables and
 * keep Constants.customerid, which the loyalty calls send as the customer id.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import gr.selratro.crescento.CMLists.HorizontalListCategories;
import gr.selratro.crescento.CMLists.ListCategories;
import gr.selratro.crescento.CMSQLite.CMAddress;
import gr.selratro.crescento.CMSQLite.CMAttribute;
import gr.selratro.crescento.CMSQLite.CMCategory;
import gr.selratro.crescento.CMSQLite.CMCustomer;
import gr.selratro.crescento.CMSQLite.CMDevice;
import gr.selratro.crescento.CMSQLite.CMIngredient;
import gr.selratro.crescento.CMSQLite.CMLoyaltygift;
import gr.selratro.crescento.CMSQLite.CMLoyaltyinfo;
import gr.selratro.crescento.CMSQLite.CMLoyaltytransaction;
import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.CMSQLite.CMOrder;
import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMProductAttribute;
import gr.selratro.crescento.CMSQLite.CMProductAvailability;
import gr.selratro.crescento.CMSQLite.CMProductIngredient;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAttribute;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCategory;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCustomer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLIngredient;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLLoyaltygifts;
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
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLoyaltytransaction;
import gr.selratro.crescento.CMSQLite.CMSetting;
import gr.selratro.crescento.CMTables.TableCategories;
import gr.selratro.crescento.CMSQLite.CMStore;
import gr.selratro.crescento.CMSQLite.CMWorkingHour;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class CMApiClient2 {

    /**
     * Count of download callbacks finished since the last reset. Each of the eleven callbacks
     * started by downloaData calls checkIfComplete once, which adds one here and sets the count
     * back to 0 when it reaches 11. Because it is a single static count, two overlapping runs of
     * downloaData add into the same total.
     */
    public static int done = 0;
    public static int status = -1;
    /**
     * Lenient Gson shared by the Retrofit converter, so response bodies that strict JSON parsing
     * would reject can still be read into the model classes.
     */
    static Gson gson;

    /**
     * Single Retrofit instance built in the static block; the three proxies below come from it and
     * share its base URL and Gson converter.
     */
    static Retrofit retrofit;
    static DownloadData  downloadData;
    static PutData putData;
    /**
     * Proxy for the LoyaltySystem interface, used by the three loyalty fetches below.
     */
    static LoyaltySystem royaltySystem;
    /**
     * Copied from Constants once, when the class loads. Every call passes it as the {version} path
     * segment, so a later change to Constants.apiversion does not reach these requests.
     */
    static String version = Constants.apiversion;
    /**
     * Also copied once at class load, and sent as the api_key query parameter on every endpoint of
     * the three interfaces.
     */
    static String apikey = Constants.api;
    static {
        gson = new GsonBuilder()
                .setLenient()
                .create();

        // Each endpoint path in the interfaces starts with a slash, and Retrofit resolves such a
        // path against the host of Constants.url, replacing any path part the base URL has. The
        // converter turns JSON bodies into and out of the model types.
        retrofit = new Retrofit.Builder()
                .baseUrl(Constants.url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Retrofit generates implementations of the annotated interfaces here; each interface
        // method returns a Call that the static methods below enqueue.
        downloadData = retrofit.create(DownloadData.class);
        putData = retrofit.create(PutData.class);
        royaltySystem = retrofit.create(LoyaltySystem.class);
    }

    /**
     * Fetches the loyalty history of Constants.customerid and replaces the local loyalty
     * transaction table with the result. The id goes in the {id} path segment, and the device
     * language and device id go in the query. loginCustomer and saveOrderLocal call it when the
     * "active" setting is "1".
     */
    public static void getLoyaltyTransactions(final Context con){
        String lang_code = CMDeviceInfo.getLocaleLanguage();
        String deviceid = CMDeviceInfo.getDeviceID(con);
        Call<List<CMLoyaltytransaction>> loyaltyinfo = royaltySystem.loyaltyhistory(version,""+Constants.customerid,apikey,lang_code, deviceid);
        // enqueue runs the request off the calling thread; on Android, Retrofit delivers
        // onResponse and onFailure on the main thread.
        loyaltyinfo.enqueue(new Callback<List<CMLoyaltytransaction>>() {
            @Override
            public void onResponse(Call<List<CMLoyaltytransaction>> call, Response<List<CMLoyaltytransaction>> response) {

                CMSQLoyaltytransaction cmsqLoyaltytransaction = new CMSQLoyaltytransaction(con);
                // Only an HTTP 200 with a body replaces the table, and any other status keeps the
                // old rows. Because the table is cleared first, a 200 carrying an empty list
                // leaves it empty.
                if (response.code()==HttpURLConnection.HTTP_OK){
                    if (response.body()!=null) {
                        cmsqLoyaltytransaction.removeDataFromTable();
                        cmsqLoyaltytransaction.addAllLoyaltytransactions(response.body());
                    }
                }

            }

            // A network or parsing failure leaves the stored history as it was.
            @Override
            public void onFailure(Call<List<CMLoyaltytransaction>> call, Throwable t) {

            }
        });
    }

    /**
     * Fetches loyalty status for Constants.customerid and keeps only the first element of the
     * returned list in the global Constants.loyaltyInfo. Any outcome other than a non-empty body
     * sets that global to null, including an error status, an empty list or a failed request.
     */
    public static void getLoyaltyInfo(final Context con){
        String lang_code = CMDeviceInfo.getLocaleLanguage();
        String deviceid = CMDeviceInfo.getDeviceID(con);
        Log.d("CM Delivery APi","get Loyalty info");
        Call<ArrayList<CMLoyaltyinfo>> loyaltyinfo = royaltySystem.loyaltyinfo(version,""+Constants.customerid,apikey,lang_code, deviceid);
        loyaltyinfo.enqueue(new Callback<ArrayList<CMLoyaltyinfo>>() {
            @Override
            public void onResponse(Call<ArrayList<CMLoyaltyinfo>> call, Response<ArrayList<CMLoyaltyinfo>> response) {
                // Retrofit leaves body() null for non-2xx statuses, so such a response falls into
                // the null branch below.
                ArrayList<CMLoyaltyinfo> loyaltyinfos = response.body();
                if (loyaltyinfos!=null) {
                    if (loyaltyinfos.size() > 0) {
                        // With a list of, say, two entries, only the first is kept and the second
                        // is dropped.
                        Constants.loyaltyInfo = loyaltyinfos.get(0);
                    } else {
                        Constants.loyaltyInfo = null;
                    }
                }
                else {
                    Constants.loyaltyInfo=null;
                }
                if (Constants.loyaltyInfo!=null) {
                    Log.d("CM Delivery APi",Constants.loyaltyInfo.points+" since "+ Constants.loyaltyInfo.since);
                }

            }

            @Override
            public void onFailure(Call<ArrayList<CMLoyaltyinfo>> call, Throwable t) {

                // Clearing here means a failed request also discards a value left from an earlier
                // call.
                Log.d("CM Delivery APi","Error message: "+t.getMessage());
                Constants.loyaltyInfo=null;
            }
        });
    }

    /**
     * Fetches the gift catalogue and replaces the local gifts table. Unlike the other two loyalty
     * calls, the request carries no customer id, so the result does not depend on
     * Constants.customerid.
     */
    public static void getLoyaltyGifts(final Context con){
        String lang_code = CMDeviceInfo.getLocaleLanguage();
        String deviceid = CMDeviceInfo.getDeviceID(con);
        Call<List<CMLoyaltygift>> loyaltyinfo = royaltySystem.loyaltygifts(version,apikey,lang_code, deviceid);
        loyaltyinfo.enqueue(new Callback<List<CMLoyaltygift>>() {
            @Override
            public void onResponse(Call<List<CMLoyaltygift>> call, Response<List<CMLoyaltygift>> response) {

                CMSQLLoyaltygifts loyaltygifts = new CMSQLLoyaltygifts(con);
                // The table is cleared before the new gifts are written, and kept when the call
                // brings no gifts (an error status).
                if (response.body() != null) {
                    loyaltygifts.removeDataFromTable("loyaltygifts");
                    loyaltygifts.addAllLoyaltygifts(response.body());
                }

            }

            // Failures leave the stored gifts unchanged.
            @Override
            public void onFailure(Call<List<CMLoyaltygift>> call, Throwable t) {

            }
        });
    }

    /**
     * Success path of RegisterCustomerAddress. It stores the address under the id the server
     * assigned, reports which local store serves it, and leaves the address screen. The address is
     * saved even when no store matches; in that case the not-served toast is shown instead.
     */
    private static void registerCustomerAddressLocal(CMAddress address, AddressAnswer answer) {

        // The server id is copied onto the address before it is inserted, so the local row carries
        // the id that UpdateCustomerAddress later puts in the {addressid} path.
        address.id =answer.id;
        int storeid = answer.storeid;
        CMSQLAddress sqlAddress = new CMSQLAddress(MainActivity.con);
        sqlAddress.addAddress(address);
        // The store is looked up in the stores table that downloaData fills, using the storeid
        // from the answer rather than the one sent in the request; a missing row yields null.
        CMStore store = new CMSQLStore(MainActivity.con).getStoreByID(storeid);
        if (store!=null) {
            // String.format fills the store name into the translated serving_from_the_store
            // pattern.
            String mesg = String.format(MainActivity.con.getResources().getString(R.string.serving_from_the_store), store.name);
            CMBaseActivity.showToast(mesg, true);
        }
        else {
            CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.address_dont_served), false);
        }
        ((MainActivity)MainActivity.con).getSupportFragmentManager().popBackStack();
    }

    /**
     * Success path of RegisterCustomer. The server's answer, as text, is parsed into the new
     * customer id, and a value of 0 or below means the server refused the customer, so nothing is
     * stored. A positive id is saved with the customer, persisted in preferences and set as
     * Constants.customerid.
     */
    private static void registerCustomerLocal(CMCustomer customer, String answer) {

        try {
            // trim allows surrounding whitespace; for example, "57" gives id 57. A null response
            // body arrives here as the text "null", which fails to parse and ends the method after
            // logging, with no toast.
            customer.id = Integer.parseInt(answer.trim());
        }
        catch (Exception e){
            Log.d("CM Delivery APi","ANSWER: "+answer);
            return;
        }
        // Example: an answer of "0" or "-1" shows customer_exist and leaves local data unchanged.
        if (customer.id <=0){
            CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.customer_exist),false);
        }
        else{
            new CMSQLCustomer(CMBaseActivity.con).addCustomer(customer);
            // The "customerid" preference keeps the id across restarts; Constants.customerid is
            // the in-memory copy that the loyalty and order calls send.
            Constants.pref.edit().putInt("customerid",customer.id).apply();
            Constants.customerid = customer.id;

            CMSQLAddress cmsqlAddress = new CMSQLAddress(CMBaseActivity.con);
            ArrayList<CMAddress> addresses = cmsqlAddress.getAddresses("","",0,0);
            for (CMAddress address : addresses){
                // Addresses with customer_id 0 or below were never registered with the server and
                // are only removed here. loginCustomer, by contrast, re-registers such addresses
                // under the logged-in id.
                if (address.customer_id<=0){
                    cmsqlAddress.deleteAddressByID(address.id);
                }
            }
            CMBaseActivity.showToast(CMBaseActivity.con.getString(R.string.profil_saved),false);
        }
    }

    /**
     * Builds the order twice in step: a JSONObject posted to the server, and a CMOrder saved
     * locally once the server answers. The first local customer supplies the customer data; if
     * there is none, only the profil_required toast is shown and nothing is sent. Product lines
     * come from MainActivity.createOrderProductData(gifts_data), set offers from
     * MainActivity.detailedOrders, and coupons from MainActivity.OffersActivated. Numbers go out
     * as strings; for example, a total of 12.5 becomes "12.5".
     */
    public static void createOrderBody(CMAddress navaddress, ArrayList<DetailedOrder> detailedOrders, double total, String comments, int shipping_method, int payment_method, String gifts_data, String storeAddress, String order_nonce, double points_used, String paymentmethod, String transactionId, double amount) {
        final CMOrder neworder = new CMOrder();
        JSONObject order = new JSONObject();
        JSONObject customer_data = new JSONObject();

        // Only the first customer row is used; any further rows are ignored.
        ArrayList<CMCustomer> customers = new CMSQLCustomer(MainActivity.con).getCustomers("", "", 0, 0);
        if (customers.size() > 0) {
            CMCustomer customer = customers.get(0);
            try {
                JSONObject customer_info = new JSONObject();
                customer_info.put("first", customer.first);
                customer_info.put("last", customer.last);
                customer_info.put("email", customer.email);
                customer_info.put("phone", customer.phone);
                customer_info.put("customer_type", customer.customer_type);
                customer_info.put("invoice_company", customer.invoice_company);
                customer_info.put("invoice_activity", customer.invoice_activity);
                customer_info.put("vatregno", customer. vatregno);
                customer_info.put("invoice_doy", customer.invoice_doy);
                customer_info.put("invoice_address", customer. invoice_address);
                customer_info.put("invoice_zipcode" , customer.invoice_zipcode);
                customer_info.put("invoice_area", customer.invoice_area);
                customer_info.put("invoice_phone" , customer.invoice_phone);
                customer_info.put("invoice_notes" , customer.invoice_notes);
                customer_info.put("deviceid", CMDeviceInfo.getDeviceID(MainActivity.con));


                JSONObject addess_data = new JSONObject();
                // Shipping method 1 sends the full delivery address from navaddress, which must
                // then be non-null. Any other method sends storeAddress with the customer's phone
                // and email and never reads navaddress.
                if (shipping_method == 1) {

                    addess_data.put("title", navaddress.title);
                    addess_data.put("street", navaddress.street);
                    addess_data.put("zipcode", navaddress.zipcode);
                    addess_data.put("number", navaddress.number);
                    addess_data.put("area", navaddress.area);
                    addess_data.put("floor", navaddress.floor);
                    addess_data.put("phone", navaddress.phone);
                    addess_data.put("notes", navaddress.notes);
                }
                else{
                    addess_data.put("store",storeAddress);
                    addess_data.put("phone",customer.phone);
                    addess_data.put("email",customer.email);

                }
                customer_data.put("customer", customer_info);
                customer_data.put("address", addess_data);
                // customer_data is serialized to a string before being put, so the server receives
                // a JSON string nested inside the order JSON rather than an object. The same
                // string is kept on the local order.
                neworder.customer_data = customer_data.toString();
                order.put("customer_data", customer_data.toString());
                // A null nonce leaves the order_nonce key out entirely.
                if (order_nonce !=null){
                    order.put("order_nonce",order_nonce);
                }

                // Concatenation with an empty string turns the values into strings: shipping
                // method 1 gives "1", and points_used 10.0 gives "10.0".
                order.put("shipping_method_id", shipping_method+"");
                neworder.shipping_method_id = shipping_method;

                order.put("payment_method_id", payment_method+"");
                order.put("points_used", points_used+"");
                neworder.payment_method_id = payment_method;

                // The local copy is saved with status 1; saveOrderLocal separately removes a
                // stored order with status 0 before adding this one.
                neworder.status = 1;
                order.put("customer_id", ""+Constants.customerid);
                neworder.products_cost = total;
                MainActivity.offers_data = new JSONArray();
                String products_data = MainActivity.createOrderProductData(gifts_data);
                order.put("customer_comments", comments);
                neworder.customer_comments = comments;
                order.put("products_data", products_data);
                neworder.products_data = products_data;
                order.put("products_cost", total+"");
                order.put("storeid", Constants.STOREID);
                JSONArray offersarray = new JSONArray();

                JSONObject coupon;
                // Only activated offers of type 1 or 6 are sent from this map. Each becomes an
                // entry titled by its map key with empty values, for example
                // {"title":key,"values":"","type":6}; null values and other types are skipped
                // here.
                for (Map.Entry<String, CMOffer> entry : MainActivity.OffersActivated.entrySet()) {
                    String key = entry.getKey();
                    CMOffer value = entry.getValue();
                    if (value!=null) {
                        if (value.offer_type == 1 || value.offer_type == 6) {
                            coupon = new JSONObject().put("title", key).put("values", "").put("type", value.offer_type);
                            offersarray.put(coupon);
                        }
                    }

                }
                // Set lines produce the remaining offer entries. Within a set, the first
                // set.items.length detailed orders are its items and any after them are gifts.
                // With two item slots and three detailed orders, the first two go to items and the
                // third to gifts.
                for (DetailedOrder detailedOrder : MainActivity.detailedOrders) {
                    if (detailedOrder.set!=null) {
                        JSONArray items = new JSONArray();
                        JSONArray gifts = new JSONArray();
                        int count = 0;
                        for (DetailedOrder setDetailedOrder : detailedOrder.set.detailedOrders) {
                            JSONObject item = MainActivity.createProductData(setDetailedOrder);
                            if (count < detailedOrder.set.items.length) {
                                items.put(item);
                            } else {
                                gifts.put(item);
                            }
                            count++;
                        }
                        // Type 3 sends only the items, wrapped as {"items":[...]}, with the price
                        // under set_price.
                        if (detailedOrder.set.offer.offer_type==3) {

                            JSONObject items_object = new JSONObject();
                            items_object.put("items",items);
                            offersarray.put(new JSONObject().put("modified","")
                                    .put("offerid",detailedOrder.set.offer.id)
                                    .put("set_title",detailedOrder.set.products)
                                    .put("set_price",detailedOrder.price)
                                    .put("title",detailedOrder.set.offer.title)
                                    .put("values",items_object)
                                    .put("type",detailedOrder.set.offer.offer_type));
                        }
                        else if (detailedOrder.set.offer.offer_type==2) {
                            // Type 2 sends the gifts array itself as values, without wrapping, and
                            // its price key is price rather than set_price.
                            JSONObject gifts_object = new JSONObject();
                            gifts_object.put("set_title",detailedOrder.set.products);
                            gifts_object.put("modified","");
                            gifts_object.put("price",detailedOrder.price);
                            gifts_object.put("values",gifts);
                            gifts_object.put("title",detailedOrder.set.offer.title);
                            gifts_object.put("type",detailedOrder.set.offer.offer_type);
                            gifts_object.put("offerid",detailedOrder.set.offer.id);
                            offersarray.put(gifts_object);
                        }
                        else if (detailedOrder.set.offer.offer_type==5) {
                            // Type 5 sends both lists, as {"items":[...],"gifts":[...]}, with the
                            // price under set_price.
                            offersarray.put(new JSONObject().put("modified","")
                                    .put("offerid",detailedOrder.set.offer.id)
                                    .put("set_title",detailedOrder.set.products)
                                    .put("set_price",detailedOrder.price)
                                    .put("title",detailedOrder.set.offer.title)
                                    .put("values",new JSONObject().put("items",items).put("gifts",gifts))
                                    .put("type",detailedOrder.set.offer.offer_type));
                        }
                        else if (detailedOrder.set.offer.offer_type==7) {
                            // Type 7 sends a title made of the set title and its products joined
                            // by a space, with empty values. A set with any other offer type adds
                            // no entry.
                            coupon = new JSONObject().put("title", detailedOrder.set.title+" "+detailedOrder.set.products).put("values", "").put("type", detailedOrder.set.offer.offer_type);
                            offersarray.put(coupon);
                        }

                    }
                }
                Log.d("CM Delivery APi",offersarray.toString());
                // Like customer_data, the offers array is sent as a JSON string and the same text
                // is kept locally.
                order.put("offers_data", offersarray.toString());
                neworder.offers_data = offersarray.toString();
            } catch (JSONException e) {
                try {
                    order.put("offers_data", new JSONArray());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }

            // An empty paymentmethod means no online payment, and the paymentonline block is left
            // out. paymentmethod itself must not be null.
            if (!paymentmethod.isEmpty()){
                try {
                    JSONObject transaction_object = new JSONObject();
                    transaction_object.put("transactionid", transactionId);
                    transaction_object.put("amount", amount);
                    transaction_object.put("paymentmethod", paymentmethod);
                    // Put as a string, like the other nested objects, with keys transactionid,
                    // amount and paymentmethod.
                    order.put("paymentonline", transaction_object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


            // sendOrder is only reached when a local customer exists.
            sendOrder(order, neworder);
        }
        else
        {
            CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.profil_required));
        }

    }

    /**
     * Runs on the server's answer to createOrder. It clears the cart and its offers, stores the
     * order and refreshes loyalty data.
     */
    private static void saveOrderLocal(final CMOrder neworder, int answer){
        // answer is the server's integer reply, or -1 when sendOrder got no body. Any negative
        // value is only logged, and the cart, offers and stored orders stay as they were.
        Log.d("CM Delivery APi","Answer " +answer);
        if (answer>=0) { //Answer check

            ((MainActivity) MainActivity.con).getSupportFragmentManager().popBackStack();
            CMSQLOrder sqlorder = new CMSQLOrder(MainActivity.con);
            // Removes the order with status 0 that getOrderByInt returns, if any, before the
            // placed order is added with status 1.
            CMOrder cmorder = sqlorder.getOrderByInt("status", 0);
            if (cmorder != null) {
                sqlorder.deleteOrderByID(cmorder.id);
            }
            // Constants.SYSTEM_LIVE is recomputed from the system_live setting: "0" or a missing
            // setting gives false, and any other value gives true.
            CMSetting system_live = new CMSQLSetting(MainActivity.con).getSettingByName("system_live");
            if (system_live != null) {
                if (system_live.value.equals("0")) {
                    Constants.SYSTEM_LIVE = false;
                }
                else {
                    Constants.SYSTEM_LIVE = true;
                }
            }
            else {
                Constants.SYSTEM_LIVE = false;
            }
            // The order_send toast needs both a live system and a positive answer. An answer of 0,
            // or a system that is not live, shows the trial-period toast instead; for example,
            // live with answer 0 gives the trial toast.
            if (Constants.SYSTEM_LIVE){
                if ( answer > 0){
                    CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.order_send),true);
                }
                else {
                    CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.the_app_is_trial_period));
                }
            }
            else {
                CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.the_app_is_trial_period));
            }


            // The cart is emptied by replacing the list, and the activated offers and the order
            // offer text are cleared, so the next order starts with nothing in it.
            MainActivity.detailedOrders = new ArrayList<DetailedOrder>();
            MainActivity.OffersActivated.clear();
            MainActivity.OrderOffers = "";

            ((MainActivity)MainActivity.con).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.badge.hide();
                }
            });


            new CMSQLOrder(MainActivity.con).addOrder(neworder);

            // The rate dialog is offered only if at most 100 whole seconds have passed since
            // Constants.startTime: 45 seconds qualifies, while 120 does not.
            long seconds = (System.currentTimeMillis() - Constants.startTime) / 1000;
            if (seconds <= 100) {
                SharedPreferences pref = MainActivity.con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                // On first use, rate_show_date is seeded with yesterday's date in dd/MM/yyyy form
                // before RateFeature reads the same preferences; commit writes it synchronously.
                if (!pref.contains("rate_show_date")) {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE,-1);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    String valid =  sdf.format(cal.getTime());
                    pref.edit().putString("rate_show_date",valid).commit();
                }
                RateFeature rateFeature = new RateFeature(MainActivity.con);
                rateFeature.configure().showRateDialog(pref);
            }

            // Points are reset locally and then fetched again below when the loyalty setting
            // "active" is "1". A missing setting or any other value skips the refresh and leaves
            // the reset data.
            if(Constants.loyaltyInfo!=null) {
                Constants.loyaltyInfo.reset();

            }
            CMSetting settings = new CMSQLSetting(MainActivity.con).getSettingByName("active");

            if ((settings!=null)&&(settings.value.equals("1"))) {
                getLoyaltyInfo(MainActivity.con);
                getLoyaltyTransactions(MainActivity.con);
            }
        }


    }

    /**
     * Posts the order and, on any response, hands the server's integer answer to saveOrderLocal;
     * an error status, which has no answer, is handed on as -1.
     */
    public static void sendOrder(JSONObject order, final CMOrder neworder){
        // The "sendOrder" progress dialog stays up until one of the callbacks dismisses it; on a
        // response, saveOrderLocal runs before the dismissal.
        CMBaseActivity.showDialog("sendOrder",-1);

        Log.d("CM Delivery APi", "SendOrder " + order.toString());
        // The org.json object is sent as a raw JSON body and does not pass through the Gson
        // converter.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), order.toString());
        Call<Integer> answerCall = putData.createOrder(version,apikey, body);
        answerCall.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {

                // Retrofit gives a null body for error statuses, which becomes -1 here, so
                // saveOrderLocal does nothing but log.
                saveOrderLocal(neworder,response.body() != null ? response.body() : -1);

                CMBaseActivity.dismissDialog("sendOrder");
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {

                Log.d("CM Delivery APi", "SendOrder error "+t.getLocalizedMessage());
                // A failed request only closes the dialog; no toast is shown and the cart is kept.
                CMBaseActivity.dismissDialog("sendOrder");
            }
        });


    }


    /**
     * Registers a device for the given customer. On HTTP 200 the device's regId is saved as
     * gcm_regId in the DELIVERYAPI preferences. Any other status, or a failure, only logs, so the
     * stored value keeps its previous content.
     */
    public static void registerCustomerDevice(int customerid, final CMDevice device){

        Call<Integer> answerCall = putData.createUserDevice(version,""+customerid, apikey, device);
        answerCall.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                Log.d("CM Delivery APi","register device "+response.message()+" "+response.code());
                if (response.code()==HttpURLConnection.HTTP_OK){

                    SharedPreferences pref = MainActivity.con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edt = pref.edit();
                    edt.putString("gcm_regId",device.regId);
                    edt.apply();
                }

            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {

                Log.d("CM Delivery APi","Register customer "+call.toString()+" "+t.getLocalizedMessage()+" "+t.getMessage());
            }
        });


    }

    /**
     * Posts the customer's changes, then writes them to the local table once the server accepts
     * them (HTTP 200).
     */
    public static void UpdateCustomer(int customerid, final CMCustomer customer){

        // The "customer" dialog tag is shared by all customer and address calls here, and each
        // path of the callback dismisses it.
        CMBaseActivity.showDialog("customer",0);
        Call<Integer> answerCall = putData.updateCustomer(version,""+customerid, apikey, customer);
        answerCall.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                CMBaseActivity.dismissDialog("customer");
                Log.d("CM Delivery APi","Update customer "+response.message().toString());
                // Any status but 200 returns quietly after the dialog closes, leaving the local
                // customer row unchanged.
                if (response.code() != HttpURLConnection.HTTP_OK)
                    return;
                CMSQLCustomer cmsqlCustomer = new CMSQLCustomer(MainActivity.con);
                cmsqlCustomer.updateCustomer(customer);
                CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.profil_updated),true);
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                CMBaseActivity.dismissDialog("customer");
                // A failure only logs; unlike the address update, no connection-error toast is
                // shown.
                Log.d("CM Delivery APi", "Update customer " + t.getLocalizedMessage());

            }
        });


    }

    /**
     * Posts changes to an existing address, then, once the server accepts them (HTTP 200),
     * mirrors them locally and leaves the address screen.
     */
    public static void UpdateCustomerAddress(int customerid, final CMAddress address){
        // The caller's storeid is overwritten with Constants.STOREID before sending. address.id
        // must already hold the server id, since it forms the {addressid} path segment.
        address.storeid = Constants.STOREID;
        CMBaseActivity.showDialog("customer",0);
        Call<Integer> answerCall = putData.updateCustomerAddress(version,""+customerid,""+address.id, apikey, address);
        answerCall.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                CMBaseActivity.dismissDialog("customer");
                Log.d("CM Delivery APi","Update customer "+response.message().toString());
                if (response.code() != HttpURLConnection.HTTP_OK)
                    return;
                CMSQLAddress cmsqlAddress = new CMSQLAddress(MainActivity.con);
                // The local row is updated only after the server has accepted the change.
                cmsqlAddress.updateAddress(address);
                CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.address_updated),true);
                ((MainActivity)MainActivity.con).getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                CMBaseActivity.dismissDialog("customer");
                Log.d("CM Delivery APi", "Update customer " + t.getLocalizedMessage());
                // On failure the screen stays open and the local row is unchanged.
                CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.there_is_connection_error));

            }
        });


    }

    /**
     * Registers a new address for customerid, with the store set to Constants.STOREID. The server
     * answers with the new address id and the id of the serving store, and
     * registerCustomerAddressLocal applies them; an error status closes the dialog without a
     * message. loginCustomer calls this once for each unregistered local address.
     */
    public static void RegisterCustomerAddress(int customerid, final CMAddress address){
        address.storeid = Constants.STOREID;
        CMBaseActivity.showDialog("customer",0);
        Call<AddressAnswer> answerCall = putData.createUserAddress(version,""+customerid, apikey, address);
        answerCall.enqueue(new Callback<AddressAnswer>() {
            @Override
            public void onResponse(Call<AddressAnswer> call, Response<AddressAnswer> response) {
                CMBaseActivity.dismissDialog("customer");
                Log.d("CM Delivery APi","Register customer "+response.message().toString());
                // Error statuses have no body and skip the local save.
                if (response.body() != null)
                    registerCustomerAddressLocal(address,response.body());
            }

            @Override
            public void onFailure(Call<AddressAnswer> call, Throwable t) {
                Log.d("CM Delivery APi", "Register customer " + t.getLocalizedMessage());
                CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.there_is_connection_error));
                CMBaseActivity.dismissDialog("customer");
            }
        });


    }

    /**
     * Creates a customer on the server. The reply is the new id, or a value of 0 or below when
     * refused, and registerCustomerLocal handles it.
     */
    public static void RegisterCustomer(final CMCustomer user){
        CMBaseActivity.showDialog("customer",0);
        Log.d("CM Delivery APi","f "+user.first);
        Log.d("CM Delivery APi","l "+user.last);
        Log.d("CM Delivery APi","p "+user.phone);
        Log.d("CM Delivery APi","c "+user.customer_type);
        Log.d("CM Delivery APi","e "+user.email);

        Call<Integer> answerCall = putData.createUser(version,apikey, user);
        answerCall.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                Log.d("CM Delivery APi","Register customer "+response.message().toString());
                CMBaseActivity.dismissDialog("customer");
                // String.valueOf turns a null body into "null", which registerCustomerLocal fails
                // to parse and only logs.
                String answer = String.valueOf(response.body());
                registerCustomerLocal(user,answer);
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {

                Log.d("CM Delivery APi", "Register customer "+t.getMessage());
                CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.there_is_connection_error));
                CMBaseActivity.dismissDialog("customer");
            }
        });


    }


    /**
     * Logs a customer in with email, pin and social. On a non-empty answer it rebuilds the local
     * profile: unregistered addresses are re-registered, stored orders other than status 0 are
     * replaced by the server's orders, and the customer rows and addresses are written. Favorites
     * and loyalty data are then fetched, and the method ends on the Profil screen with a welcome
     * toast. A null or empty answer shows error_login.
     */
    public static void loginCustomer(String email, String pin, String social) {

        CMBaseActivity.showDialog("customer",0);
        // The body is built with org.json and sent raw rather than through Gson.
        JSONObject loginPost = new JSONObject();
        try {
            loginPost.put("email",email);
            loginPost.put("pin",pin);
            loginPost.put("social",social);
        }
        catch (JSONException ex){
            return;
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), loginPost.toString());


        Call<List<LoginAnswer>> answerCall = putData.loginCustomer(version,apikey, body);
        answerCall.enqueue(new Callback<List<LoginAnswer>>() {
            @Override
            public void onResponse(Call<List<LoginAnswer>> call, Response<List<LoginAnswer>> response) {
                CMBaseActivity.dismissDialog("customer");
                Log.d("CM Delivery APi","Login 111 "+response.body());
                List<LoginAnswer> customers = response.body();
                if (customers!=null && customers.size() > 0) {
                    CMSQLCustomer cmsqlcustomer = new CMSQLCustomer(MainActivity.con);
                    CMSQLAddress cmsqlAddress = new CMSQLAddress(MainActivity.con);
                    ArrayList<CMAddress> addresses = cmsqlAddress.getAddresses("", "", 0, 0);
                    //For each local Address that is not registered in DB yet, register it using web api
                    for (CMAddress address :addresses) {
                        if (address.customer_id <=0) {
                            // The local row is removed first. RegisterCustomerAddress adds it back
                            // with the server id only when that request succeeds, so a failed
                            // request leaves the address deleted.
                            cmsqlAddress.deleteAddressByID(address.id);
                            // The first returned customer's id is passed explicitly, because
                            // Constants.customerid is only updated further down.
                            RegisterCustomerAddress(customers.get(0).id,address);
                        }
                    }



                    CMSQLOrder cmsqlorder = new CMSQLOrder(MainActivity.con);
                    ArrayList<CMOrder> orders = cmsqlorder.getOrders("","",0,0);
                    for (CMOrder order : orders){
                        // Only orders with status 0 survive the login; every other stored order is
                        // dropped so the server's list can take its place.
                        if (order.status != 0){
                            cmsqlorder.deleteOrderByID(order.id);
                        }

                    }

                    // Every returned customer is stored, and each iteration overwrites the
                    // customerid preference and Constants.customerid. With several entries the
                    // last one becomes current, while the toast and the address registration use
                    // the first.
                    for (LoginAnswer customer : customers) {
                        CMCustomer _customer = new CMCustomer(customer.id,customer.first,customer.last,customer.email,customer.phone,customer.customer_type,customer.invoice_company,customer.invoice_activity,customer.vatregno,customer.invoice_doy,customer. invoice_address,customer.invoice_zipcode,customer.invoice_area,customer.invoice_phone,customer.invoice_notes);
                        Constants.pref.edit().putInt("customerid",customer.id).apply();
                        Constants.customerid = customer.id;
                        cmsqlcustomer.addCustomer(_customer);
                        // address is iterated without a null check, so the answer must include an
                        // address list; orders may be absent and are checked.
                        for (CMAddress address : customer.address) {
                            cmsqlAddress.addAddress(address);
                        }
                        if (customer.orders != null) {
                            for (CMOrder order : customer.orders) {
                                cmsqlorder.addOrder(order);
                            }
                        }
                    }

                    // The customer's favorites come down as with the legacy login.
                    new CMApiClient(MainActivity.con).downLoadJSON("favorites", "favorites", "customer=" + Constants.customerid);

                    // Loyalty data is fetched only for a positive id and when the "active" setting
                    // is "1".
                    if (Constants.customerid > 0){
                        CMSetting settings = new CMSQLSetting(MainActivity.con).getSettingByName("active");
                        if ((settings!=null)&&(settings.value.equals("1"))) {
                            getLoyaltyInfo(MainActivity.con);
                            getLoyaltyTransactions(MainActivity.con);
                            getLoyaltyGifts(MainActivity.con);
                        }


                    }

                    ((MainActivity) MainActivity.con).replaceFragment(Profil.newInstance());
                    Resources res = MainActivity.con.getResources();
                    // login_success is formatted with the first customer's first and last name.
                    String mesg = String.format(res.getString(R.string.login_success),customers.get(0).first,customers.get(0).last);
                    CMBaseActivity.showToast(mesg,true);
                } else {
                    CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.error_login),true);
                }
            }

            @Override
            public void onFailure(Call<List<LoginAnswer>> call, Throwable t) {
                CMBaseActivity.dismissDialog("customer");
                Log.d("CM Delivery APi", "Register customer " + t.getLocalizedMessage());
                CMBaseActivity.showToast(MainActivity.con.getResources().getString(R.string.there_is_connection_error));

            }
        });
    }


    /**
     * Counts completions of the downloads started by downloaData and finishes the refresh once all
     * eleven have reported. Each call moves the progress dialog forward on the UI thread when the
     * current activity is MainActivity. At eleven it recomputes the cart and resets the count.
     * Then, unless MainActivity is paused, it marks the data as updated, closes the download
     * dialog, and either moves from Loader to MainActivity or rebuilds the visible screen.
     */
    private static void checkIfComplete(final Context con) {
        done++;
        if (CMBaseActivity.con instanceof  MainActivity) {
            ((MainActivity) CMBaseActivity.con).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CMBaseActivity.setDialogProgress("download", done);
                }
            });
        }
        // 11 equals the number of calls enqueued in downloaData; adding or removing a download
        // there needs this value changed with it.
        if (done == 11) {
                //Update Cart
                MainActivity.updateCart(false, Constants.STOREID);

                // The count resets before the paused check. A run that ends while paused therefore
                // still resets, but skips the updated flag, the dialog and the navigation.
                done = 0;
                if (MainActivity.paused == false) {
                    SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                    // getSystemSettings writes an "updated" key as false through Constants.pref
                    // when a newer database version appears.
                    pref.edit().putBoolean("updated", true).apply();
                    done = 0;
                    if (CMBaseActivity.con instanceof MainActivity && CMBaseActivity.dialogFrag!=null){
                        CMBaseActivity.dismissDialog("download");
                    }
                    // When the download ran from Loader, this starts MainActivity and finishes
                    // Loader, using Loader's own static context.
                    if (CMBaseActivity.con instanceof Loader) {
                        Intent mainIntent = new Intent(Loader.con, MainActivity.class);
                        Loader.con.startActivity(mainIntent);
                        ((Loader) Loader.con).finish();
                    }
                    else {
                        MainActivity.isOpened((TextView) ((MainActivity) MainActivity.con).findViewById(R.id.open));
                        ((CMBaseActivity) CMBaseActivity.con).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentTransaction ft = ((CMBaseActivity) CMBaseActivity.con).getSupportFragmentManager().beginTransaction();
                                Fragment frg = ((MainActivity) MainActivity.con).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                                // Detaching and reattaching the fragment in one transaction makes
                                // it recreate its view, so the screen is rebuilt from the new
                                // tables.
                                ft.detach(frg);
                                ft.attach(frg);
                                ft.commit();
                            }
                        });
                    }
                }

            }
    }

    /**
     * Fetches the settings of group "system" and, on HTTP 200, replaces the stored system
     * settings. If the new database_version exceeds the positive "db_version" kept in
     * Constants.pref, it sets "updated" to false and firsttime to 2, then calls
     * CMBaseActivity.initiliaze.
     */
    public static void getSystemSettings(final Context con){

        String lang_code = CMDeviceInfo.getLocaleLanguage();
        String deviceid = CMDeviceInfo.getDeviceID(con);
        Call<List<CMSetting>> settings = downloadData.system_settings(version,"system",apikey,lang_code, deviceid);
        settings.enqueue(new Callback<List<CMSetting>>() {
            @Override
            public void onResponse(Call<List<CMSetting>> call, Response<List<CMSetting>> response) {
                final CMSQLSetting cmsqlSetting = new CMSQLSetting(con);
                Log.d("CM Delivery APi","Response Code: "+response.code());
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    cmsqlSetting.removeSystemSettings();
                    cmsqlSetting.addAllSettings(response.body());
                    CMSetting db_version = cmsqlSetting.getSettingByName("database_version");
                    if (db_version != null) {
                        // The value must be numeric, or parseInt throws. Example: a stored 3 and a
                        // server 4 trigger the re-initialization, while a stored 4 and a server 4
                        // do nothing.
                        int newdb_version = Integer.parseInt(db_version.value);
                        int old_version = Constants.pref.getInt("db_version",-1);
                        Log.d("CM Delivery APi","db_version "+old_version);
                        // A stored version of 0, or the -1 default when the key is absent, never
                        // triggers it, so a first run is not treated as an upgrade.
                        if ((old_version>0)&&(old_version<newdb_version)){
                            Constants.pref.edit().putBoolean("updated",false).apply();
                            CMBaseActivity.firsttime = 2;
                            CMBaseActivity.initiliaze();
                        }

                    }

                }
            }

            // Failures keep the stored system settings.
            @Override
            public void onFailure(Call<List<CMSetting>> call, Throwable t) {

            }
        });


    }

    /**
     * Starts eleven parallel downloads. Each one clears its table and refills it from the
     * response (an error status brings no list and keeps the table), and each reports to
     * checkIfComplete exactly once.
     */
    public static void downloaData(final Context con) throws IOException
    {

        // Language and device id are read once and shared by all eleven requests, which complete
        // in no fixed order.
        String lang_code = CMDeviceInfo.getLocaleLanguage();
        String deviceid = CMDeviceInfo.getDeviceID(con);
        // One CMSQLStorage clears each table by name, and the per-type helpers then write the new
        // rows.
        final CMSQLStorage cmsqlStorage = new CMSQLStorage(con);

        Call<List<CMProduct>> products = downloadData.products(version,apikey,lang_code, deviceid);
        products.enqueue(new Callback<List<CMProduct>>() {
            @Override
            public void onResponse(Call<List<CMProduct>> call, Response<List<CMProduct>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("products");
                    new CMSQLProduct(con).addAllProduct(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMProduct>> call, Throwable t) {
                    // Failures also count, so checkIfComplete reaches eleven even when some
                    // downloads fail.
                    checkIfComplete(con);
            }
        });

        Call<List<CMIngredient>> ingredients = downloadData.ingredients(version,apikey,lang_code, deviceid);
        ingredients.enqueue(new Callback<List<CMIngredient>>() {
            @Override
            public void onResponse(Call<List<CMIngredient>> call, Response<List<CMIngredient>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("ingredients");
                    new CMSQLIngredient(con).addAllIngredient(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMIngredient>> call, Throwable t) {
                checkIfComplete(con);
                Log.d("CM Delivery APi","ingredients failed "+t.getLocalizedMessage());

            }
        });

        Call<List<CMAttribute>> attributes = downloadData.attributes(version,apikey,lang_code, deviceid);

        attributes.enqueue(new Callback<List<CMAttribute>>() {
            @Override
            public void onResponse(Call<List<CMAttribute>> call, Response<List<CMAttribute>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("attributes");
                    new CMSQLAttribute(con).addAllAtrributes(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMAttribute>> call, Throwable t) {
                checkIfComplete(con);
                Log.d("CM Delivery APi","attributes" +t.getLocalizedMessage());
            }
        });

        Call<List<CMProductIngredient>> product_ingredients = downloadData.product_ingredients(version,apikey,lang_code, deviceid);

        product_ingredients.enqueue(new Callback<List<CMProductIngredient>>() {
            @Override
            public void onResponse(Call<List<CMProductIngredient>> call, Response<List<CMProductIngredient>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("product_ingredients");
                    new CMSQLProductIngredient(con).addAllProductIngredient(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMProductIngredient>> call, Throwable t) {
                checkIfComplete(con);
                Log.d("CM Delivery APi","product ingredients failed "+t.getLocalizedMessage());
            }
        });

        // This uses product_attributes2, whose path is /product_attributes, rather than
        // /products/attributes.
        Call<List<CMProductAttribute>> product_attributes = downloadData.product_attributes2(version,apikey,lang_code, deviceid);
        product_attributes.enqueue(new Callback<List<CMProductAttribute>>() {
            @Override
            public void onResponse(Call<List<CMProductAttribute>> call, Response<List<CMProductAttribute>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("product_attributes");
                    new CMSQLProductAttribute(con).addAllProductAttribute(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMProductAttribute>> call, Throwable t) {
                checkIfComplete(con);
                Log.d("CM Delivery APi","product attributes failed "+t.getLocalizedMessage());
            }
        });



        Call<List<CMCategory>> categories = downloadData.categories(version,apikey,lang_code, deviceid);
        categories.enqueue(new Callback<List<CMCategory>>() {
            @Override
            public void onResponse(Call<List<CMCategory>> call, Response<List<CMCategory>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("categories");
                    new CMSQLCategory(con).addAllCategories(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMCategory>> call, Throwable t) {
                checkIfComplete(con);
            }
        });

        Call<List<CMProductAvailability>> product_availability = downloadData.product_availability(version,apikey,lang_code, deviceid);
        product_availability.enqueue(new Callback<List<CMProductAvailability>>() {
            @Override
            public void onResponse(Call<List<CMProductAvailability>> call, Response<List<CMProductAvailability>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("product_availability");
                    new CMSQLProductAvailability(con).addAllProductAvailabilities(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMProductAvailability>> call, Throwable t) {
                checkIfComplete(con);
            }
        });

        Call<List<CMWorkingHour>> workinghours = downloadData.workinghours(version,apikey,lang_code, deviceid);
        workinghours.enqueue(new Callback<List<CMWorkingHour>>() {
            @Override
            public void onResponse(Call<List<CMWorkingHour>> call, Response<List<CMWorkingHour>> response) {
                if (response.body() != null) {
                    // Working hours are stored in the table named "working".
                    cmsqlStorage.removeDataFromTable("working");
                    new CMSQLWorkingHour(con).addAllWorking(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMWorkingHour>> call, Throwable t) {
                checkIfComplete(con);
            }
        });

        Call<List<CMStore>> stores = downloadData.stores(version,apikey,lang_code, deviceid);
        stores.enqueue(new Callback<List<CMStore>>() {
            @Override
            public void onResponse(Call<List<CMStore>> call, Response<List<CMStore>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("stores");
                    new CMSQLStore(con).addAllStores(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMStore>> call, Throwable t) {
                Log.d("CM Delivery APi","Stores GET failed");
                checkIfComplete(con);
            }
        });

        Call<List<CMSetting>> settings = downloadData.settings(version,apikey,lang_code, deviceid);
        settings.enqueue(new Callback<List<CMSetting>>() {
            @Override
            public void onResponse(Call<List<CMSetting>> call, Response<List<CMSetting>> response) {
                final CMSQLSetting cmsqlSetting = new CMSQLSetting(con);
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("settings");
                    cmsqlSetting.addAllSettings(response.body());
                }
                // The catalog layout, product list and basket types live in the preferences, as
                // the legacy client's parseSetting keeps them.
                for (CMSetting setting : response.body() != null ? response.body() : new ArrayList<CMSetting>()) {
                    // Each setting in group app_settings is matched by name. A menu value of
                    // "ListCategories" or "TableCategories" picks that catalog fragment, and any
                    // other value picks HorizontalListCategories. listProducts and basketType
                    // values must be numeric.
                    if (setting.group.equals("app_settings") && setting.name.equals("menu")) {
                        MainActivity.addAppSetting(true, "menu", setting.value);
                        MainActivity.menuController = setting.value;
                        MainActivity.catalog_frag = setting.value.equals("ListCategories") ? ListCategories.newInstance()
                                : setting.value.equals("TableCategories") ? TableCategories.newInstance() : HorizontalListCategories.newInstance();
                    } else if (setting.group.equals("app_settings") && setting.name.equals("listProducts")) {
                        MainActivity.productsList = Integer.parseInt(setting.value);
                        MainActivity.addAppSetting(true, "listProducts", MainActivity.productsList);
                    } else if (setting.group.equals("app_settings") && setting.name.equals("basketType")) {
                        MainActivity.basketType = Integer.parseInt(setting.value);
                        MainActivity.addAppSetting(true, "basketType", MainActivity.basketType);
                    }
                }
                // database_version is read from the local table after the refill. On an error
                // status the table was kept, so the previous value is applied again.
                CMSetting db_version = cmsqlSetting.getSettingByName("database_version");
                if (db_version !=null){
                    // It is passed under the name db_version, the same key getSystemSettings reads
                    // from Constants.pref.
                    MainActivity.addAppSetting(true,"db_version",Integer.parseInt(db_version.value));
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMSetting>> call, Throwable t) {
                checkIfComplete(con);
            }
        });

        Call<List<CMOffer>> offers = downloadData.offers(version,apikey,lang_code, deviceid);
        offers.enqueue(new Callback<List<CMOffer>>() {
            @Override
            public void onResponse(Call<List<CMOffer>> call, Response<List<CMOffer>> response) {
                if (response.body() != null) {
                    cmsqlStorage.removeDataFromTable("offers");
                    new CMSQLOffer(con).addAllOffers(response.body());
                }
                checkIfComplete(con);
            }

            @Override
            public void onFailure(Call<List<CMOffer>> call, Throwable t) {
                checkIfComplete(con);
            }
        });

    }


    /**
     * Write endpoints of the API. The PUT methods create a customer, a device and an address; the
     * POST methods update a customer or an address, log in, and create an order. Model bodies are
     * serialized by Gson, while login and order take a prebuilt RequestBody.
     */
    public interface PutData {
        @PUT("/{version}/customer")
        Call<Integer> createUser(@Path("version")String version, @Query("api_key")String apikey,  @Body CMCustomer user);

        @PUT("/{version}/customer/{id}/device")
        Call<Integer> createUserDevice(@Path("version")String version, @Path("id")String userid, @Query("api_key")String apikey, @Body CMDevice device );

        @PUT("/{version}/customer/{id}/address")
        Call<AddressAnswer> createUserAddress(@Path("version")String version, @Path("id")String id, @Query("api_key")String apikey,  @Body CMAddress address);

        @POST("/{version}/customer/{id}")
        Call<Integer> updateCustomer(@Path("version")String version, @Path("id")String id, @Query("api_key")String apikey, @Body CMCustomer user);

        @POST("/{version}/customer/{id}/address/{addressid}")
        Call<Integer> updateCustomerAddress(@Path("version")String version, @Path("id")String id, @Path("addressid")String addressid, @Query("api_key")String apikey,  @Body CMAddress address);

        @POST("/{version}/customer/login")
        Call<List<LoginAnswer>> loginCustomer(@Path("version")String version, @Query("api_key")String apikey, @Body RequestBody loginpost);

        @POST("/{version}/order")
        Call<Integer> createOrder(@Path("version")String version, @Query("api_key")String apikey, @Body RequestBody order);
    }

    /**
     * Read endpoints for the catalogue and settings, each taking the language and device id as
     * query parameters; system_settings also filters by group.
     */
    public interface DownloadData {


        @GET("/{version}/settings/find")
        Call<List<CMSetting>> system_settings(@Path("version") String version, @Query("group") String group,@Query("api_key") String apikey, @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/settings")
        Call<List<CMSetting>> settings(@Path("version") String version, @Query("api_key") String apikey, @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/products")
        Call<List<CMProduct>> products(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/ingredients")
        Call<List<CMIngredient>>  ingredients(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/attributes")
        Call<List<CMAttribute>>  attributes(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/products/ingredients")
        Call<List<CMProductIngredient>>  product_ingredients(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/products/attributes")
        Call<List<CMProductAttribute>>  product_attributes(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        /**
         * Same result type as product_attributes under a different path; downloaData calls this
         * one.
         */
        @GET("/{version}/product_attributes")
        Call<List<CMProductAttribute>>  product_attributes2(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/categories")
        Call<List<CMCategory>>  categories(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/product_availability")
        Call<List<CMProductAvailability>>  product_availability(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/workinghours")
        Call<List<CMWorkingHour>>  workinghours(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/stores")
        Call<List<CMStore>>  stores(@Path("version") String version, @Query("api_key") String apikey, @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/offers")
        Call<List<CMOffer>>  offers(@Path("version") String version, @Query("api_key") String apikey, @Query("lang") String lang, @Query("deviceid") String deviceid);


    }

    /**
     * Loyalty endpoints: info and history take the customer id in the path, while gifts take none.
     */
    public interface LoyaltySystem {

        /**
         * The answer is a list, of which getLoyaltyInfo keeps only the first element.
         */
        @GET("/{version}/loyaltyinfo/{id}")
        Call<ArrayList<CMLoyaltyinfo>> loyaltyinfo(@Path("version") String version, @Path("id") String id, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/loyaltyhistory/{id}")
        Call<List<CMLoyaltytransaction>> loyaltyhistory(@Path("version") String version, @Path("id") String id, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

        @GET("/{version}/loyaltygifts")
        Call<List<CMLoyaltygift>>  loyaltygifts(@Path("version") String version, @Query("api_key") String apikey,  @Query("lang") String lang, @Query("deviceid") String deviceid);

    }

    /**
     * Its three fields match the keys loginCustomer puts in its JSON body.
     */
    class LoginPost
    {
        public String email;
        public String pin;
        public String social;
    }

    /**
     * Reply of createUserAddress: the id the server gave the address and the store that serves it,
     * both read by registerCustomerAddressLocal.
     */
    class AddressAnswer{
        public int id;
        public int storeid;
    }

    /**
     * One customer as returned by the login endpoint. loginCustomer copies its fields into a
     * CMCustomer and stores its addresses and orders alongside.
     */
    class LoginAnswer {

        public int id;
        public String first;
        public String last;
        public String email;
        public String phone;
        public int customer_type = 1;
        public String invoice_company = "";
        public String invoice_activity = "";
        public String vatregno = "";
        public String invoice_doy = "";
        public String invoice_address = "";
        public String invoice_zipcode = "";
        public String invoice_area = "";
        public String invoice_phone = null;
        public String invoice_notes = "";
        /**
         * May be absent; loginCustomer checks it for null before adding orders.
         */
        public List<CMOrder> orders;
        public List<CMAddress> address;
    }

}
