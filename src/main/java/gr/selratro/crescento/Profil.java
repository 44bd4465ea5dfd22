/*
 * Customer screen built inside a FrameLayout that show() empties and refills: a first row in the
 * local customer table selects the profile form, and no row selects the login. Sign-up and update
 * go through CMApiClient, and login goes through CMApiClient2. The fragment learns that a sign-up
 * has finished only through a SharedPreferences listener on customerid, which is registered for
 * the life of the view. The save click sets signup and hadAddress, and the listener reads them to
 * choose between the Address form and a redraw.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import gr.selratro.crescento.CMSQLite.CMCustomer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCustomer;

import java.util.ArrayList;

/**
 * The customer's screen. With no local customer it shows the login (email and PIN) with links to
 * the sign-up form and to RemindPin; once a customer exists it shows the profile form. A sign-up
 * that leaves the customer without an address goes on to the Address form.
 */
public class Profil extends BaseFragment {

    /**
     * The activity captured in onCreateView; the database helpers and fonts use it.
     */
    Context con;
    LayoutInflater inflater;
    FrameLayout frame;
    /**
     * True from a sign-up save until the listener sees a positive customerid, so that unrelated
     * customerid changes never trigger navigation.
     */
    boolean signup = false;
    /**
     * Whether any local address existed when the sign-up was saved; false sends the new customer
     * on to Address.newInstance(0, null).
     */
    boolean hadAddress = false;

    // Sign-up answers arrive on the client's worker; the stored customer id tells that it is done.
    SharedPreferences.OnSharedPreferenceChangeListener customerListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // isAdded keeps a late answer from touching a detached fragment. A value of 0 or below
            // does not count as a finished sign-up, and signup is cleared so later writes are
            // ignored.
            if (signup && "customerid".equals(key) && sharedPreferences.getInt(key, 0) > 0 && isAdded()) {
                signup = false;
                Log.d("CM Delivery APi", "signed up " + sharedPreferences.getInt(key, 0));
                if (!hadAddress)
                    ((MainActivity) getActivity()).replaceFragment(Address.newInstance(0, null));
                else
                    show();
            }
        }
    };

    public static Profil newInstance() {
        Bundle args = new Bundle();
        Profil fragment = new Profil();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        this.inflater = inflater;
        // The frame is the whole view, and show() swaps the login and the form inside it, so
        // switching between them needs no fragment transaction.
        frame = new FrameLayout(con);
        view = frame;
        // Registered here and unregistered in onDestroyView, so the listener lives exactly as long
        // as the frame it redraws.
        Constants.pref.registerOnSharedPreferenceChangeListener(customerListener);
        show();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Constants.pref.unregisterOnSharedPreferenceChangeListener(customerListener);
    }

    void show() {
        // Clearing first means only one layout is in the frame at a time. This matters because
        // login and profil both use ids such as R.id.email and R.id.pin.
        frame.removeAllViews();
        // Only the first customer row is used; any further rows are ignored.
        ArrayList<CMCustomer> customers = new CMSQLCustomer(con).getCustomers("", "", 0, 0);
        if (customers.size() > 0)
            showForm(customers.get(0));
        else
            showLogin();
    }

    void showLogin() {
        // Inflated with attachToRoot false and added by hand, so the returned view is the layout
        // root that then gets the font.
        View login = inflater.inflate(R.layout.login, frame, false);
        frame.addView(login);
        RobotoFont.setRobotoFontMedium(con.getApplicationContext(), login);
        final EditText email = (EditText) findViewById(R.id.email);
        final EditText pin = (EditText) findViewById(R.id.pin);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email and PIN are sent trimmed, exactly as typed; whatever follows the login is
                // handled by CMApiClient2.
                CMApiClient2.loginCustomer(email.getText().toString().trim(), pin.getText().toString().trim(), "pin");
            }
        });
        findViewById(R.id.newcustomer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the login with the empty sign-up form in place.
                frame.removeAllViews();
                showForm(null);
            }
        });
        findViewById(R.id.remindPin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(RemindPin.newInstance());
            }
        });
    }

    /**
     * A null customer gives the empty sign-up form, which has no PIN field: the server sends the
     * PIN to the new customer.
     */
    void showForm(final CMCustomer customer) {
        View form = inflater.inflate(R.layout.profil, frame, false);
        frame.addView(form);
        RobotoFont.setRobotoFont(con.getApplicationContext(), form);
        // Order matters: the load loop pairs ids[i] with values[i], and save pairs it with the
        // CMCustomer constructor's strings in the same order. For example, index 0 is first and
        // index 12 is invoice_notes. A new field must go at the same index in all three places.
        final int[] ids = {R.id.first, R.id.last, R.id.email, R.id.phone, R.id.invoice_company,
                R.id.invoice_activity, R.id.vatregno, R.id.invoice_doy, R.id.invoice_address,
                R.id.invoice_zipcode, R.id.invoice_area, R.id.invoice_phone, R.id.invoice_notes};
        if (customer == null) {
            ((TextView) findViewById(R.id.profil_header)).setText(R.string.cust_signup_header);
            // The PIN field stays in the layout but is hidden, and only the update branch reads
            // it.
            findViewById(R.id.pin).setVisibility(View.GONE);
        } else {
            String[] values = {customer.first, customer.last, customer.email, customer.phone,
                    customer.invoice_company, customer.invoice_activity, customer.vatregno,
                    customer.invoice_doy, customer.invoice_address, customer.invoice_zipcode,
                    customer.invoice_area, customer.invoice_phone, customer.invoice_notes};
            for (int i = 0; i < ids.length; i++)
                ((EditText) findViewById(ids[i])).setText(values[i]);
        }
        Button save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so edits made after the form was shown are
                // the ones that get sent.
                String[] values = new String[ids.length];
                for (int i = 0; i < ids.length; i++)
                    values[i] = ((EditText) findViewById(ids[i])).getText().toString().trim();
                // A new customer goes out with id 0 and customer_type 1, while an existing one
                // keeps its own id and type.
                CMCustomer edited = new CMCustomer(customer == null ? 0 : customer.id, values[0], values[1],
                        values[2], values[3], customer == null ? 1 : customer.customer_type, values[4],
                        values[5], values[6], values[7], values[8], values[9], values[10], values[11], values[12]);
                CMApiClient client = new CMApiClient(con.getApplicationContext());
                if (customer == null) {
                    // Both flags are set before sending, so the listener sees them whenever the
                    // customerid arrives.
                    signup = true;
                    // The address count is sampled at save time, before any answer to this sign-up
                    // is handled.
                    hadAddress = new CMSQLAddress(con).getAddresses("", "", 0, 0).size() > 0;
                    client.sendCustomer(edited, "pin", "", "");
                } else {
                    // An update sends the PIN typed in the form with the edited customer and does
                    // not redraw the screen itself.
                    client.updateCustomer(edited, ((EditText) findViewById(R.id.pin)).getText().toString().trim());
                }
            }
        });
    }
}
