/*
 * Wraps the device queries the app needs. Connectivity and screen width read from the stored
 * context. The language and the device id are static and need no instance.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;
import java.util.UUID;

/**
 * What the app asks of the device: connectivity, screen width, language and its own id.
 */
public class CMDeviceInfo {

    Context con;

    public CMDeviceInfo(Context con) {
        this.con = con;
    }

    public boolean hasInternetConnectivity() {
        ConnectivityManager manager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * In pixels.
     */
    public int getScreenWidth() {
        return con.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getLocaleLanguage() {
        // The ISO language code of the default locale, such as "en".
        return Locale.getDefault().getLanguage();
    }

    /**
     * An id made once per installation and kept in the preferences, so the server knows the
     * device across runs without any permission.
     */
    public static synchronized String getDeviceID(Context con) {
        SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        String id = pref.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes at once, so the id is stored before it is returned.
            pref.edit().putString("device_id", id).commit();
        }
        return id;
    }
}
