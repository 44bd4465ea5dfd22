/*
 * Decides when to ask the user to rate the app and shows the prompts. configure() reads the
 * "rate_system" setting into enabled. checkDaysforRate gates both prompts on that flag and on the
 * "rate_show_date" preference, a dd/MM/yyyy date, having been reached. In showRateDialog, rating
 * opens the store listing and clears the date, while the close button or cancelling the card leads
 * to showRemind, which either moves the date 10 days ahead or stores "never".
 */
package gr.selratro.crescento;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;
import gr.selratro.crescento.CMSQLite.CMSetting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RateFeature {
    /**
     * Starts false, so checkDaysforRate returns false until configure() has run.
     */
    boolean enabled = false;
    /**
     * showRateDialog casts this to Activity for its layout inflater, so it must be an Activity
     * when that is called.
     */
    Context con;

    public RateFeature(Context context) {
        con = context;
    }

    /**
     * A missing setting or the value "0" disables prompts, and any other value, such as "1",
     * enables them. Returns this so it chains, as in new
     * RateFeature(ctx).configure().showRateDialog(pref).
     */
    public RateFeature configure(){
        CMSetting setting = new CMSQLSetting(con).getSettingByName("rate_system");
        if ( setting == null || "0".equals(setting.value)){
            enabled = false;
        } else {
            enabled = true;
        }
        return this;
    }
    /**
     * Asks again only if the date check still passes. The button handlers write to the
     * "DELIVERYAPI" preferences file by name, whatever file the passed pref belongs to; the passed
     * pref is used only for the check.
     */
    private void showRemind(final SharedPreferences pref){
        if ( checkDaysforRate(pref) ) {
            AlertDialog dialog = new AlertDialog.Builder(con)
                    .setTitle(con.getResources().getString(R.string.sad))
                    .setMessage(con.getResources().getString(R.string.lets_remember_it))
                    .setPositiveButton(con.getResources().getString(R.string.yes_10_day), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes stores today plus 10 days in the same dd/MM/yyyy pattern that
                            // checkDaysforRate parses, so the prompt is due again from the start
                            // of that day.
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.DATE, 10);
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                            String valid = sdf.format(cal.getTime());
                            SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                            pref.edit().putString("rate_show_date", valid).apply();
                        }
                    }).setNegativeButton(con.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences pref = con.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
                            // "never" can't be parsed as a date, so checkDaysforRate returns false
                            // from then on.
                            pref.edit().putString("rate_show_date", "never").apply();

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // With cancelling off, the dialog ends only through a button, and each button writes
            // either a date or "never".
            dialog.setCancelable(false);
        }
    }

    /**
     * The stored date parses to midnight local time of that day, and the method returns enabled
     * only when the current time is after it. For example, a stored date of today already passes
     * during the day, while tomorrow's does not. Text that isn't a dd/MM/yyyy date, such as
     * "never", throws ParseException and yields false.
     */
    public boolean checkDaysforRate(SharedPreferences pref){

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date strDate= null;
            String valid_until = pref.getString("rate_show_date","");
        Log.d("CM Delivery APi", "Date = "+ valid_until);
            try {
                strDate = sdf.parse(valid_until);
                if (new Date().after(strDate)) {
                    return enabled;
                } else {
                    return false;
                }

            } catch (ParseException e) {
                return false;
            }

    }

    public void rateAction(SharedPreferences pref){
        // commit() writes synchronously, so the cleared date is saved before the store app takes
        // over.
        pref.edit().putString("rate_show_date", "").commit();
        String package_name = con.getPackageName();
        try {
            // The market: scheme opens an installed store app; when no activity handles it, the
            // same listing opens in a browser instead.
            con.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
        } catch (ActivityNotFoundException anfe){
            con.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
        }
    }
    /**
     * Does nothing unless checkDaysforRate passes. The card is cancelable and centered, and
     * cancelling it triggers showRemind.
     */
    public void showRateDialog(final SharedPreferences pref){
        if ( checkDaysforRate(pref) ) {
            View v = ((Activity)con).getLayoutInflater().inflate(R.layout.rate_layout, null, false);
            RobotoFont.setRobotoFontBold( con, (TextView) v.findViewById(R.id.title));
            RobotoFont.setRobotoFont( con, (TextView) v.findViewById(R.id.body));
            RobotoFont.setRobotoFontMedium( con, (TextView) v.findViewById(R.id.caption));

            final DialogPlus dialog = DialogPlus.newDialog(con)
                    .setContentHolder(new ViewHolderItem(v))
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(DialogPlus dialog, Object item, View view, int position) {

                        }
                    })
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogPlus dialog) {
                            showRemind(pref);
                        }
                    })
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogPlus dialog) {

                        }
                    })
                    .setOnBackPressListener(new OnBackPressListener() {
                        @Override
                        public void onBackPressed(DialogPlus dialogPlus) {

                        }
                    })
                    .setExpanded(false)
                    .setGravity(Gravity.CENTER)
                    .setContentBackgroundResource(R.color.NoBG)
                    .setCancelable(true)
                    .setMargin(0, 160, 0, 0)
                    .create();
            dialog.show();

            ((Button)dialog.getHolderView().findViewById(R.id.rateNow) ).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Animation animAlpha = AnimationUtils.loadAnimation(con, R.anim.alpha_anim);
                    v.startAnimation(animAlpha);
                    return false;
                }
            });
            ((Button)dialog.getHolderView().findViewById(R.id.rateNow) ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animAlpha = AnimationUtils.loadAnimation(con, R.anim.alpha_anim);
                    v.startAnimation(animAlpha);
                    rateAction(pref);
                    dialog.dismiss();
                }
            });
            ((ImageButton)dialog.getHolderView().findViewById(R.id.close_rate) ).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing with this button acts like a cancel: the card goes away and the
                    // reminder question follows.
                    dialog.dismiss();
                    showRemind(pref);
                }
            });
        }
    }
    /**
     * Wraps the inflated rate layout as DialogPlus content, adding nothing to ViewHolder.
     */
    static class ViewHolderItem extends ViewHolder{

        public ViewHolderItem(View contentView) {
            super(contentView);
        }
    }
}
