/*
 * Runs the app's main screen. It holds one fragment container behind a navigation drawer, a basket
 * button with a count badge, and the cart and offer logic that other screens reach through static
 * members. onCreate points the static con fields at this activity, loads settings from the local
 * SQLite tables, builds the drawer with reloadMenu (which also creates catalog_frag), restores the
 * cart that onPause saved as a status-0 order, and only then opens the home page. The static
 * helpers cast con to MainActivity, so they need onCreate to have run first. The cart lives in
 * detailedOrders. checkForOffers and parseValues price it against active offers and leave their
 * results in cost, offer_title, OrderOffers and OffersActivated, which OfferLayout and next read.
 * isOpened and checkStoreOpen turn calendar rows and working hours into opened_type, and next
 * refuses checkout unless that value lies between 0 and 2.
 */
package gr.selratro.crescento;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebViewFragment;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import gr.selratro.crescento.CMLists.HorizontalListCategories;
import gr.selratro.crescento.CMLists.ListAddresses;
import gr.selratro.crescento.CMLists.ListCategories;
import gr.selratro.crescento.CMLists.ListFavorites;
import gr.selratro.crescento.CMLists.ListLoyaltyGifts;
import gr.selratro.crescento.CMLists.ListLoyaltyTransactions;
import gr.selratro.crescento.CMLists.ListMessages;
import gr.selratro.crescento.CMLists.ListOffers;
import gr.selratro.crescento.CMLists.ListOrderItem;
import gr.selratro.crescento.CMLists.ListOrders;
import gr.selratro.crescento.CMLists.ListStores;
import gr.selratro.crescento.CMLists.ListWorkingHours;
import gr.selratro.crescento.CMSQLite.CMCalendar;
import gr.selratro.crescento.CMSQLite.CMCustomer;
import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.CMSQLite.CMOrder;
import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCalendar;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCustomer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOffer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOrder;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProductAvailability;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStore;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLWorkingHour;
import gr.selratro.crescento.CMSQLite.CMSetting;
import gr.selratro.crescento.CMSQLite.CMStore;
import gr.selratro.crescento.CMSQLite.CMWorkingHour;
import gr.selratro.crescento.CMTables.TableCategories;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles drawer selections itself and registers as the GoogleApiClient connection callback. The
 * connection callbacks below keep no state, so the client's only lifecycle is connect in onCreate
 * and onResume and disconnect in onDestroy.
 */
public class MainActivity extends CMBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Count bubble on the basket button, created in onCreate. It is static so the static cart
     * helpers can update it; it stays null until onCreate has run. updateBadge checks for null,
     * but addDetailedOrder, addQuantity, removeQuantity and chooseStore use it directly.
     */
    public static BadgeView badge = null;

    /**
     * Names which catalog layout the menu uses. reloadMenu matches it against "ListCategories",
     * "TableCategories" and "HorizontalListCategories", and onCreate reloads it from the
     * "menu" preference.
     */
    public static String menuController = "HorizontalListCategories";
    /**
     * Read from the "listProducts" preference in onCreate, default 0.
     */
    public static int productsList = 0;
    /**
     * Read from the "basketType" preference. A value of 1 gives the basket button the
     * toolbar_basket_type1 background; any other value gives button_background and a badge margin
     * of 1.
     */
    public static int basketType = 0;
    /**
     * The cart. Each line costs (price + extra_price) * amount. Lines with a non-null set are item
     * sets or gifts; several helpers treat those separately. chooseStore replaces the whole list
     * when the store changes.
     */
    public static ArrayList<DetailedOrder> detailedOrders = new ArrayList<>();
    /**
     * Catalog fragment that reloadMenu creates once, using the layout named by menuController. The
     * logo, back(), an emptied cart and the catalog drawer items for non-sales accounts all reuse
     * this same instance.
     */
    public static Fragment catalog_frag = null;
    /**
     * When it is non-null at openHomePage, it is shown instead of the configured home page and
     * then cleared, so it appears only once.
     */
    public static Fragment message_frag = null;
    /**
     * JSON array text of {"title": ...} objects naming the offers applied to the order, or "" when
     * there are none. parseValues and parseGiftValues append to it, and dropOffer removes entries
     * by title.
     */
    public static String OrderOffers = "";
    /**
     * Offer title mapped to offer. The gift check stores null for every gift offer it examines and
     * the offer object only for the chosen one. checkIfRequiredOffers skips the null values.
     */
    public static HashMap<String, CMOffer> OffersActivated = new HashMap();
    /**
     * Minimum order value kept as text, refreshed from "min_order_delivery_value" by isOpened.
     * next parses it with Double.parseDouble, so the setting must hold a plain decimal number.
     */
    public static String minimum_cost = "0.0";
    /**
     * Open state. -1 means closed, 0 or 1 is the working-hours type that matched, and 2 means both
     * types matched or a calendar row overrides the hours. next treats anything outside 0..2 as
     * store closed.
     */
    public static int opened_type = -1;
    /**
     * Position in the store-name list, or -1 when none has been chosen. It is persisted under
     * "select_store_index".
     */
    static int select_store_index = -1;
    /**
     * Gate for the store spinner callbacks. At 0 every callback is ignored. At 1 the next
     * differing selection is reverted to the saved index and the gate moves to 2. From 2 on,
     * selections are treated as the user's choice. onCreate and storesEnabled each raise it when a
     * saved index exists.
     */
    static int check = 0;
    /**
     * Set when the store dialog's Ok is pressed, so getUserChoice does not show the dialog again
     * while the process lives.
     */
    static boolean choosed = false;
    /**
     * Return value of updateCart. It is set true when updateCart starts, and the No button of its
     * dialog sets it false.
     */
    static boolean change;
    /**
     * This activity, set in onCreate. Static methods here cast it to MainActivity to reach views
     * and the cost field.
     */
    public static Context con;
    public static String active_fragment = "";
    /**
     * True from onPause until the next onResume. It starts true.
     */
    public static boolean paused = true;
    /**
     * Reset to -1 by chooseStore whenever the selected store actually changes.
     */
    public static int horizontal_active_menu = -1;
    /**
     * onCreate restores the saved cart only while this is above 0, and sets it to 0 once it opens
     * the home page. onDestroy sets it back to 2, so the next onCreate restores the cart again.
     */
    static int firsttime = 2;
    static JSONArray offers_data = null;
    /**
     * Title of the offer to display. parseValues sets it for each offer whose tier applies,
     * checkForOffers sets it back to the winner, and OfferLayout clears it after showing it.
     */
    public static String offer_title = "";
    /**
     * Number of rows returned by the local orders table, counted by checkForOffers. Zero makes
     * type 6 first-order offers eligible.
     */
    static int orders_count = 0;
    /**
     * Product id mapped to its price under an active type 4 offer. specialPrices rebuilds it.
     */
    public static HashMap<Integer, SpecialPrice> special_prices = new HashMap();
    /**
     * min_value of the last tier that parseGiftValues accepted.
     */
    static double giftMinimum = -1;
    /**
     * First read from the "firstorder" preference in openHomePage, then overwritten by
     * checkForOffers with whether orders_count is zero. parseGiftValues uses it to drop tier
     * minimums for gift offers flagged first_order.
     */
    public static boolean firstorder = false;
    /**
     * Position of the drawer item checked at the end of onCreate. openHomePage sets it to 1 for
     * offers, 2 for the catalog, 3 for the home page and 10 for a pending message.
     */
    public int toBeChecked = 1;
    /**
     * Drawer item id mapped to [setting name, URL]. getSocial fills it from at most five social
     * media settings.
     */
    HashMap<Integer, ArrayList<String> > social_media = new HashMap<>();
    /**
     * Drawer item id mapped to [title, HTML]. It holds the three static pages plus the sticky
     * message.
     */
    HashMap<Integer, ArrayList<String> > static_pages = new HashMap<>();
    /**
     * Request code sent with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 100;
    String[] items = new String[]{"30,31,32,33,34,35"};
    String[] items2 = new String[]{"30,31,32,33,34,35", "21,40,32,43,45,"};
    String[] gifts = new String[]{"128,129,130,131,132,133"};
    String[] gifts2 = new String[]{};
    /**
     * Last gift offer examined by checkForOffers(cost, type). next sets it to null when the gift
     * tier JSON cannot be read.
     */
    CMOffer offer = null;
    /**
     * Last gift offer whose tiers matched in checkForOffers(cost, type). next reads its id, title
     * and short description to open the gift selection.
     */
    CMOffer gift_offer = null;
    /**
     * Cart total. addQuantity and removeQuantity set it to the plain sum; checkForOffers and
     * parseValues overwrite it with the discounted sum through con. next passes it to the gift
     * check.
     */
    public double cost;
    /**
     * menuitemId is the drawer item checked after onCreate. prev_id is the last item selected
     * other than reload, and it is re-checked after a reload.
     */
    int menuitemId, prev_id;
    /**
     * Created in onCreate before reloadData and reloadMenu, because the settings lookups in
     * getSalesAccounts, getSocial, getStaticPages and getLoyalty go through it.
     */
    CMSQLSetting cmsqlSetting;
    public Menu menu;
    /**
     * Euro sign appended to every amount formatted on this screen.
     */
    String euro = "\u20AC";
    /**
     * Built and connected in onCreate, reconnected in onResume when needed, and disconnected in
     * onDestroy.
     */
    GoogleApiClient mGoogleApiClient;
    NavigationView navigationView;
    NavigationView.OnNavigationItemSelectedListener mListener;



    /**
     * Click handler named from a layout. It opens the working hours list through replaceFragment,
     * so Back returns to the previous screen.
     */
    public void openHours(View v) {
        replaceFragment(ListWorkingHours.newInstance());
    }

    /**
     * The connection callbacks record nothing, so nothing in this class waits for the client to
     * connect.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * One product's price under a type 4 offer, as filled in by specialPrices. Because this is an
     * inner class, an instance can only be created from an instance method.
     */
    public class SpecialPrice {
        public int productid;
        public String offertitle;
        public double newprice;
        public int offerid;
    }

    /**
     * Returns whether argCurrentTime lies in [start, end), where the range may pass midnight. All
     * three values must be HH:mm:ss; otherwise it throws IllegalArgumentException. Examples with
     * 09:00:00-17:00:00: 12:00:00 gives true and 18:00:00 gives false. With 22:00:00-02:00:00:
     * 23:00:00 and 01:00:00 both give true. The start is inclusive and the end is exclusive, so
     * 17:00:00 gives false.
     */
    public static boolean isTimeBetweenTwoTime(String argStartTime,
                                               String argEndTime, String argCurrentTime) throws ParseException {
        // 24-hour time with seconds, from 00:00:00 to 23:59:59. "24:00:00" and times without
        // leading zeros fail the match.
        String reg = "^([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])$";

        if (argStartTime.matches(reg) && argEndTime.matches(reg)
                && argCurrentTime.matches(reg)) {
            boolean valid = false;

            //------------------- Start Time--------------------------
            java.util.Date startTime = new SimpleDateFormat("HH:mm:ss")
                    .parse(argStartTime);
            // All three values are parsed onto the same epoch day. The day shifts below are what
            // let ranges pass midnight.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(startTime);

            //------------------- Current Time--------------------------

            java.util.Date currentTime = new SimpleDateFormat("HH:mm:ss")
                    .parse(argCurrentTime);
            Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTime(currentTime);

            //------------------- End Time--------------------------

            java.util.Date endTime = new SimpleDateFormat("HH:mm:ss")
                    .parse(argEndTime);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(endTime);

            //------------------ Add Date---------------------------

            if (currentTime.compareTo(endTime) < 0) {

                // A current time before the end is moved to the next day. For 09:00-17:00 at
                // 12:00, it becomes 12:00 on day two.
                currentCalendar.add(Calendar.DATE, 1);
                currentTime = currentCalendar.getTime();

            }

            if (startTime.compareTo(endTime) < 0) {

                // A range that does not pass midnight also moves its start to day two, so the
                // start and current times are compared on the same day.
                startCalendar.add(Calendar.DATE, 1);
                startTime = startCalendar.getTime();

            }

            //---------------------------------------------------------

            if (currentTime.before(startTime)) {

                // Before the start means outside the range, whichever day each value was placed
                // on.
                System.out.println(" Time is Lesser ");
                valid = false;

            } else {

                // The end is moved to day two only when the current time is already past it. For
                // 22:00-02:00 at 23:00, the end becomes 02:00 on day two, so 23:00 lies inside.
                if (currentTime.after(endTime)) {
                    endCalendar.add(Calendar.DATE, 1);
                    endTime = endCalendar.getTime();
                }

                System.out.println("Comparing , Start Time /n " + startTime);
                System.out.println("Comparing , End Time /n " + endTime);
                System.out
                        .println("Comparing , Current Time /n " + currentTime);

                // before() is strict, so a current time equal to the end falls outside.
                if (currentTime.before(endTime)) {
                    System.out.println("RESULT, Time lies b/w");
                    valid = true;
                } else {
                    valid = false;
                    System.out.println("RESULT, Time does not lies b/w");
                }

            }
            return valid;

        } else {
            // Raised for any value that fails the pattern, before anything is parsed.
            throw new IllegalArgumentException(
                    "Not a valid time, expecting HH:MM:SS format");
        }

    }

    /**
     * Rebuilds the view of the fragment in the container by detaching and re-attaching it in one
     * transaction. The work is posted to the UI thread, so callers on other threads may use it. A
     * fragment must be present in the container.
     */
    public static void reloadFragment() {
        ((CMBaseActivity) CMBaseActivity.con).runOnUiThread(new Runnable() {
            public void run() {
                FragmentTransaction ft = ((CMBaseActivity) CMBaseActivity.con).getSupportFragmentManager().beginTransaction();
                Fragment frg = ((MainActivity) con).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                ft.detach(frg);
                ft.attach(frg);
                ft.commit();
            }
        });
    }

    /**
     * Writes into the same "DELIVERYAPI" preferences file that the rest of the class reads. When
     * async is true, apply() returns at once and writes later. When it is false, commit() blocks
     * until the value is stored. Both variants need con to be set.
     */
    public static void addAppSetting(boolean async, String key, int value) {
        SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        if (async)
            pref.edit().putInt(key, value).apply();
        else
            pref.edit().putInt(key, value).commit();
    }

    /**
     * Float variant with the same apply/commit choice.
     */
    public static void addAppSetting(boolean async, String key, float value) {
        SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        if (async)
            pref.edit().putFloat(key, value).apply();
        else
            pref.edit().putFloat(key, value).commit();
    }

    /**
     * String variant with the same apply/commit choice.
     */
    public static void addAppSetting(boolean async, String key, String value) {
        SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        if (async)
            pref.edit().putString(key, value).apply();
        else
            pref.edit().putString(key, value).commit();
    }

    /**
     * Boolean variant with the same apply/commit choice.
     */
    public static void addAppSetting(boolean async, String key, Boolean value) {
        SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        if (async)
            pref.edit().putBoolean(key, value).apply();
        else
            pref.edit().putBoolean(key, value).commit();
    }

    /**
     * Resolves the chosen name to a store id and saves it as "storeselected". Only a real change
     * of store resets the horizontal menu, reloads the current fragment, refreshes the open label,
     * shows the store name, empties the cart and hides the badge. Choosing the same store again
     * only rewrites the preference.
     */
    private static void chooseStore(CMSQLStore cmsqlStore, int position, String[] stores) {
        // -1, no row known, falls back to the first store.
        if (position == -1)
            position = 0;
        // stores holds names, so the id comes from a lookup by name in the store table.
        int storeid = cmsqlStore.getStoreByName(stores[position]).id;
        SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        pref.edit().putInt("storeselected", storeid).apply();
        if (storeid != Constants.STOREID) {
            horizontal_active_menu = -1;
            Constants.STOREID = storeid;
            MainActivity.reloadFragment();
            isOpened((TextView) ((MainActivity) con).findViewById(R.id.open));
            Toast.makeText(con, stores[position], Toast.LENGTH_SHORT).show();
            // The cart is replaced by a new empty list, because prices and stock belong to the old
            // store.
            detailedOrders = new ArrayList<>();
            ((MainActivity) con).runOnUiThread(new Runnable() {
                public void run() {
                    badge.hide();
                }
            });
        }
    }

    /**
     * Used when no store index is saved. With routing method "3", it hides takeaway and shows a
     * dialog that cannot be dismissed and lists the stores, and the choice goes through
     * chooseStore. With any other routing method, the first store becomes STOREID and no dialog
     * appears.
     */
    private void getUserChoice() {
        final CMSQLStore cmsqlStore = new CMSQLStore(con);
        final ArrayList<CMStore> stores = cmsqlStore.getStores();
        CMSetting cmSetting = new CMSQLSetting(con).getSettingByName("enabled");
        CMSetting routing = new CMSQLSetting(con).getSettingByName("routine_method");
        // Routing method "3" means the user picks the store. The same test appears in
        // storesEnabled.
        if (routing != null && routing.value.equals("3")) {
            Constants.show_takeaway = false;
            ArrayList<String> store_names = new ArrayList<>();
            for (CMStore store : stores) {
                store_names.add(store.name);
            }
            final String[] stores_text = store_names.toArray(new String[store_names.size()]);
            // Shown only while no index exists and no choice has been made in this process, so
            // repeated calls do not stack dialogs.
            if (select_store_index == -1 && !choosed) {
                AlertDialog.Builder adb = new AlertDialog.Builder(con);
                // Row 0 starts ticked, so Ok without a tap picks the first store.
                adb.setSingleChoiceItems(stores_text, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int n) {
                        select_store_index = n;
                    }
                });
                adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        choosed = true;
                        // The row shown ticked, also when Ok is pressed without tapping one.
                        select_store_index = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // commit() writes synchronously, so storesEnabled sees the index on its
                        // next call.
                        con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE).edit().
                                putInt("select_store_index", select_store_index).commit();
                        chooseStore(cmsqlStore, select_store_index, stores_text);
                    }
                });
                adb.setTitle("Επέλεξε Κατάστημα");
                // Not cancelable, so the dialog can only close through Ok with a store picked.
                adb.setCancelable(false);
                adb.show();
            }
        } else if (stores.size() > 0)
            Constants.STOREID = stores.get(0).id;
    }

    /**
     * Fills the store spinner and makes its RelativeLayout parent visible, but only with routing
     * method "3". It returns true only when stores exist, the "enabled" setting is "1" and routing
     * is "3". For any other routing it returns false and leaves the spinner untouched.
     */
    public static boolean storesEnabled(final Spinner spinner) {
        CMSetting cmSetting = new CMSQLSetting(con).getSettingByName("enabled");
        boolean enabled = false;
        CMSetting routing = new CMSQLSetting(con).getSettingByName("routine_method");
        if (routing != null && routing.value.equals("3")) {
            final SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
            final CMSQLStore cmsqlStore = new CMSQLStore(con);
            final ArrayList<CMStore> stores = cmsqlStore.getStores();
            ArrayList<String> store_names = new ArrayList<>();
            for (CMStore store : stores) {
                store_names.add(store.name);
            }
            final String[] stores_text = store_names.toArray(new String[store_names.size()]);
            // Falls back to the index saved by the dialog or by an earlier spinner choice.
            if (select_store_index == -1)
                select_store_index = pref.getInt("select_store_index", -1);
            Log.d("CM Delivery APi", "select_store_index " + select_store_index);
            ((RelativeLayout) spinner.getParent()).setVisibility(View.VISIBLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(con, R.layout.layout_store_spinner_item, stores_text);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // Preselecting bumps check so that listener events start being handled. setSelection
            // without animate is applied at the next layout, which delivers one onItemSelected
            // callback to the listener set below.
            if (select_store_index >= 0) {
                // With a saved store, the gate is raised so later user selections are acted on,
                // and the saved row is shown preselected.
                check++;
                spinner.setSelection(select_store_index);
                spinner.setTag(R.id.pos, select_store_index);
            }
            // Example of the gate: with a saved index of 2 and the gate at 1, a callback reporting
            // row 0 sets the gate to 2 and reselects row 2. The callback for row 2 then saves it
            // and calls chooseStore, which changes nothing else if that store is already STOREID.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Object tag = spinner.getTag();
                    Log.d("CM Delivery APi", "//select_store_index " + select_store_index + " Check " +
                            check + " position " + position);
                    // A gate value of 0 means no store has been set up yet, so callbacks are
                    // ignored.
                    if (check != 0) {
                        if (tag == null || (Integer.parseInt(tag.toString()) != position)) {
                            // Nothing is saved until some index exists, either from the dialog or
                            // from preferences.
                            if (select_store_index != -1) {
                                if (check == 1) {
                                    check = 2;
                                    parent.setSelection(select_store_index);
                                } else {
                                    // Each later selection is saved synchronously before the store
                                    // switch runs.
                                    select_store_index = position;
                                    pref.edit().putInt("select_store_index", position).commit();
                                    chooseStore(cmsqlStore, position, stores_text);
                                    spinner.setTag(R.id.pos, position);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // routing is known to be non-null and "3" here, so the remaining conditions are the
            // store count and the "enabled" flag.
            enabled = (stores.size() > 0 && cmSetting != null && cmSetting.value.equals("1") && routing.value.equals("3"));
        }
        return enabled;
    }

    /**
     * Records a matched hours type. The first match stores its type and returns false. A later
     * match of a different type sets 2 and returns true, telling the caller to stop. Example: from
     * -1, type 0 gives 0, then type 1 gives 2 and returns true. The same type twice leaves the
     * value unchanged.
     */
    public static boolean updateOpenedType(int type) {
        boolean found = false;
        if (opened_type > -1 && opened_type != type) {
            opened_type = 2;
            found = true;
        } else
            opened_type = type;
        return found;
    }

    /**
     * lists is keyed by type * 7 + day with day 1..7, so type 0 uses keys 1..7 and type 1 uses
     * keys 8..14. Keys 15..21 are defaults for a day. Example: type 1 on Wednesday (day 3) looks
     * up key 10 and falls back to key 17. With no row at all, it matches nothing and opened_type
     * is left alone.
     */
    public static void checkStoreOpen(HashMap<Integer, ArrayList<CMWorkingHour>> lists, String time, int day, int type, boolean lastrowOnly) {
        ArrayList<CMWorkingHour> list;
        if (lists != null && lists.containsKey((type * 7) + day))
            list = lists.get((type * 7) + day);
        else if (lists != null && lists.containsKey(day + 14))
            list = lists.get(day + 14); //Default time
        else
            list = new ArrayList<CMWorkingHour>();
        if (!lastrowOnly) {
            // Each range of the day is tried in order, and the loop stops once both types have
            // matched.
            for (CMWorkingHour workingHour : list) {
                int _type = workingHour.type;
                // Times are compared as text, which orders correctly only when both sides are
                // zero-padded with the same layout. Both ends are inclusive.
                if (time.compareTo(workingHour.from_time) >= 0 && time.compareTo(workingHour.to_time) <= 0) {
                    if (updateOpenedType(_type))
                        break;
                } else if (time.compareTo(workingHour.from_time) >= 0 && workingHour.from_time.compareTo(workingHour.to_time) >= 0) {
                    // Range that passes midnight
                    if (updateOpenedType(_type))
                        break;
                }
            }
        } else {
            // Yesterday's check looks only at the last range of the day, and only when that range
            // passes midnight.
            if (list.size() > 0) {
                CMWorkingHour workingHour = list.get(list.size() - 1);
                // Example: yesterday's last range is 18:00-02:00 and the time is 01:30. to_time is
                // not after from_time and 01:30 is not after 02:00, so the store counts as open.
                if (workingHour.to_time.compareTo(workingHour.from_time) <= 0 && time.compareTo(workingHour.to_time) <= 0) {
                    // Records the type passed in rather than the row's own type.
                    updateOpenedType(type);
                }
            }
        }
    }

    /**
     * Refreshes minimum_cost and opened_type and shows the given label only when the store is
     * closed. A calendar row for today's "dd/MM" takes precedence over weekly hours: status 1
     * means closed, and any other status means open with type 2. Without such a row, today's
     * ranges of types 0 and 1 are checked, then yesterday's overnight ranges.
     */
    public static void isOpened(final TextView button) {
        CMSetting minCost = new CMSQLSetting(con).getSettingByName("min_order_delivery_value");
        if (minCost != null)
            minimum_cost = minCost.value;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String time = dateFormat.format(calendar.getTime());
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. After this step Monday is 1 and Sunday is
        // 7, which is the numbering the hours keys use.
        if (--day == 0) day = 7;
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM", Locale.getDefault());
        String today = dateFormat2.format(calendar.getTime());
        CMSQLCalendar cmsqlCalendar = new CMSQLCalendar(con.getApplicationContext());
        ArrayList<CMCalendar> calendars = cmsqlCalendar.getCalendarsToday(today);
        if (calendars.size() > 0) {
            // Only the first calendar row for today is considered.
            CMCalendar cmCalendar = calendars.get(0);
            if (cmCalendar.status == 1) {
                // A calendar status of 1 closes the store for the day.
                opened_type = -1;
                ((MainActivity) con).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setVisibility(View.VISIBLE);

                    }
                });
            } else {
                ((MainActivity) con).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        button.setVisibility(View.GONE);

                    }
                });
                opened_type = 2;
            }
        } else {
            CMSQLWorkingHour sqlworking = new CMSQLWorkingHour(con.getApplicationContext());
            HashMap<Integer, ArrayList<CMWorkingHour>> lists = sqlworking.getWorkingHours();
            //First check today
            opened_type = -1;
            // Reset first so updateOpenedType treats the first match as the only one.
            checkStoreOpen(lists, time, day, 0, false);
            checkStoreOpen(lists, time, day, 1, false);
            if (opened_type == -1) {
                // Steps back to yesterday, where Monday (1) wraps to Sunday (7).
                if (--day == 0) day = 7;
                checkStoreOpen(lists, time, day, 0, true);
                checkStoreOpen(lists, time, day, 1, true);
            }
            if (opened_type == -1) {
                // This branch sets visibility directly, unlike the calendar branch, so it must run
                // on the UI thread.
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The clicked view's tag must be an Integer store id. The gallery screen receives the first
     * static page's HTML, or "" when there is none.
     */
    public void findUs(View v) {
        final int storeid = (Integer) v.getTag();
        String title = getResources().getString(R.string.menu_gallery);
        String html_code = "";
        if(static_pages.containsKey(R.id.menu_static_page1))
            html_code = static_pages.get(R.id.menu_static_page1).get(1);
        replaceFragment(Store.newInstance(getString(R.string.menu_gallery), html_code, storeid));
    }

    /**
     * Plain cart total with no discounts. Example: one line at 4.50 with 0.50 extras and amount 2
     * gives 10.00.
     */
    public double findCost() {
        double cost = 0;
        for (DetailedOrder order : detailedOrders) {
            cost += (order.price + order.extra_price) * order.amount;
        }
        return cost;
    }

    /**
     * Click handler from a layout that passes the shared preferences to RateFeature.
     */
    public void rateApp(View v) {
        SharedPreferences pref = this.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        RateFeature feature = new RateFeature(con);
        feature.rateAction(pref);
    }

    /**
     * forceUpdate clears the "updated" preference and sets the base class's firsttime back to 2
     * before initiliaze runs. An analytics custom event is logged on every call.
     */
    public void reloadData(boolean forceUpdate) {
        //Load the settings
        SharedPreferences pref = this.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        Answers.getInstance().logCustom(new CustomEvent("Anomaly")
                .putCustomAttribute("Test", "ReloadData"));
        if (forceUpdate) {
            pref.edit().putBoolean("updated", false).apply();
            CMBaseActivity.firsttime = 2;
        }
        initiliaze();
    }

    /**
     * Null is ignored. The open label is refreshed on every navigation. Back-stack entries are
     * added, and the web page already shown is not reopened.
     */
    public void replaceFragment(Fragment new_fragment) {
        if (new_fragment != null) {
            // The open label is refreshed on every navigation, so opening hours shown stay
            // current.
            this.isOpened((TextView) this.findViewById(R.id.open));
            // Read before the transaction so the checks below compare the screen being left with
            // the new one.
            Fragment old_frag = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            FragmentTransaction transaction = this.getSupportFragmentManager()
                    .beginTransaction();
            // Enter, exit, pop-enter and pop-exit animations: forward moves slide left and Back
            // slides right.
            transaction.setCustomAnimations(
                    R.anim.slide_in_from_right, R.anim.slide_out_to_left,
                    R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            // The tag is the simple class name. getClass().toString() gives "class
            // gr.selratro.crescento.Cart", and the last dot-separated part, "Cart", is used.
            String[] class_name_parts = new_fragment.getClass().toString().split("\\.");
            String tag = class_name_parts[class_name_parts.length - 1];
            // The class-name tag lets other code find a fragment by name through
            // findFragmentByTag.
            transaction.replace(R.id.fragment_container, new_fragment, tag);
            if (old_frag != null && !old_frag.getClass().toString().equals(new_fragment.getClass().toString()) ||
                    !(new_fragment instanceof AddToCart)) {
            }
            if (old_frag != null && old_frag instanceof Cart && new_fragment instanceof Profil) {
            }
            // Going from Profil to Address queues a pop of the top back-stack entry before this
            // transaction is committed.
            if (old_frag != null && old_frag instanceof Profil && new_fragment instanceof Address) {
                this.getSupportFragmentManager().popBackStack();
            }
            boolean addtoBackstack = true;
            // The WebViewFrag already shown is not opened again: tapping the same static page
            // twice leaves the screen and the back stack as they are.
            if (old_frag != null && old_frag instanceof WebViewFrag && new_fragment instanceof WebViewFrag) {
                String prevTitle = ((WebViewFrag) old_frag).title;
                String newTitle = ((WebViewFrag) new_fragment).title;
                addtoBackstack = !prevTitle.equals(newTitle);
            }
            // The transaction is dropped without commit, so neither the screen nor the back stack
            // changes.
            if (!addtoBackstack)
                return;
            // Every committed replacement goes on the back stack, so Back returns to the previous
            // screen.
            transaction.addToBackStack(null);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
        }
    }

    /**
     * Adds without a back-stack entry. openHomePage uses it, so Back from the home page does not
     * return to an empty container. The tag is built from the simple class name, as in
     * replaceFragment.
     */
    public void addFragment(Fragment new_fragment) {
        Log.d("CM Delivery APi", new_fragment.getClass().toString());
        String[] class_name_parts = new_fragment.getClass().toString().split("\\.");
        String tag = class_name_parts[class_name_parts.length - 1];
        Log.d("CM Delivery APi", tag);
        this.getSupportFragmentManager()
                .beginTransaction().add(R.id.fragment_container, new_fragment, tag).commit();
    }

    /**
     * Saves the cart as the single order with status 0, which onCreate turns back into cart lines.
     * Lines with a set are left out by createOrderProductData, so only plain lines are saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyApplication.activityPaused();
        paused = true;
        CMSQLOrder sqlorder = new CMSQLOrder(con);
        // The previous draft is deleted first, so the table holds at most one status-0 order from
        // here.
        CMOrder order = sqlorder.getOrderByInt("status", 0);
        if (order != null) {
            sqlorder.deleteOrderByID(order.id);
        }
        CMOrder neworder = new CMOrder();
        String products_data = MainActivity.createOrderProductData("");
        neworder.status = 0;
        neworder.products_data = products_data;
        System.out.println("Test2=" + products_data);
        new CMSQLOrder(con).addOrder(neworder);
        Log.d("MESSAGE", "On Pause: " + paused);
    }

    /**
     * Refreshes the open label each time the screen returns, since the time may have crossed an
     * opening boundary while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        this.isOpened((TextView) this.findViewById(R.id.open));
        paused = false;
        // Reconnects after the client has dropped, for example after the activity was in the
        // background.
        if (!mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
        Log.d("MESSAGE", "On Resume: " + paused);
    }

    /**
     * Resets firsttime so a new instance restores the saved cart again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
        Log.d("CM Delivery APi", "ONDESTROY");
        firsttime = 2;
    }

    /**
     * Refreshes the sales, social, static-page and loyalty settings, then shows every drawer item
     * and hides those the settings do not support. Of the three catalog entries, only the one
     * named by menuController stays visible, unless the customer is a sales account, in which case
     * all three stay. The selectedStore argument is not read here.
     */
    public Menu reloadMenu(final int selectedStore, NavigationView navigationView) {
        menu = navigationView.getMenu();
        ArrayList<Integer> itemsToBeDeleted = new ArrayList<>();
        // Must run before the loop, because the catalog branches below read
        // Constants.sales_account.
        getSalesAccounts();
        getSocial();
        getStaticPages();
        getLoyalty();
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            item.setVisible(true);
            String title = item.getTitle().toString();
            if (item.getItemId() == R.id.menu_catalog) {
                if (menuController.equals("ListCategories")) {
                    // catalog_frag is static and created only once, so later calls keep the first
                    // instance.
                    if (catalog_frag == null) {
                        menuitemId = R.id.menu_catalog;
                        catalog_frag = ListCategories.newInstance();
                    }
                } else if (!Constants.sales_account) {
                    itemsToBeDeleted.add(i);
                }
            } else if (item.getItemId() == R.id.menu_catalog2) {
                if (menuController.equals("TableCategories")) {
                    if (catalog_frag == null) {
                        menuitemId = R.id.menu_catalog2;
                        catalog_frag = TableCategories.newInstance();
                    }
                } else if (!Constants.sales_account) {
                    itemsToBeDeleted.add(i);
                }
            }else if (item.getItemId() == R.id.menu_catalog3) {
                if (menuController.equals("HorizontalListCategories")) {
                    if (catalog_frag == null) {
                        menuitemId = R.id.menu_catalog3;
                        catalog_frag = HorizontalListCategories.newInstance();
                    }
                } else if (!Constants.sales_account) {
                    itemsToBeDeleted.add(i);
                }
            } else if (item.getItemId() == R.id.menu_search) {
                // The search item is hidden when "retail_version" is "0" or missing, since missing
                // defaults to "0".
                if (cmsqlSetting.getSettingByName("retail_version", "0").equals("0"))
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_sticky_message
                    && !static_pages.containsKey(R.id.menu_sticky_message)) {
                itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_social_media1) {
                if (social_media.containsKey(R.id.menu_social_media1)) {
                    // The drawer title is the setting name, which openSocialMedia also uses to
                    // choose the intent.
                    String social_title = social_media.get(R.id.menu_social_media1).get(0);
                    item.setTitle(social_title);
                } else
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_social_media2) {
                if (social_media.containsKey(R.id.menu_social_media2)) {
                    String social_title = social_media.get(R.id.menu_social_media2).get(0);
                    item.setTitle(social_title);
                } else
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_social_media3) {
                if (social_media.containsKey(R.id.menu_social_media3)) {
                    String social_title = social_media.get(R.id.menu_social_media3).get(0);
                    item.setTitle(social_title);
                } else
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_social_media4) {
                if (social_media.containsKey(R.id.menu_social_media4)) {
                    String social_title = social_media.get(R.id.menu_social_media4).get(0);
                    item.setTitle(social_title);
                } else
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_social_media5) {
                if (social_media.containsKey(R.id.menu_social_media5)) {
                    String social_title = social_media.get(R.id.menu_social_media5).get(0);
                    item.setTitle(social_title);
                } else
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_gallery) {
              // The gallery is hidden only when there are no static pages and no sticky message.
              if(static_pages.size() == 0)
                  itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_static_page1) {
                if (static_pages.containsKey(R.id.menu_static_page1)){
                    // A static page with an empty title is hidden even if it has HTML.
                    if(static_pages.get(R.id.menu_static_page1).get(0).length() > 0)
                        item.setTitle(static_pages.get(R.id.menu_static_page1).get(0));
                    else
                        itemsToBeDeleted.add(i);
                }
                else
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_static_page2) {
                if (static_pages.containsKey(R.id.menu_static_page2)){
                    if(static_pages.get(R.id.menu_static_page2).get(0).length() > 0)
                        item.setTitle(static_pages.get(R.id.menu_static_page2).get(0));
                    else itemsToBeDeleted.add(i);
                }
                else
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_static_page3) {
                if (static_pages.containsKey(R.id.menu_static_page3)){
                    if(static_pages.get(R.id.menu_static_page3).get(0).length() > 0)
                        item.setTitle(static_pages.get(R.id.menu_static_page3).get(0));
                    else itemsToBeDeleted.add(i);
                }
                else
                    itemsToBeDeleted.add(i);
            } else if (item.getItemId() == R.id.menu_transactions) {
                // The loyalty transactions item follows the "active" setting read by getLoyalty.
                if (!Constants.loyaltySystem) {
                    itemsToBeDeleted.add(i);
                }
            } else if (title.equals(""))
                itemsToBeDeleted.add(i);
        }
        // Items are hidden after the loop, by the positions collected inside it.
        for (Integer index : itemsToBeDeleted) {
            menu.getItem(index).setVisible(false);
        }
        return menu;
    }

    /**
     * Loads special prices, then adds the home page chosen by "app_home_page": "offers",
     * "home_page", or, for any other non-"menu" value, the sticky message when one exists. "menu"
     * or no setting opens catalog_frag, so reloadMenu must have created it before this runs.
     * Finally, the location permission is requested when it is missing.
     */
    private void openHomePage(SharedPreferences pref) {
        this.specialPrices();
        // Falls back to the application context when con has not been set yet.
        if (con == null)
            con = this.getApplicationContext();
        firstorder = pref.getBoolean("firstorder", false);
        if (message_frag == null) {
            CMSetting cmSetting = new CMSQLSetting(con).getSettingByName("app_home_page");
            if (cmSetting != null && cmSetting.value != null &&
                    !cmSetting.value.equals("menu")) {
                if (cmSetting != null && cmSetting.value.equals("offers")) {
                    this.addFragment(ListOffers.newInstance());
                    toBeChecked = 1;
                } else if (cmSetting != null && cmSetting.value.equals("home_page")) {
                    this.addFragment(retail_home.newInstance());
                    toBeChecked = 3;
                } else if (static_pages.containsKey(R.id.menu_sticky_message)){
                    String title = static_pages.get(R.id.menu_sticky_message).get(0);
                    String html_code = static_pages.get(R.id.menu_sticky_message).get(1);
                    this.addFragment(WebViewFrag.newInstance(title, html_code));
                }
            } else {
                this.addFragment(catalog_frag);
                toBeChecked = 2;
            }
        } else {
            // A pending message takes precedence over every home page setting.
            toBeChecked = 10;
            this.addFragment(message_frag);
            message_frag = null;
        }
        // The permission is requested only when it is missing and no rationale should be shown.
        // When a rationale is due, nothing is asked here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
     * Marks a sales account when the first stored customer's email equals any value in the "sales"
     * setting group. A null group, no customers or no match all give false.
     */
    void getSalesAccounts() {
        //Find Email
        ArrayList<CMSetting> settings = cmsqlSetting.getSettings("setting_group", "sales");
        //If no email are defined
        if (settings == null)
            Constants.sales_account = false;
        else {
            // Only the first customer row is compared.
            ArrayList<CMCustomer> customers = new CMSQLCustomer(this.getApplicationContext()).getCustomers("", "", 0, 0);
            if (customers.size() != 0) {
                String email = customers.get(0).email;
                for (CMSetting setting : settings) {
                    if (email.equals(setting.value)) {
                        Constants.sales_account = true;
                        return;
                    }
                }
                Constants.sales_account = false;
            } else
                Constants.sales_account = false;
        }
    }

    /**
     * The loyalty system is on only when the "active" setting is exactly "1".
     */
    void getLoyalty() {
        CMSetting settings = cmsqlSetting.getSettingByName("active");
        if (settings != null && settings.value.equals("1"))
            Constants.loyaltySystem = true;
        else
            Constants.loyaltySystem = false;
    }

    /**
     * The first three settings in the "app_static_page" group become pages 1 to 3, using the
     * setting name as title and its value as HTML. Further settings are skipped, because count
     * stays at 4. The sticky message entry is added only when that group exists, and its title
     * comes from the stickymessage string.
     */
    void getStaticPages() {
        ArrayList<CMSetting> settings = cmsqlSetting.getSettings("setting_group", "app_static_page");
        if (settings != null) {
            Log.d("CM Delivery APi", "GET SETTINGS");
            int count = 1;
            // Entries are added to the map and never cleared, so a setting removed later keeps its
            // old entry until the activity is recreated.
            for (CMSetting setting : settings) {
                ArrayList<String> values = new ArrayList<>();
                values.add(setting.name);
                values.add(setting.value);
                Log.d("CM Delivery APi", "Value: " + setting.value);
                int key = 0;
                switch (count) {
                    case 1:
                        key = R.id.menu_static_page1;
                        break;
                    case 2:
                        key = R.id.menu_static_page2;
                        break;
                    case 3:
                        key = R.id.menu_static_page3;
                        break;
                    default:
                        continue;
                }
                static_pages.put(key, values);
                ++count;
            }
            CMSetting settingStickymessage = cmsqlSetting.getSettingByName("app_sticky_message");
            if (settingStickymessage != null) {
                ArrayList<String> values = new ArrayList<>();
                values.add(getString(R.string.stickymessage));
                values.add(settingStickymessage.value);
                static_pages.put(R.id.menu_sticky_message, values);
            }
        }
    }

    /**
     * The first five settings in "app_social_media" become the five social drawer items. The name
     * (for example "Facebook" or "Instagram") is both the drawer title and the key openSocialMedia
     * switches on.
     */
    void getSocial() {
        ArrayList<CMSetting> settings = cmsqlSetting.getSettings("setting_group", "app_social_media");
        if (settings != null) {
            Log.d("CM Delivery APi", "GET SETTINGS");
            int count = 1;
            for (CMSetting setting : settings) {
                ArrayList<String> values = new ArrayList<>();
                values.add(setting.name);
                values.add(setting.value);
                Log.d("CM Delivery APi", "Value: " + setting.value);
                int key = 0;
                switch (count) {
                    case 1:
                        key = R.id.menu_social_media1;
                        break;
                    case 2:
                        key = R.id.menu_social_media2;
                        break;
                    case 3:
                        key = R.id.menu_social_media3;
                        break;
                    case 4:
                        key = R.id.menu_social_media4;
                        break;
                    case 5:
                        key = R.id.menu_social_media5;
                        break;
                    default:
                        continue;
                }
                social_media.put(key, values);
                ++count;
            }
        }
    }

    /**
     * Prompts when the installed versionName is older than "current_android_version". Nothing
     * happens unless both settings exist. "required_android_upgrade" = "false" offers a Later
     * button; any other value leaves only Now, and the dialog cannot be cancelled.
     */
    private void checkForupdates() {
        CMSetting version_setting = new CMSQLSetting(con).getSettingByName("current_android_version");
        CMSetting required_version_setting = new CMSQLSetting(con).getSettingByName("required_android_upgrade");
        if (version_setting != null && required_version_setting != null) {
            // When the installed package cannot be looked up, no prompt is shown.
            final String package_name = this.getPackageName();
            PackageInfo pInfo;
            try {
                pInfo = this.getPackageManager().getPackageInfo(package_name, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            String version = pInfo.versionName;
            // Compared part by part, as numbers where both parts are: "2.3" against "2.4" triggers
            // the prompt, "2.10" against "2.9" does not.
            String[] installed = version.split("\\."), current = version_setting.value.split("\\.");
            // Missing parts count as "0", so "2.3" and "2.3.0" are equal and trigger no prompt. A
            // part that is not all digits is compared as text.
            int order = 0;
            for (int i = 0; order == 0 && i < Math.max(installed.length, current.length); i++) {
                String part = i < installed.length ? installed[i] : "0";
                String other = i < current.length ? current[i] : "0";
                order = part.matches("\\d+") && other.matches("\\d+")
                        ? Long.compare(Long.parseLong(part), Long.parseLong(other)) : part.compareTo(other);
            }
            // Only an installed version older than the configured one prompts. Equal or newer
            // versions return silently.
            if (order < 0) {
                if (required_version_setting.value.equals("false")) {
                    new AlertDialog.Builder(con)
                            .setTitle(con.getResources().getString(R.string.update_version_title))
                            .setMessage(con.getResources().getString(R.string.update_version_required_no))
                            .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Tries the store app's market scheme first and falls back
                                        // to the web page when no app handles it.
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW
                                                , Uri.parse("market://details?id=" + package_name)));
                                    } catch (ActivityNotFoundException anfe) {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW
                                                , Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                                    }
                                }
                            })
                            .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show().setCancelable(false);
                } else {
                    new AlertDialog.Builder(con)
                            .setTitle(con.getResources().getString(R.string.update_version_title))
                            .setMessage(con.getResources().getString(R.string.update_version_required_yes))
                            .setPositiveButton(R.string.now, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW
                                                , Uri.parse("market://details?id=" + package_name)));
                                    } catch (ActivityNotFoundException anfe) {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW
                                                , Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
                                    }
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show().setCancelable(false);
                }
            }
        }
    }

    /**
     * Nothing changes when the location permission is granted or refused; the result only returns.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.d("CM Delivery APi", "onRequestPermissionsResult Runing");
        switch (requestCode) {
            case PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }

    /**
     * Request code 1000 is forwarded to an AddressMap in the container, whatever the result code.
     * Every other code goes to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (frag instanceof AddressMap) {
                ((AddressMap) frag).getUserLocation();
            }
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below. The static con fields are set before checkForupdates and
        // reloadData, which use them. reloadMenu creates catalog_frag before openHomePage may add
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //GET CONTEXT
        Context app_context = MyApplication.getContext();
        if (app_context == null)
            app_context = this;

        // Created first, because reloadData and reloadMenu read settings through it.
        cmsqlSetting = new CMSQLSetting(app_context);

        // Places and location APIs for address screens. The connection is started here and kept up
        // by onResume.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this).build();
        mGoogleApiClient.connect();

        //GLOBAL VARIABLES
        BaseFragment.con = this;
        CMBaseActivity.con = this;
        con = this;
        //Check for updates
        checkForupdates();
        //Load the settings
        reloadData(false);

        //ACTION BAR & TOOLBAR + LOGO IMAGE ON TOOLBAR
        ImageView logo = (ImageView) this.findViewById(R.id.logo);
        // Tapping the logo opens the catalog unless a fragment of the same class is already shown.
        // It relies on catalog_frag having been created by reloadMenu.
        logo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Fragment old_frag = MainActivity.this.getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
                if (!(old_frag.getClass().toString().equals(catalog_frag.getClass().toString())))
                    MainActivity.this.replaceFragment(catalog_frag);
            }
        });
        // Images are cached in memory and on disk, so the logo, background and header load once
        // per URL.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .build();
        ImageLoader.getInstance().displayImage(Constants.assetURL + "logo.png", logo, options);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ImageLoader.getInstance().displayImage(Constants.assetURL + "background_portrait.jpg",
                    (ImageView) findViewById(R.id.background_image), options);
        } else {
            ImageLoader.getInstance().displayImage(Constants.assetURL + "background.jpg",
                    (ImageView) findViewById(R.id.background_image), options);
        }
        // Applies the bold font to the open label, then sets its visibility for the current time.
        RobotoFont.setRobotoFontBold(this, findViewById(R.id.open));
        isOpened((TextView) findViewById(R.id.open));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        // Shared through Constants so other classes read the same preferences file.
        Constants.pref = pref;
        productsList = pref.getInt("listProducts", 0);
        basketType = pref.getInt("basketType", 0);
        // Must be read before reloadMenu, which decides the catalog layout from it.
        menuController = pref.getString("menu", "HorizontalListCategories");
        //Refresh System Settings
        CMApiClient2.getSystemSettings(con);
        //Select Store
        int selectedStore = pref.getInt("select_store_index", select_store_index);
        // Without a saved index, the store dialog runs. With one, the spinner gate is raised so
        // later spinner choices are acted on.
        if (selectedStore == -1)
            getUserChoice();
        else
            check++;
        ////////////////////////////////////// BADGE & FRAGMENT CONTAINER & // CLICK FAB BUTTON
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The basket button. It opens the cart and carries the count badge created below.
        ImageView fab = (ImageView) findViewById(R.id.fab);
        if (basketType == 1)
            fab.setBackgroundResource(R.drawable.toolbar_basket_type1);
        else {

            fab.setBackgroundResource(R.drawable.button_background);
            // This changes the static default margin, which affects every BadgeView created
            // afterwards.
            BadgeView.DEFAULT_MARGIN_DIP = 1;
        }
        fab.setColorFilter(ContextCompat.getColor(con, R.color.ToolbarBasketImageTint));
        CMSetting fab_transparent = cmsqlSetting.getSettingByName("transparrent_fab");
        // A setting value of "1" makes the basket button fully transparent while it stays
        // clickable.
        if (fab_transparent != null && fab_transparent.value.equals("1")) {
            fab.setAlpha(0);
        }
        // Static badge colours are set just before the badge is created.
        BadgeView.DEFAULT_BADGE_COLOR = ContextCompat.getColor(con, R.color.ToolbarBasketNumberBG);
        BadgeView.DEFAULT_TEXT_COLOR = ContextCompat.getColor(con, R.color.ToolbarBasketNumberText);
        badge = new BadgeView(this, fab);
        CMSetting system_live = cmsqlSetting.getSettingByName("system_live");
        // Any value other than "0" turns live mode on. This code only sets it to true and never
        // back to false.
        if (system_live != null && !system_live.value.equals("0")) {
            Constants.SYSTEM_LIVE = true;
        }
        // Shadows the static con, so the rest of onCreate uses the application context for
        // database access.
        Context con = getApplicationContext();
        // The cart opens only when it has lines and is not already shown; an empty cart shows a
        // toast instead.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (detailedOrders.size() > 0) {
                    Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (!(frag instanceof Cart))
                        replaceFragment(Cart.newInstance());
                } else
                    showToast(getString(R.string.cart_empty), true);
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout content = (LinearLayout) findViewById(R.id.content_main);
        // The content width follows the screen width, less 32.
        content.getLayoutParams().width = new CMDeviceInfo(this.getApplicationContext()).getScreenWidth() - 32;
        content.requestLayout();
        fab.setLayoutParams(params);
        ////////////////////////////////// SIDE MENU
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The keyboard is hidden whenever the drawer opens or closes, so it does not cover the
        // menu.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                hideSoftKeyboard(MainActivity.this);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                hideSoftKeyboard(MainActivity.this);
            }
        };
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        ImageView header = (ImageView) navigationView.getHeaderView(0).findViewById(R.id.menu_header);
        ImageLoader.getInstance().displayImage(Constants.assetURL + "menu_header.jpg", header, options);
        // Builds the drawer and catalog_frag before the home page is chosen below.
        menu = reloadMenu(pref.getInt("storeselected", -1), navigationView);

        ////////////////////////////////// SET STORE AND CUSTOMER
        ArrayList<CMStore> stores = new CMSQLStore(con).getStores();
        // STOREID comes from the saved "storeselected" preference, or from the first store when
        // none is saved.
        if (stores.size() > 0) {
            int storeid = stores.get(0).id;
            Constants.STOREID = pref.getInt("storeselected", storeid);
        }

        Constants.customerid = pref.getInt("customerid", 0);
        // Loyalty info is fetched only for a signed-in customer (id above 0) when loyalty is
        // active.
        if (Constants.customerid > 0) {
            CMSetting settings = cmsqlSetting.getSettingByName("active");
            if (settings != null && settings.value.equals("1")) {
                CMApiClient2.getLoyaltyInfo(con);
            }
        }
        /////////////////////////////////// RESTORE SAVED CART (DETAILED ORDERS)
        if (savedInstanceState == null && firsttime > 0) {
            CMSQLOrder sqlorder = new CMSQLOrder(con);
            CMOrder order = sqlorder.getOrderByInt("status", 0);
            if (order != null) {
                ListOrderItem orderitem = new ListOrderItem();
                orderitem.parseCMOrder(order);
                ListOrders.addAllItemToCart(con, orderitem, true);
                sqlorder.deleteOrderByID(order.id);
            }
        }
        /////////////////OPEN HOME PAGE
        if (frag == null) {
            firsttime = 0;
            openHomePage(pref);
        }

        // toBeChecked is used as a position in the drawer menu, so that position must exist.
        MenuItem item = menu.getItem(toBeChecked);
        item.setChecked(true);
        navigationView.setNavigationItemSelectedListener(this);
        // For 2 and 3, menuitemId keeps whatever id reloadMenu stored when it created
        // catalog_frag.
        if (toBeChecked == 1)
            menuitemId = R.id.menu_deals;
        else if (toBeChecked == 10)
            menuitemId = R.id.menu_messages;
        navigationView.setCheckedItem(menuitemId);
    }

    @Override
    public void onBackPressed() {
        // An open drawer closes first, so Back navigates only once the drawer is shut.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Click handler from a layout. The address is the view's text for a TextView and its tag
     * otherwise.
     */
    public void makeEmail(View v) {
        String email;
        if (v instanceof TextView) {
            email = ((TextView) v).getText().toString();
        } else {
            email = v.getTag().toString();
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        startActivity(intent);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * involved.
     */
    public void makeCall(View v) {
        String phone;
        if (v instanceof TextView) {
            phone = ((TextView) v).getText().toString();
        } else {
            phone = v.getTag().toString();
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public static Intent newFacebookIntent(PackageManager pm, String url) {
        Uri uri = Uri.parse(url);
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Does nothing when no view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null)
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    /**
     * Every item closes the drawer and hides the keyboard. Static pages show their stored title
     * and HTML, or an empty page when the entry is missing.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        new WebViewFragment();
        hideSoftKeyboard(this);
        String title, html_code;
        switch (id) {
            case R.id.menu_sticky_message:
                title = "";
                html_code="";
                if (static_pages.containsKey(R.id.menu_sticky_message)) {
                    title = static_pages.get(R.id.menu_sticky_message).get(0);
                    html_code = static_pages.get(R.id.menu_sticky_message).get(1);
                }
                replaceFragment(WebViewFrag.newInstance(title, html_code));
                break;
            case R.id.menu_deals:
                replaceFragment(ListOffers.newInstance());
                break;
            case R.id.menu_catalog:
                // A sales account gets a fresh instance of each catalog layout; other users get
                // the shared catalog_frag.
                if (Constants.sales_account) {

                    replaceFragment(ListCategories.newInstance());
                } else
                    replaceFragment(catalog_frag);
                break;
            case R.id.menu_catalog2:
                if (Constants.sales_account) {
                    replaceFragment(TableCategories.newInstance());
                } else
                    replaceFragment(catalog_frag);
                break;
            case R.id.menu_catalog3:
                if (Constants.sales_account) {
                    replaceFragment(HorizontalListCategories.newInstance());
                } else
                    replaceFragment(catalog_frag);
                break;
            case R.id.menu_search:
                replaceFragment(retail_home.newInstance());
                break;
            case R.id.menu_static_page1:
                title = "";
                html_code="";
                if (static_pages.containsKey(R.id.menu_static_page1)) {
                    title = static_pages.get(R.id.menu_static_page1).get(0);
                    html_code = static_pages.get(R.id.menu_static_page1).get(1);
                }
                replaceFragment(WebViewFrag.newInstance(title, html_code));
                break;
            case R.id.menu_static_page2:
                title = "";
                html_code="";
                if (static_pages.containsKey(R.id.menu_static_page2)) {
                    title = static_pages.get(R.id.menu_static_page2).get(0);
                    html_code = static_pages.get(R.id.menu_static_page2).get(1);
                }
                replaceFragment(WebViewFrag.newInstance(title, html_code));
                break;
            case R.id.menu_static_page3:
                title = "";
                html_code="";
                if (static_pages.containsKey(R.id.menu_static_page3)) {
                    title = static_pages.get(R.id.menu_static_page3).get(0);
                    html_code = static_pages.get(R.id.menu_static_page3).get(1);
                }
                replaceFragment(WebViewFrag.newInstance(title, html_code));
                break;
            case R.id.menu_gallery:
                 // The gallery receives the first static page's HTML, as findUs does.
                 title = getResources().getString(R.string.menu_gallery);
                 html_code = "";
                 if(static_pages.containsKey(R.id.menu_static_page1))
                    html_code = static_pages.get(R.id.menu_static_page1).get(1);
                replaceFragment(Store.newInstance(title, html_code));
                break;
            case R.id.menu_working_hours:
                replaceFragment(ListWorkingHours.newInstance());
                break;
            case R.id.menu_store:
                replaceFragment(ListStores.newInstance());
                break;
            case R.id.menu_profil:
                replaceFragment(Profil.newInstance());
                break;
            case R.id.menu_customer_addresses:
                replaceFragment(ListAddresses.newInstance());
                break;
            case R.id.menu_transactions:
                // Loyalty info is requested again before the transactions list opens.
                CMApiClient2.getLoyaltyInfo(con);
                replaceFragment(ListLoyaltyTransactions.newInstance());
                break;
            case R.id.menu_favourites:
                replaceFragment(ListFavorites.newInstance());
                break;
            case R.id.menu_history:
                replaceFragment(ListOrders.newInstance());
                break;
            case R.id.menu_messages:
                replaceFragment(ListMessages.newInstance());
                break;
            case R.id.menu_social_media1: {
                // Social items are hidden by reloadMenu when no entry exists, so the entry is read
                // without a check.
                ArrayList<String> values = social_media.get(R.id.menu_social_media1);
                openSocialMedia(values.get(0), values.get(1));
                break;
            }
            case R.id.menu_social_media2: {
                ArrayList<String> values = social_media.get(R.id.menu_social_media2);
                openSocialMedia(values.get(0), values.get(1));
                break;
            }
            case R.id.menu_social_media3: {
                ArrayList<String> values = social_media.get(R.id.menu_social_media3);
                openSocialMedia(values.get(0), values.get(1));
                break;
            }
            case R.id.menu_social_media4: {
                ArrayList<String> values = social_media.get(R.id.menu_social_media4);
                openSocialMedia(values.get(0), values.get(1));
                break;
            }
            case R.id.menu_social_media5: {
                ArrayList<String> values = social_media.get(R.id.menu_social_media5);
                openSocialMedia(values.get(0), values.get(1));
                break;
            }
            case R.id.menu_reload:
                reloadData(true);
                break;
            case R.id.menu_about:
                replaceFragment(About.newInstance());
                break;
            case R.id.app_close:
                // Ends the whole process, not just the activity.
                System.exit(0);
                break;
            default:
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Reload keeps the previous item checked, since it does not change the screen.
        if (id != R.id.menu_reload)
            prev_id = id;
        else
            navigationView.setCheckedItem(prev_id);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected.
        return true;
    }

    void openSocialMedia(String title, String url) {
        Intent browserIntent;
        switch (title) {
            case "Facebook":
                browserIntent = MainActivity.newFacebookIntent(con.getPackageManager(), url);
                break;
            case "Instagram":
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                break;
            default:
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                break;
        }
        boolean activityExists = !(browserIntent.resolveActivityInfo(this.getPackageManager(), 0) == null);
        try {
            Log.d("CM Delivery APi", activityExists +" "+ url);
            if (activityExists)
                startActivity(browserIntent);
            else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("fb://", "https://"))));
            }
        } catch (ActivityNotFoundException e) {
            Log.d("CM Delivery APi", "Den yparxei FACEBOOK");
        }
    }

    /**
     * Each attribute value list must hold five strings in the order title, key, label, mode,
     * value. A shorter list throws IndexOutOfBoundsException, which the JSONException catch does
     * not handle.
     */
    static JSONArray createAttributesData(DetailedOrder detailedOrder) {
        JSONArray attributes = new JSONArray();
        Collection<ArrayList<String> > list = detailedOrder.Attribute_values.values();
        ArrayList<ArrayList<String>> data = new ArrayList<>();
        data.addAll(list);
        try {
            for (int i = 0; i < data.size(); ++i) {
                JSONObject row = new JSONObject();
                ArrayList<String> attribute = data.get(i);
                row.put("title", attribute.get(0));
                row.put("key", attribute.get(1));
                row.put("label", attribute.get(2));
                row.put("mode", attribute.get(3));
                row.put("value", attribute.get(4));
                attributes.put(row);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return attributes;
    }

    /**
     * Only ingredients with a quantity other than 0 are listed. Numbers are written as strings,
     * and a null ingredientsData or list gives an empty array.
     */
    static JSONArray createIngredientsData(DetailedOrder detailedOrder) {
        JSONArray ingredients = new JSONArray();
        IngredientsData data = detailedOrder.ingredientsData;
        if (data != null) {
            try {
                if(data.ingredients != null) {
                    for (int i = 0; i < data.ingredients.size(); ++i) {
                        IngredientData ingredient = data.ingredients.get(i);
                        if (ingredient.quantity != 0) {
                            JSONObject row = new JSONObject();
                            row.put("id", ingredient.id);
                            row.put("title", ingredient.title);
                            row.put("quantity", ingredient.quantity + "");
                            row.put("default_qnt", ingredient.default_qnt + "");
                            row.put("add_cost", ingredient.add_cost + "");
                            row.put("remove_cost", ingredient.remove_cost + "");
                            ingredients.put(row);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ingredients;
    }

    /**
     * The product must exist in the local table. Example: price 4.50, extras 0.50 and amount 2
     * give "price" 5.0 and "price_total" 10.0.
     */
    static JSONObject createProductData(DetailedOrder detailedOrder) throws JSONException {
        CMSQLProduct sqlproduct = new CMSQLProduct(con);
        JSONObject product_data = new JSONObject();
        CMProduct product = sqlproduct.getProductByInt(detailedOrder.product_id);
        product_data.put("product_id", detailedOrder.product_id);
        product_data.put("categories", product.categories);
        product_data.put("title", product.title);
        product_data.put("price", detailedOrder.price + detailedOrder.extra_price);
        Log.d("CM Delivery APi", "Product price: " + detailedOrder.price + " Product Extra price: " + detailedOrder.extra_price);
        product_data.put("price_total", (detailedOrder.price + detailedOrder.extra_price) * detailedOrder.amount);
        product_data.put("short_description", product.short_description);
        product_data.put("long_description", "");
        product_data.put("allow_notes", product.allow_notes);
        product_data.put("product_quantity", detailedOrder.amount);
        product_data.put("product_comments", detailedOrder.notes);
        product_data.put("loyalty_item", detailedOrder.loyaltiitem);
        product_data.put("loyalty_points", detailedOrder.loyaltypoints);
        JSONArray attributes_data = createAttributesData(detailedOrder);
        product_data.put("product_attributes", attributes_data);
        JSONArray ingredients_data = createIngredientsData(detailedOrder);
        product_data.put("product_ingredients", ingredients_data);
        return product_data;
    }

    /**
     * Only lines without a set are written. A JSONException stops the loop and returns the lines
     * built so far. The gifts argument is not read.
     */
    static String createOrderProductData(String gifts) {
        JSONArray products_data = new JSONArray();
        try {
            for (DetailedOrder detailedOrder : detailedOrders) {
                if (detailedOrder.set == null) {
                    JSONObject product_data = createProductData(detailedOrder);
                    products_data.put(product_data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return products_data.toString();
    }

    // True when an activated offer other than types 1, 2 and 6 is marked as required
    public static boolean checkIfRequiredOffers() {
        boolean required = false;
        for(CMOffer offer : OffersActivated.values()) {
            if(offer != null && offer.offer_type != 1 && offer.offer_type != 2 &&
                    offer.offer_type != 6 && offer.required == 1) {
                required = true;
                break;
            }
        }
        return required;
    }
    /**
     * Example: cost 30, offer A (type 1) with a tier from 20 at 10% gives 27, and offer B with a
     * tier from 25 at 5.00 off gives 25. B has the lowest total, so B stays in OrderOffers and
     * OffersActivated, offer_title becomes B, and 25 is returned and stored in cost. With no
     * offers, cost is returned unchanged and nothing else is touched.
     */
    public static double checkForOffers(double cost) {
        ArrayList<CMOffer> offers = new CMSQLOffer(con).getOffers("", "", 0, 0);
        double temp_cost = cost;
        if (offers == null || offers.size() == 0)
            return cost;
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Zero-padded like the offers' hours, which parseDays compares as text.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date now = java.util.Calendar.getInstance().getTime();
        String date_text = date.format(now);
        String time_text = time.format(now);
        // Monday is 1 and Sunday is 7, the same numbering parseDays compares against "day".
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        if (day == 0)
            day = 7;
        CMOffer enabledOffer = null;
        // orders_count and firstorder are refreshed on every call, so type 6 applies only while
        // the orders table is empty.
        orders_count = new CMSQLOrder(con).getOrders("", "", 0, 0).size();
        firstorder = (orders_count == 0);
        Log.d("CM Delivery APi", "Order Count: " + orders_count);
        for (CMOffer offer : offers) {
            // Only the winner below stays activated, so an offer that no longer applies to the
            // cart is not sent with the order.
            if (offer.offer_type == 1 || offer.offer_type == 6)
                dropOffer(offer.title);
            boolean firstorder_enabled = (offer.offer_type == 6 && orders_count == 0);
            if ((offer.offer_type == 1 || firstorder_enabled) &&
                    parseDays(date_text, time_text, day, offer.offer_days, true)) {
                Log.d("OFFER", offer.title + " Check Offer vima 1 " + firstorder_enabled + " " + offer.offer_values);
                double parsedCost = parseValues(cost, offer.offer_values, offer.title, firstorder_enabled);
                // The comparison is strict, so on a tie the offer checked earlier stays the
                // winner.
                if (parsedCost < temp_cost) {
                    temp_cost = parsedCost;
                    enabledOffer = offer;
                }
            }
        }
        // parseValues adds every offer whose tier applies to OrderOffers; only the winner stays.
        for (CMOffer offer : offers)
            if ((offer.offer_type == 1 || offer.offer_type == 6) && offer != enabledOffer)
                dropOffer(offer.title);

        // enabledOffer is non-null whenever the cost changed, since only a strictly lower total
        // changes temp_cost.
        // parseValues names every offer it checks, so the title is set back to the winner's.
        if (temp_cost != cost) {
            OffersActivated.put(enabledOffer.title, enabledOffer);
            offer_title = enabledOffer.title;
        }
        ((MainActivity) con).cost = temp_cost;
        return temp_cost;
    }
    /**
     * Removes the offer of this title from OffersActivated and OrderOffers.
     */
    static void dropOffer(String title) {
        // Also used for titles not in the lists, which then remain unchanged.
        OffersActivated.remove(title);
        try {
            // An empty OrderOffers is read as an empty array.
            JSONArray offers = new JSONArray(OrderOffers.length() > 0 ? OrderOffers : "[]");
            JSONArray kept = new JSONArray();
            for (int i = 0; i < offers.length(); i++)
                if (!title.equals(offers.getJSONObject(i).getString("title")))
                    kept.put(offers.getJSONObject(i));
            // An empty result is stored as "", matching the "no offers" form parseValues tests
            // with length().
            OrderOffers = kept.length() > 0 ? kept.toString() : "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads type 4 offers active now into special_prices, in place of those loaded before.
     * offer_values must be a JSON array of objects with "itemid" and "price". A malformed offer is
     * skipped after logging.
     */
    public void specialPrices() {
        // Cleared first, so offers that are no longer active lose their prices even when none are
        // active now.
        special_prices.clear();
        ArrayList<CMOffer> offers = new CMSQLOffer(con).getOffersByType(4);
        if (offers == null || offers.size() == 0)
            return;
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date now = java.util.Calendar.getInstance().getTime();
        String date_text = date.format(now);
        String time_text = time.format(now);
        // Monday is 1 and Sunday is 7, as in checkForOffers.
        int day = java.util.Calendar.getInstance().get(
                java.util.Calendar.DAY_OF_WEEK);
        if (--day == 0)
            day = 7;
        if (day == -1)
            day = 0;
        for (CMOffer offer : offers) {
            Log.d("OFFER", "Check Offer vima 0");
            // Only offers active now contribute prices.
            if (parseDays(date_text, time_text, day, offer.offer_days, true)) {
                Log.d("OFFER", "OFFER ENABLED");
                try {
                    JSONArray values = new JSONArray(offer.offer_values);
                    Log.d("OFFER", "OFFER ENABLED WITH VALUES " + values.toString());
                    int valuesSize = values.length();
                    for (int i = 0; i < valuesSize; ++i) {
                        JSONObject value = values.getJSONObject(i);
                        Log.d("OFFER", "Value: " + value.toString());
                        SpecialPrice offer_item = new SpecialPrice();
                        offer_item.productid = value.getInt("itemid");
                        offer_item.offertitle = offer.title;
                        offer_item.newprice = value.getDouble("price");
                        offer_item.offerid = offer.id;
                        // Keyed by product id, so a later offer for the same product replaces the
                        // earlier price.
                        special_prices.put(offer_item.productid, offer_item);
                    }
                } catch (JSONException e) {
                    // A malformed offer stops at the bad entry; prices put before it stay.
                    e.printStackTrace();
                }
            }
        }
    }
    //Offer Type = 2 purchase gift
    public String checkForOffers(double cost, int offer_type) {
        ArrayList<CMOffer> offers = new CMSQLOffer(con).getOffersByType(offer_type);
        String gift = "";

        if (offers == null || offers.size() == 0)
            return "";
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date now = java.util.Calendar.getInstance().getTime();
        String date_text = date.format(now);
        String time_text = time.format(now);
        int day = java.util.Calendar.getInstance().get(
                java.util.Calendar.DAY_OF_WEEK);
        if (--day == 0)
            day = 7;
        if (day == -1)
            day = 0;
        for (CMOffer offer : offers) {
            Log.d("OFFER", "Check Offer vima 0");
            if (parseDays(date_text, time_text, day, offer.offer_days, true) && offer.offer_type == offer_type) {
                this.offer = offer;
                String freegift = parseGiftValues(cost, offer.offer_values, offer.title, offer.first_order);
                // An offer with no tier for this cost stays recorded with a null value, which
                // checkIfRequiredOffers ignores.
                if (freegift.equals("")) {
                    OffersActivated.put(offer.title, null);
                    continue;
                }
                gift_offer = offer;
                OffersActivated.put(offer.title, null);
            }
        }
        if (gift_offer != null) {
            OffersActivated.put(gift_offer.title, gift_offer);//Set the Gift Offer as the Activate offer
            // The chosen offer is parsed again to get its tier JSON; this repeats parseGiftValues'
            // updates to OrderOffers and giftMinimum.
            gift = MainActivity.parseGiftValues(cost, gift_offer.offer_values, gift_offer.title, gift_offer.first_order);
        }
        return gift;
    }

    /**
     * "0000-00-00" means no date limit in an offer's days.
     */
    public static boolean isEmptyDate(String date) {
        return date.equals("0000-00-00");
    }

    /**
     * "00:00:00" means no time limit on that side of an offer's hours.
     */
    public static boolean isEmptyTime(String time) {
        return time.equals("00:00:00");
    }

    /**
     * days is a JSON array of {day, starting_day, ending_day, starting_hour, ending_hour}. A day
     * of 0 matches any weekday. Example: day 0, empty dates, hours 10:00:00-14:00:00 and time
     * 12:30:00 give true. With 22:00:00-02:00:00 at 23:00:00, the second branch matches because
     * the start is at or before the time and not before the end. A JSONException gives false.
     */
    public static boolean parseDays(String date, String time, int day,
                                    String days, boolean recursive_on) {
        boolean parseDays = false;
        try {
            int offer_day;
            JSONArray days_array = new JSONArray(days);
            for (int i = 0, length = days_array.length(); i < length; ++i) {
                JSONObject day_json = days_array.getJSONObject(i);
                String starting_hour = day_json.getString("starting_hour");
                String ending_hour = day_json.getString("ending_hour");
                String starting_day = day_json.getString("starting_day");
                String ending_day = day_json.getString("ending_day");
                offer_day = day_json.getInt("day");
                Log.d("CM Delivery APi", "Offer parseDays: " + offer_day + " " + starting_day +
                        "-" + ending_day + " " + starting_hour + "-" + ending_hour);
                Log.d("CM Delivery APi", "Day: " + offer_day + " " + day + "Test=" + (offer_day == 0 || offer_day == day));
                // Dates are compared as text, which orders correctly for yyyy-MM-dd. Both ends are
                // inclusive.
                if ((offer_day == 0 || offer_day == day) &&
                        (isEmptyDate(starting_day) || starting_day.compareTo(date) <= 0) &&
                        (isEmptyDate(ending_day) || ending_day.compareTo(date) >= 0)) {
                    if ((isEmptyTime(starting_hour) || starting_hour.compareTo(time) <= 0) &&
                            (isEmptyTime(ending_hour) || ending_hour.compareTo(time) >= 0))
                        return true;
                    else if ((isEmptyTime(starting_hour) || starting_hour.compareTo(time) <= 0) &&
                            (isEmptyTime(ending_hour) || starting_hour.compareTo(ending_hour) >= 0)) {
                        return true;
                    }
                }
            }
            // The retry keeps the same weekday number and time and changes only the date to
            // yesterday. It changes the outcome only when the date range decides it, such as an
            // ending_day equal to yesterday.
            if (recursive_on) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.getDefault());
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                //yesterday
                calendar.add(java.util.Calendar.DATE, -1);
                String date_text = dateFormat.format(calendar.getTime());
                parseDays = parseDays(date_text, time, day, days, false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parseDays;
    }

    /**
     * Tiers are {min_value, discount_perc, discount_amount}. A tier applies when cost reaches its
     * minimum and its minimum is not below the best so far; a positive percentage is used before
     * the amount. Example: cost 40 with tiers {20, 10%} and {35, 0%, 5} gives 36 and then 35, so
     * 35 is returned. A first-order offer treats every minimum as 0, so its last tier wins.
     */
    public static double parseValues(double cost, String values,
                                     String title, Boolean first_order_offer) {
        double temp_cost = cost;
        try {
            double minimum, max_minimum = -1;
            JSONArray values_array = new JSONArray(values);
            int length = values_array.length();
            Log.d("CM Delivery APi", "VALUES " + values + " count " + orders_count);
            for (int i = 0; i < length; ++i) {
                JSONObject values_json = values_array.getJSONObject(i);
                minimum = values_json.getDouble("min_value");
                if (first_order_offer)
                    minimum = 0;
                Log.d("OFFER", cost + " ?? " + minimum);
                // A tier listed after a higher one with a lower minimum is skipped, so order in
                // the array matters only for tiers with equal or rising minimums.
                if (cost >= minimum && minimum >= max_minimum) {
                    Log.d("OFFER", "Check Offer vima 2");
                    max_minimum = minimum;
                    temp_cost = cost;
                    int perc = values_json.getInt("discount_perc");
                    if (perc > 0) {
                        Log.d("CM Delivery APi", "Percentange: " + perc);
                        temp_cost = cost - (1.0 * perc / 100.0 * cost);
                        Log.d("CM Delivery APi", "Discount: " + temp_cost);
                    } else {
                        double discount_amount = values_json.getDouble("discount_amount");
                        temp_cost = cost - discount_amount;
                    }
                    // Set for every offer that hits a tier; checkForOffers restores the winner
                    // afterwards.
                    offer_title = title;
                }
            }
            // The title is added to OrderOffers only when some tier changed the cost.
            if (cost != temp_cost) {
                JSONObject offer = new JSONObject();
                offer.put("title", offer_title);
                if (OrderOffers.length() > 0) {
                    JSONArray Offers = new JSONArray(OrderOffers);
                    Offers.put(offer);
                    OrderOffers = Offers.toString();
                } else {
                    OrderOffers = new JSONArray().put(offer).toString();
                }
            }
            ((MainActivity) con).cost = temp_cost;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp_cost;
    }

    /**
     * Returns the JSON text of the applicable gift tier, or "" when none applies. The same
     * rising-minimum rule as parseValues is used, and first-order offers drop every minimum to 0
     * while firstorder is true. Every tier accepted in the loop appends the title to OrderOffers
     * and updates giftMinimum.
     */
    public static String parseGiftValues(double cost, String values,
                                         String title, int first_order) {
        String gift = "";
        try {
            double minimum, max_minimum = -1;
            JSONArray values_array = new JSONArray(values);
            int length = values_array.length();
            for (int i = 0; i < length; ++i) {
                JSONObject values_json = values_array.getJSONObject(i);
                minimum = values_json.getDouble("min_value");
                if (first_order == 1 && firstorder)
                    minimum = 0;
                if (cost >= minimum && minimum >= max_minimum) {
                    giftMinimum = minimum;
                    gift = values_json.toString();
                    JSONObject offer = new JSONObject();
                    offer.put("title", title);
                    if (OrderOffers.length() > 0) {
                        JSONArray Offers = new JSONArray(OrderOffers);
                        Offers.put(offer);
                        OrderOffers = Offers.toString();
                    } else {
                        OrderOffers = new JSONArray().put(offer).toString();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gift;
    }

    /**
     * Click handler for a cart row. The view carries the cart line under R.id.item_row and its
     * amount field under R.id.cart. At 0 the line is removed. Then totals, offer display and badge
     * are recomputed, and an emptied cart returns to the catalog.
     */
    public void removeQuantity(View v) {
        DetailedOrder product = (DetailedOrder) v.getTag(R.id.item_row);

        int id = product.id;
        // updateQuantity also returns 0 for an id not in the cart, and then removeDetailedOrder
        // finds nothing to remove.
        int total = updateQuantity(id, -1);
        if (total == 0) {
            removeDetailedOrder(id);
        } else {
            EditText amount_edit = (EditText) v.getTag(R.id.cart);
            amount_edit.setText(String.format("%d", total));
        }

        int items = 0;
        double cost = 0;
        for (int i = 0; i < detailedOrders.size(); ++i) {
            int amount = detailedOrders.get(i).amount;
            items += amount;
            cost += amount * (detailedOrders.get(i).price + detailedOrders.get(i).extra_price);
        }
        Log.d("CM Delivery APi", "Items: " + items + " Cart Size " + detailedOrders.size());
        this.cost = cost;
        TextView items_text = (TextView) this.findViewById(R.id.items);
        items_text.setText(String.format("%d", items));
        TextView cost_text = (TextView) this.findViewById(R.id.cost);
        // Offers are evaluated on the plain total before the total text is written.
        this.OfferLayout(cost);
        cost_text.setText(String.format("%.2f%s", cost, euro));
        badge.setText(String.format("%d", items));
        // An emptied cart opens the catalog, queues a back-stack pop and hides the badge.
        if (items <= 0) {
            ((MainActivity)con).replaceFragment(catalog_frag);
            this.getSupportFragmentManager().popBackStack();
            badge.hide();
        }
    }

    /**
     * Adds by to the matching line's amount and returns the new amount. A result below 0 returns 0
     * and leaves the stored amount unchanged. Example: amount 1 with by -1 stores 0. An unknown id
     * returns 0.
     */
    private int updateQuantity(int id, int by) {
        for (int i = 0, size = detailedOrders.size(); i < size; ++i) {
            DetailedOrder order = detailedOrders.get(i);
            if (order.id == id) {
                int amount = order.amount;
                amount += by;
                if (amount < 0)
                    amount = 0;
                else
                    order.amount = amount;
                return amount;
            }
        }
        return 0;
    }

    /**
     * Only the first line with this id is removed.
     */
    private void removeDetailedOrder(int id) {
        Log.d("CM Delivery APi", "Cart Size: " + detailedOrders.size());
        Log.d("CM Delivery APi", "Id to remove: " + id);
        for (int i = 0; i < detailedOrders.size(); ++i) {
            Log.d("CM Delivery APi", "ID: " + detailedOrders.get(i).id);
            if (detailedOrders.get(i).id == id) {
                detailedOrders.remove(i);
                break;
            }
        }
        Log.d("CM Delivery APi", "Cart Size after remove: " + detailedOrders.size());
    }

    /**
     * Sets the loyalty info's gift points to the points of the gift lines in the cart.
     */
    public static void updateGiftPoints() {
        Constants.loyaltyInfo.current_gift_points = 0;
        for (DetailedOrder detailedOrder : detailedOrders)
            if (detailedOrder.loyaltiitem)
                Constants.loyaltyInfo.current_gift_points += detailedOrder.loyaltypoints;
    }

    /**
     * Shows the sum of line amounts, or hides the badge when that sum is 0. Nothing happens before
     * the badge exists.
     */
    public static void updateBadge() {
        int count = 0;
        for (DetailedOrder detailedOrder : detailedOrders) {
            count += detailedOrder.amount;
        }
        if (badge != null) {
            if (count > 0) {
                String badgeNumber = String.valueOf(count);
                badge.setText(badgeNumber);
                badge.show();
            } else {
                badge.hide();
            }
        }
    }

    private static void removeItemsFromCart(ArrayList<Integer> itemstoDelete) {
        // Indices are collected in ascending order; remove from the end so earlier removals don't shift them
        for (int i = itemstoDelete.size() - 1; i >= 0; --i) {
            int id = itemstoDelete.get(i);
            // id is a primitive int, so remove(int) removes by position rather than by value.
            detailedOrders.remove(id);
        }
    }

    /**
     * itemstoDelete holds positions in detailedOrders, so this must run before those lines are
     * removed. Each line's product is looked up in the current store, STOREID.
     */
    private static String getMissingProducts(ArrayList<Integer> itemstoDelete) {
        String missingProducts = "";
        CMSQLProduct cmsqlProduct = new CMSQLProduct(con);
        for (Integer id : itemstoDelete) {
            DetailedOrder order = detailedOrders.get(id);
            missingProducts += cmsqlProduct.getProductByID(order.product_id, Constants.STOREID).title +
                    " είναι μη διαθέσιμο\n";
        }
        return missingProducts;
    }

    /**
     * Comma-separated, de-duplicated availability ids for every plain line and every member of a
     * set. Example: ids 5, 9, 5 give "5,9". An empty cart gives "".
     */
    public static String getStoreProductIds() {
        CMSQLProductAvailability cmsqlProductAvailability = new CMSQLProductAvailability(con);
        ArrayList<Integer> ids = new ArrayList<>();
        int i;
        for (i = 0; i < detailedOrders.size(); ++i) {
            int id;
            DetailedOrder detailedOrder = detailedOrders.get(i);
            if (detailedOrder.set == null) {
                id = cmsqlProductAvailability.getProductAvailabilityByStore(detailedOrder.product_id).id;
                if(!ids.contains(id))
                    ids.add(id);
            } else {
                for (DetailedOrder order : detailedOrder.set.detailedOrders) {
                    if (order != null) {
                        id = cmsqlProductAvailability.getProductAvailabilityByStore(order.product_id).id;
                        if(!ids.contains(id))
                            ids.add(id);
                    }
                }
            }
        }
        int size = ids.size();
        String ids_list = "";
        for (i = 0; i < size - 1; ++i) {
            ids_list += String.valueOf(ids.get(i)) + ",";
        }
        if(size > 0)
            ids_list += String.valueOf(ids.get(size-1));
        Log.d("CM Delivery APi", "IDS LIST : " + ids_list);
        return ids_list;
    }

    /**
     * Checks every line against storeid. Plain lines that are still published take the store's
     * current price. Plain lines and sets with any missing or unpublished product are marked for
     * removal. With askBefore and something to remove, a dialog lists the products, Yes removes
     * them and switches STOREID, and No sets change to false. Otherwise the removal and switch
     * happen at once.
     */
    public static boolean updateCart(Boolean askBefore, int storeid) {
        change = true;
        Log.d("CM Delivery APi", "STOREID : " + storeid);
        if (detailedOrders != null) {
            CMSQLProduct sqlproduct = new CMSQLProduct(con);
            final ArrayList<Integer> itemstoDelete = new ArrayList<>();
            for (int i = 0; i < detailedOrders.size(); ++i) {
                DetailedOrder detailedOrder = detailedOrders.get(i);
                //Λογική για set
                if (detailedOrder.set != null) {
                    // A set is removed as a whole as soon as one of its members is missing or
                    // unpublished.
                    for (DetailedOrder order : detailedOrder.set.detailedOrders) {
                        CMProduct product = sqlproduct.getProductByID(order.product_id, storeid);
                        if (product != null && product.published > 0) {
                            continue;
                        } else {
                            itemstoDelete.add(i);
                            break;
                        }
                    }
                } else {
                    CMProduct product = sqlproduct.getProductByID(detailedOrder.product_id, storeid);
                    if (product != null && product.published > 0) {
                        detailedOrder.price = product.price;
                    } else {
                        itemstoDelete.add(i);
                    }
                }
            }
            if (askBefore && itemstoDelete.size() > 0) {
                final String missingProducts = getMissingProducts(itemstoDelete);
                new AlertDialog.Builder(con)
                        .setTitle(con.getResources().getString(R.string.there_are_changes))
                        .setMessage(missingProducts + con.getResources().getString(R.string.you_want_to_move_forward))
                        .setPositiveButton(con.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The positions were collected before the dialog, so the cart must
                                // not change between showing it and pressing Yes.
                                removeItemsFromCart(itemstoDelete);
                                MainActivity.updateBadge();
                                Constants.STOREID = storeid;
                            }
                        })
                        .setNegativeButton(con.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                change = false;
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show()
                        .setCancelable(true);
            } else {
                removeItemsFromCart(itemstoDelete);
                Constants.STOREID = storeid;
            }
            // Runs right away, even while the dialog is still waiting for an answer.
            updateBadge();
        }
        return change;
    }

    /**
     * Runs checkForOffers, so OrderOffers, OffersActivated and cost change as a side effect. The
     * new total is written only when lower. The offer row shows while an offer title exists, the
     * old total is struck through, and the title is then cleared for the next call.
     */
    public void OfferLayout(double old_cost) {
        TextView new_cost_text = (TextView) this.findViewById(R.id.new_cost);
        TextView cost_text = (TextView) this.findViewById(R.id.cost);
        TextView offer_title = (TextView) this.findViewById(R.id.offer_title);
        LinearLayout offer_layout = (LinearLayout) this.findViewById(R.id.offer_layout);

        Double new_cost = MainActivity.checkForOffers(old_cost);
        if (new_cost < old_cost) {
            new_cost_text.setText(String.format("%.2f%s", new_cost, euro));
        }
        Log.d("CM Delivery APi", MainActivity.offer_title);
        if (MainActivity.offer_title.length() > 0) {
            offer_title.setText(MainActivity.offer_title);
            cost_text.setPaintFlags(cost_text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            offer_layout.setVisibility(View.VISIBLE);
            MainActivity.offer_title = "";
        } else {
            cost_text.setPaintFlags(cost_text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            offer_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Same as the one-argument version, but for views passed in. It also switches the label and
     * weights between offer and plain total and returns the discounted total.
     */
    public double OfferLayout(double old_cost, TextView new_cost_text, TextView cost_text, TextView offer_title, LinearLayout offer_layout, TextView priceofoffer) {
        Double new_cost = MainActivity.checkForOffers(old_cost);
        Log.d("CM Delivery APi", "costs: " + new_cost + " " + old_cost);
        if (new_cost < old_cost) {
            new_cost_text.setText(String.format("%.2f%s", new_cost, euro));
        }
        Log.d("CM Delivery APi", MainActivity.offer_title);
        if (MainActivity.offer_title.length() > 0) {
            offer_title.setText(MainActivity.offer_title);
            cost_text.setPaintFlags(cost_text.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            RobotoFont.setRobotoFontLight(con, cost_text);
            offer_layout.setVisibility(View.VISIBLE);
            MainActivity.offer_title = "";
            priceofoffer.setText(getString(R.string.prisetooffer));
            priceofoffer.setTypeface(null, Typeface.NORMAL);
            cost_text.setTypeface(null, Typeface.NORMAL);
        } else {
            cost_text.setPaintFlags(cost_text.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            offer_layout.setVisibility(View.GONE);
            priceofoffer.setText(getString(R.string.sum_price));
            priceofoffer.setTypeface(null, Typeface.BOLD);
            cost_text.setTypeface(null, Typeface.BOLD);
        }
        return new_cost;
    }

    /**
     * Click handler for a cart row, with the same view tags as removeQuantity. The badge is raised
     * by one from its current text rather than recounted, so that text must hold a number.
     */
    public void addQuantity(View v) {
        DetailedOrder product = (DetailedOrder) v.getTag(R.id.item_row);

        int id = product.id;
        EditText amount_edit = (EditText) v.getTag(R.id.cart);
        int total = updateQuantity(id, 1);
        amount_edit.setText(String.format("%d", total));

        int items = 0;
        double cost = 0;
        for (int i = 0; i < detailedOrders.size(); ++i) {
            int amount = detailedOrders.get(i).amount;
            items += amount;
            cost += amount * (detailedOrders.get(i).price + detailedOrders.get(i).extra_price);
        }
        this.cost = cost;
        TextView items_text = (TextView) this.findViewById(R.id.items);
        items_text.setText(String.format("%d", items));
        TextView cost_text = (TextView) this.findViewById(R.id.cost);
        this.OfferLayout(cost);
        cost_text.setText(String.format("%.2f%s", cost, euro));
        String total_text = badge.getText().toString();
        int total_items = Integer.parseInt(total_text) + 1;
        badge.setText(String.format("%d", total_items));

    }

    /**
     * Merges into a paid line for the same product when compareToDetailedOrder matches. An amount
     * of 0 counts as 1, and startapp true merges without adding, as when the saved cart is
     * restored. A loyalty gift is never merged. New lines go to the front, and only that path
     * updates the badge.
     */
    public void addDetailedOrder(DetailedOrder neworder, boolean startapp) {
        for (int i = 0, size = detailedOrders.size(); i < size; ++i) {
            DetailedOrder order = detailedOrders.get(i);
            if (!order.loyaltiitem && order.product_id == neworder.product_id &&
                    order.compareToDetailedOrder(neworder)) {
                if (order.loyaltiitem != neworder.loyaltiitem)
                    continue;
                int amount = neworder.amount;
                if (amount == 0)
                    amount = 1;
                if (!startapp)
                    order.amount += amount;
                return;
            }
        }
        Log.d("CM Delivery APi", "Gift Points : " + neworder.loyaltypoints);
        detailedOrders.add(0, neworder);

        int basket_amount = 0;

        for (DetailedOrder detailedOrder : detailedOrders) {
            basket_amount += detailedOrder.amount;
        }

        badge.setText(String.format("%d", basket_amount));
        int badge_number = Integer.parseInt(badge.getText().toString());
        if (badge_number > 0)
            badge.show();
        else
            badge.hide();
    }

    /**
     * True when a set line in the cart belongs to this offer, meaning the gift has already been
     * chosen.
     */
    boolean isGiftSelected(int offer_id) {
        for (DetailedOrder detailedOrder : detailedOrders) {
            if (detailedOrder.set != null && detailedOrder.set.offer.id == offer_id)
                return true;
        }
        return false;
    }

    /**
     * Click handler from a layout that opens the loyalty gift list.
     */
    public void addLoyaltyGift(View v) {
        replaceFragment(ListLoyaltyGifts.newInstance());
    }

    /**
     * Checkout gate. When "app_sticky_message_oncheckout" is "1", only the sticky page is shown.
     * Otherwise the plain total must reach minimum_cost, then a profile and then an address must
     * exist, each opening its screen, and the store must be open. With no error, a gift tier
     * either opens the gift picker or, when the gift is already chosen, the send-order screen. Any
     * error shows a toast and pops the framework back stack.
     */
    public void next(View v) {
        double cost = this.findCost();
        String error = null;
        CMSetting app_sticky_message_oncheckout = cmsqlSetting.getSettingByName("app_sticky_message_oncheckout");
        if (app_sticky_message_oncheckout != null && app_sticky_message_oncheckout.value.equals("1")) {
            Log.d("CM Delivery APi", "//app_sticky_message_oncheckout " + app_sticky_message_oncheckout.value);
            if (static_pages.containsKey(R.id.menu_sticky_message)) {
                String title = static_pages.get(R.id.menu_sticky_message).get(0);
                String html_code = static_pages.get(R.id.menu_sticky_message).get(1);
                replaceFragment(WebViewFrag.newInstance(title, html_code));
            }
        } else {
            // Only row counts matter, so any stored customer or address passes.
            int profil_size = new CMSQLCustomer(con).getCustomers("", "", 0, 0).size();
            int address_size = new CMSQLAddress(con).getAddresses("", "", 0, 0).size();
            Log.d("CM Delivery APi", "Cost: " + cost);
            if (cost < Double.parseDouble(minimum_cost))
                error = getString(R.string.minimum_cost_msg) + " " + String.format("%.2f%s",
                        Double.parseDouble(minimum_cost), euro);
            else if (profil_size == 0) {
                error = this.getResources().getString(R.string.profil_required);
                replaceFragment(Profil.newInstance());
            } else if (address_size == 0) {
                error = this.getResources().getString(R.string.address_required);
                AddressMap addressMap = AddressMap.newInstance(0, true);
                ((MainActivity) con).replaceFragment(addressMap);
            }
            // A closed store replaces any earlier error message.
            if (opened_type < 0 || opened_type > 2)
                error = con.getResources().getString(R.string.store_closed);
            if (error == null) {
                String values_string;
                if (!firstorder)
                    values_string = checkForOffers(this.cost, 2);
                else
                    values_string = checkForOffers(this.cost, 2);
                Log.d("CM Delivery APi", "Values String " + values_string + " cost " + this.cost);
                if (!values_string.equals("")) {
                    try {
                        JSONObject values = new JSONObject(values_string);
                        // The tier carries quantity and itemids. Example: quantity 2 with itemids
                        // "12,13" gives two slots, each offering "12,13".
                        int quantity = values.getInt("quantity");
                        String items = values.getString("itemids");
                        ArrayList<String> gifts_array = new ArrayList<>();
                        for (int i = 0; i < quantity; ++i) {
                            gifts_array.add(items);
                        }
                        if (gift_offer != null && isGiftSelected(gift_offer.id))
                            replaceFragment(SendOrder.newInstance(""));
                        else
                            replaceFragment(SelectItemSet.newInstance(null, gift_offer.id, gift_offer.title, gift_offer.short_description, 0, new double[]{}, new String[]{}, gifts_array.toArray(new String[gifts_array.size()])));
                    } catch (JSONException e) {
                        offer = null;
                        e.printStackTrace();
                    }
                } else
                    replaceFragment(SendOrder.newInstance(""));
            } else {
                showToast(error);
                this.getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Click handler from a layout that returns to the shared catalog, once one has been created.
     */
    public void back(View v) {
        if (catalog_frag != null)
            replaceFragment(catalog_frag);
    }
}
