/*
 * Static helpers reach the current activity through con. Dialogs are added and removed by tag,
 * with dialogFrag remembering the last one shown. Toasts are a CustomToast activity, and
 * initiliaze chooses between a full download and going straight to MainActivity. Every helper
 * except showToast does nothing when con is not an Activity.
 */
package gr.selratro.crescento;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities. Its statics are the current activity, the progress dialogs shown
 * over it and the toasts; all may be called from worker threads.
 */
public class CMBaseActivity extends AppCompatActivity {

    /**
     * The current context; the helpers depend on it being set before they are called.
     */
    public static Context con;
    /**
     * Set to 2 whenever a full reinitialisation is asked for.
     */
    public static int firsttime = 2;
    /**
     * The last progress dialog shown, null once it is dismissed.
     */
    public static ProgressDialogFragment dialogFrag;

    /**
     * Shows a ProgressDialogFragment under tag over the current activity. option as in
     * ProgressDialogFragment.newInstance.
     */
    public static void showDialog(final String tag, int option) {
        if (!(con instanceof Activity))
            return;
        // The fragment is made and recorded before the UI-thread post, so dialogFrag already
        // points to it if a dismiss follows right away.
        final Activity activity = (Activity) con;
        final ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(option);
        dialogFrag = fragment;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                FragmentManager fm = activity.getFragmentManager();
                fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
                // Runs the add at once, so a dismiss queued just after can find it by tag.
                fm.executePendingTransactions();
            }
        });
    }

    public static void dismissDialog(final String tag) {
        if (!(con instanceof Activity))
            return;
        final Activity activity = (Activity) con;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
                // Falls back to dialogFrag when the tag lookup misses but the last dialog carries
                // the same tag.
                if (fragment == null && dialogFrag != null && tag.equals(dialogFrag.getTag()))
                    fragment = dialogFrag;
                if (fragment != null) {
                    fragment.dismissAllowingStateLoss();
                    // Only the remembered dialog clears dialogFrag, so dismissing another tag
                    // leaves it set.
                    if (fragment == dialogFrag)
                        dialogFrag = null;
                }
            }
        });
    }

    /**
     * value counts finished tables; the "download" bar holds 10 steps per table.
     */
    public static void setDialogProgress(String tag, int value) {
        if (!(con instanceof Activity))
            return;
        // Does not post to the UI thread. A dialog that is not a ProgressDialog is ignored; for
        // example, value 3 sets the bar to 30.
        DialogFragment fragment = (DialogFragment) ((Activity) con).getFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment.getDialog() instanceof ProgressDialog)
            ((ProgressDialog) fragment.getDialog()).setProgress(value * 10);
    }

    public static void showToast(String text) {
        showToast(text, false);
    }

    /**
     * Shows text in the CustomToast activity; secondColor picks its second colour scheme.
     */
    public static void showToast(String text, boolean secondColor) {
        // When no activity is set, the application context is used.
        Context context = con != null ? con : MyApplication.getContext();
        Intent intent = new Intent(context, CustomToast.class);
        intent.putExtra("text", text);
        intent.putExtra("secondColor", secondColor);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Starts the download of all tables when the "updated" flag says the data is not there yet.
     * When it is there, the Loader hands over to MainActivity at once.
     */
    public static void initiliaze() {
        // The same "DELIVERYAPI" preferences that CMDeviceInfo uses.
        SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        if (!pref.getBoolean("updated", false)) {
            con.startService(new Intent(con, ReloadService.class));
        } else if (con instanceof Loader) {
            con.startActivity(new Intent(con, MainActivity.class));
            ((Loader) con).finish();
        }
    }
}
