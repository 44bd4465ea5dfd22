package gr.selratro.crescento;

import android.content.SharedPreferences;

import gr.selratro.crescento.CMSQLite.CMLoyaltyinfo;

/**
 * Process-wide mutable settings. Every screen reads and writes these static fields directly.
 */
public class Constants {
    /**
     * System in Develop, Test or Live mode
     */
    public static boolean SYSTEM_LIVE = false;
    public static long startTime;
    public static final boolean DEBUG = true;
    public static final String LOG_TAG = "CM Delivery APi";

    /**
     * Store Settings
     */
    public static String url =  "https://api.delivery-platform.example/v4/";   //Api url resource
    public static String api = "YOUR_APP_ID";    //Api key
    public static String apiversion = "v4"; //Api version
    public static int Tables_ToDownload = 13;   //Number of tables to download
    public static int STOREID = 1;   //Store id
    public static int REQUEST_CODE=123;
    public static int customerid;
    public static String assetURL = "http://store.delivery-platform.example/images/ASSET_KEY/drawables/";
    public static boolean sales_account = false;


    /**
     * Loyalty System settings
     */
    public static boolean loyaltySystem = true;
    public static String loyaltyPointTerm = "ΠΟΝΤΟΙ";

    /**
     * May be null. Cart checks for null before showing loyalty controls and hides them when it is.
     */
    public static CMLoyaltyinfo loyaltyInfo;


    public static SharedPreferences pref;

    public static boolean show_takeaway = true;




}
