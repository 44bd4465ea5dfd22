/*
 * Shows the user's point balance above a list of loyalty gifts read from the database. When
 * loyalty info is loaded, it calls MainActivity.updateGiftPoints and then prints the balance. The
 * balance is points minus current gift points and points used, plus cart points when
 * use_cart_points is set. The gift list is read synchronously in onCreateView and handed to
 * ListGiftAdapter, which works out the same balance for each row to enable or disable its button.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMLoyaltygift;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLLoyaltygifts;
import gr.selratro.crescento.Constants;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

public class ListLoyaltyGifts extends BaseFragment {

    LayoutInflater inflater;
    Context con;
    private ArrayList<ListProductItem> data;
    private TextView gift_title;
    private TextView my_points;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private TextView gift_points;
    private RecyclerView mRecyclerView;

    public static ListLoyaltyGifts newInstance() {
        Bundle args = new Bundle();
        ListLoyaltyGifts fragment = new ListLoyaltyGifts();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        this.inflater = inflater;
        view = inflater.inflate(R.layout.loyalty_gifts_list_new, container, false);

        my_points = (TextView) view.findViewById(R.id.my_points);
        RobotoFont.setRobotoFontMedium(con,my_points);
        // Without loyalty info, the balance text stays as the layout defines it.
        if(Constants.loyaltyInfo!=null){
            // Called before the fields below are read, so anything it changes in
            // Constants.loyaltyInfo shows in the printed balance.
            MainActivity.updateGiftPoints();
            // update points if use cart points

            if(Constants.loyaltyInfo.use_cart_points){
                // Example: 500 points plus 30 cart points, minus 100 gift points and 50 used,
                // prints 380 through the balance_bonus format.
                my_points.setText(String.format(getResources().getString(R.string.balance_bonus),
                        Constants.loyaltyInfo.current_cart_points + Constants.loyaltyInfo.points
                                - Constants.loyaltyInfo.current_gift_points - Constants.loyaltyInfo.points_used));
            } else {
                my_points.setText(String.format(getResources().getString(R.string.balance_bonus),
                        Constants.loyaltyInfo.points - Constants.loyaltyInfo.current_gift_points - Constants.loyaltyInfo.points_used));
            }
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.gifts);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // specify an adapter
        ArrayList<CMLoyaltygift> loyaltygifts = new CMSQLLoyaltygifts(con).getLoyaltygifts();
        // The adapter keeps the list it is given and reads its size for the row count.
        mAdapter = new ListGiftAdapter(loyaltygifts);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

}
