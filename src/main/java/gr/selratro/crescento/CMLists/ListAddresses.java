/*
 * Lists the stored addresses as text rows in a shared list layout, using ListEmptyAdapter. A tap
 * on a row opens Address with that id and no located address, so the form shows the stored values.
 * A button added as a list footer opens AddressMap to place a new address. With no addresses, a
 * single placeholder row is shown and taps are not handled.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.Address;
import gr.selratro.crescento.AddressMap;
import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

/**
 * The customer's delivery addresses. A tap opens the address form; the button under the list
 * starts a new address on the map.
 */
public class ListAddresses extends BaseFragment {

    Context con;

    public static ListAddresses newInstance() {
        Bundle args = new Bundle();
        ListAddresses fragment = new ListAddresses();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        view = inflater.inflate(R.layout.activity_list, container, false);
        TextView listheader = (TextView) findViewById(R.id.listheader);
        TextView listdescription = (TextView) findViewById(R.id.listdescription);
        RobotoFont.setRobotoFontBold(con, listheader);
        RobotoFont.setRobotoFontMedium(con, listdescription);
        listheader.setText(R.string.cust_addresses_header);

        // Read once; a click position maps to this list, so its order must match the rows.
        final ArrayList<CMAddress> addresses = new CMSQLAddress(con).getAddresses("", "", 0, 0);
        ArrayList<String> data = new ArrayList<String>();
        for (CMAddress address : addresses)
            data.add(address.title + "\n" + address.street + " " + address.number + ", " + address.area);
        ListView listview = (ListView) findViewById(R.id.listview);
        // The click listener is set only when real addresses exist, so the placeholder row does
        // nothing.
        if (data.size() > 0) {
            listdescription.setVisibility(View.VISIBLE);
            listdescription.setText(R.string.cust_addresses_desc);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Positions at or past the address count belong to the footer.
                    if (position < addresses.size())
                        ((MainActivity) getActivity()).replaceFragment(Address.newInstance(addresses.get(position).id, null));
                }
            });
        } else {
            data.add(getString(R.string.cust_empty_addresses));
        }
        // The button is built in code and given the add_address id.
        Button add = new Button(con);
        add.setId(R.id.add_address);
        add.setText(R.string.cust_add_address);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(AddressMap.newInstance(0, true));
            }
        });
        // The footer is added before the adapter is set, which older Android versions require.
        listview.addFooterView(add);
        listview.setAdapter(new ListEmptyAdapter(con, R.layout.empty_list, data, inflater));
        return view;
    }
}
