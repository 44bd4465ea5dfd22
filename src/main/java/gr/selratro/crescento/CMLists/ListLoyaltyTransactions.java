/*
 * Shows the loyalty transaction history, with an optional header of member details. The header
 * fills only when the infopage_visible setting is "1" and loyalty info is loaded; otherwise the
 * loyaltyinfo block is hidden. Within the header, level, points and expiring points are written
 * only when the balance is above zero. Transactions are read synchronously from the database into
 * ListTransactionAdapter in a vertical list. converDate rewrites the stored timestamps for
 * display.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMLoyaltytransaction;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLoyaltytransaction;
import gr.selratro.crescento.Constants;
import gr.selratro.crescento.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListLoyaltyTransactions extends BaseFragment {
    LayoutInflater inflater;
    Context con;
    private ArrayList<ListProductItem> data;
    private TextView my_points, my_level, headertitle, expired;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;

    public static ListLoyaltyTransactions newInstance() {
        Bundle args = new Bundle();
        ListLoyaltyTransactions fragment = new ListLoyaltyTransactions();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        this.inflater = inflater;
        view = inflater.inflate(R.layout.loyalty_transactions_list, container, false);

        // show loyalty info when the info page is enabled and information is available
        if (new CMSQLSetting(con).getSettingByName("infopage_visible", "0").equals("1") && Constants.loyaltyInfo != null) {
            // These views are looked up only in the branch that fills them.
            headertitle = (TextView) view.findViewById(R.id.headertitle);
            my_level = (TextView) view.findViewById(R.id.my_level);
            my_points = (TextView) view.findViewById(R.id.my_points);
            expired = (TextView) view.findViewById(R.id.expire_points);

            headertitle.setText(getResources().getString(R.string.loyalty_header));
            // With zero or negative points, the title is set but the level, points and expiry
            // texts keep their layout values.
            if(Constants.loyaltyInfo.points>0) {
                // The from format gets the member value and the join date, already converted by
                // converDate.
                my_level.setText(String.format(getResources().getString(R.string.from), Constants.loyaltyInfo.member, converDate(Constants.loyaltyInfo.member_since)));
                my_points.setText(String.format(getResources().getString(R.string.my_point), Constants.loyaltyInfo.points));
                expired.setText(String.format(getResources().getString(R.string.my_point_expiry), Constants.loyaltyInfo.points_expiring_soon, converDate(Constants.loyaltyInfo.expires)));
            }
        } else {
            // Hides the whole member block, so the list is the only content shown.
            view.findViewById(R.id.loyaltyinfo).setVisibility(View.GONE);
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.transactions);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        ArrayList<CMLoyaltytransaction> loyaltytransactions = new CMSQLoyaltytransaction(con).getTransactions();
        mAdapter = new ListTransactionAdapter(loyaltytransactions);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into "dd-MM-yyyy". Null or empty input returns an
     * empty string. Text that fails to parse prints the stack trace and also returns an empty
     * string. Parsing and formatting both use the default time zone, so the day does not shift.
     */
    public String converDate(String date) {
        String formattedDate = "";
        if (date != null && !date.isEmpty()) {
            try {
                Date initDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                formattedDate = formatter.format(initDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return formattedDate;
    }
}
