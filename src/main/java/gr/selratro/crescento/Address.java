/*
 * onCreateView builds one CMAddress for the form. It starts from the stored address matching
 * address_id, or from a blank one. Fields from the located address are then laid over it, and the
 * eight text fields are filled from it in a fixed order. The save button reads the fields back in
 * that same order, fills in defaults and calls save(). save() picks the path by whether a customer
 * is signed in, then by whether the address already has an id.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import gr.selratro.crescento.CMSQLite.CMAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;

/**
 * The delivery address form. An address_id of 0 makes a new address; another id edits that
 * stored address. A located address (from AddressMap) fills the street, number, zip code, area
 * and coordinates. A customer's address goes to the server, which tells the store serving it;
 * a guest's address is kept locally (customer_id 0, sent on sign-up or login) and the server is
 * only asked which store serves it. The client leaves the screen once the answer is in.
 */
public class Address extends BaseFragment {

    /**
     * Hides the static BaseFragment.con; it holds the activity and is set in onCreateView.
     */
    Context con;
    /**
     * The address being edited, shared by onCreateView, the save click and save().
     */
    CMAddress address;

    public static Address newInstance(int address_id, android.location.Address located) {
        Bundle args = new Bundle();
        args.putInt("address_id", address_id);
        args.putParcelable("located", located);
        Address fragment = new Address();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        view = inflater.inflate(R.layout.address, container, false);
        RobotoFont.setRobotoFont(con.getApplicationContext(), view);
        int address_id = getArguments().getInt("address_id", 0);
        android.location.Address located = getArguments().getParcelable("located");
        address = new CMAddress();
        // Scans every stored address for a match. With address_id 0 nothing matches, and an id
        // that is not stored also leaves the blank CMAddress with id 0, which save() then adds as
        // new.
        for (CMAddress stored : new CMSQLAddress(con).getAddresses("", "", 0, 0)) {
            if (address_id != 0 && stored.id == address_id)
                address = stored;
        }
        // A located address overrides the stored street, number, zip code, area and coordinates.
        // Any part the geocoder did not supply is copied as null.
        if (located != null) {
            address.street = located.getThoroughfare();
            address.number = located.getSubThoroughfare();
            address.zipcode = located.getPostalCode();
            address.area = located.getLocality();
            // Coordinates are kept as text, e.g. 37.98 becomes "37.98".
            address.lat = located.getLatitude() + "";
            address.longt = located.getLongitude() + "";
        }
        // ids and values must keep the same order: the save handler maps index 0 to title up to
        // index 7 to notes.
        final int[] ids = {R.id.title, R.id.street, R.id.number, R.id.zipcode, R.id.area, R.id.floor, R.id.phone, R.id.notes};
        String[] values = {address.title, address.street, address.number, address.zipcode, address.area,
                address.floor, address.phone, address.notes};
        for (int i = 0; i < ids.length; i++)
            ((EditText) findViewById(ids[i])).setText(values[i]);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are trimmed, so a field holding only spaces counts as empty for the title
                // fallback below.
                String[] values = new String[ids.length];
                for (int i = 0; i < ids.length; i++)
                    values[i] = ((EditText) findViewById(ids[i])).getText().toString().trim();
                address.title = values[0];
                address.street = values[1];
                address.number = values[2];
                address.zipcode = values[3];
                address.area = values[4];
                address.floor = values[5];
                address.phone = values[6];
                address.notes = values[7];
                // Checkout finds the chosen address by its title, so an empty title takes the street.
                if (address.title.isEmpty())
                    address.title = (address.street + " " + address.number).trim();
                // A new address that was never located has null coordinates; they are stored as
                // empty strings.
                if (address.lat == null) address.lat = "";
                if (address.longt == null) address.longt = "";
                address.published = 1;
                save();
            }
        });
        return view;
    }

    void save() {
        // A signed-in customer's address is only sent through CMApiClient2 and is not written
        // locally here.
        if (Constants.customerid > 0) {
            // A customer's addresses all carry server ids: sign-up and login send the guest ones.
            if (address.id > 0)
                CMApiClient2.UpdateCustomerAddress(Constants.customerid, address);
            else {
                // Only a new address gets the customer id set here; an update keeps the one it
                // already has.
                address.customer_id = Constants.customerid;
                CMApiClient2.RegisterCustomerAddress(Constants.customerid, address);
            }
        } else {
            // A guest's address is kept with customer_id 0 until sign-up or login sends it.
            if (address.id != 0)
                new CMSQLAddress(con).updateAddress(address);
            else
                new CMSQLAddress(con).addAddress(address);
            // Runs after the local write on both guest paths, so the address is stored before the
            // server is asked.
            new CMApiClient(con.getApplicationContext()).sendAddress(address, true);
        }
    }
}
