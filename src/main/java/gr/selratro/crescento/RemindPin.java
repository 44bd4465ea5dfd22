/*
 * Shows a screen for requesting a PIN reminder for an email address, unless a customer is already
 * stored. It reuses the login layout: it hides the PIN field and the new-customer and remind-PIN
 * links, relabels the button, and on tap passes the typed email to CMApiClient.sendRemindPin. If
 * the local customer query returns any row, it pops itself off the back stack and returns no view.
 */
package gr.selratro.crescento;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCustomer;

public class RemindPin extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d( "CM Delivery APi" , "categories list frament" );


        View view;
        CMSQLCustomer customer = new CMSQLCustomer(MainActivity.con);
        if(customer.getCustomers("","",0,0).size()>0) {
            getActivity().getSupportFragmentManager().popBackStack();
            // Returning a null view leaves the fragment without UI while the pop takes effect.
            view = null;
        } else {
            Log.d( "CM Delivery APi" , "fragmen1st" );
            view = inflater.inflate(R.layout.login, container, false);
            RobotoFont.setRobotoFontMedium(getActivity().getApplicationContext(), view );
            Button login = (Button) view.findViewById(R.id.login_button);
            final EditText email = (EditText) view.findViewById(R.id.email);
            final EditText pin = (EditText) view.findViewById(R.id.pin);
            // Only the email is sent, so the PIN field is hidden and the button relabeled to Send.
            pin.setVisibility(View.GONE);
            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CMApiClient client = new CMApiClient(MainActivity.con);
                    // The email is read when Send is tapped, not when the view is built.
                    client.sendRemindPin(email.getText().toString());
                }
            });
            login.setText(R.string.send);
            TextView newcustomer = (TextView) view.findViewById(R.id.newcustomer);
            TextView remindPin = (TextView) view.findViewById(R.id.remindPin);
            newcustomer.setVisibility(View.GONE);
            remindPin.setVisibility(View.GONE);


        }

        return view;
    }


    /**
     * No arguments are needed, so the bundle is left empty.
     */
    public static RemindPin newInstance() {
        Bundle args = new Bundle();
        RemindPin fragment = new RemindPin();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }
}
