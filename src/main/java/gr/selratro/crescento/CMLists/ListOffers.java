/*
 * Lists offers from the local SQLite store and reacts to a tap according to the offer's type.
 * loadList reads the offers and keeps those running now or flagged to stay visible while inactive.
 * It then sets either the offer adapter or a one-line empty adapter and fills the data field that
 * the tap listener indexes. On a tap the offer is reloaded by id and checked against the clock
 * again. Types 3 and 5 open a set-selection fragment built from the offer's JSON values. Type 7
 * asks for confirmation and adds a zero-price entry to MainActivity's shared cart, and any other
 * type opens the catalog.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.AddToCart;
import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMBaseActivity;
import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOffer;
import gr.selratro.crescento.DetailedOrder;
import gr.selratro.crescento.DetailedOrderSet;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;
import gr.selratro.crescento.SelectItemSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOffers extends BaseFragment {

    private ArrayList<ListOfferItem> data;

    private ListView listview;
    LayoutInflater inflater;
    Context con;

    /**
     * The arguments Bundle is empty; the fragment takes no parameters.
     */
    public static ListOffers newInstance() {
        Bundle args = new Bundle();
        ListOffers fragment = new ListOffers();
        fragment.setArguments(args);
        return fragment;
    }

    public ListOffers() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // con and inflater are stored before loadList because it and both adapters use them.
        con = getActivity();
        this.inflater = inflater;
        view = inflater.inflate(R.layout.activity_list, container, false);

        listview = (ListView) findViewById(R.id.listview);

        // The list is clickable only when at least one offer row exists. Otherwise it holds the
        // single empty-message row.
        boolean status = loadList();
        listview.setClickable(status);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int
                    position, long id) {
                CMSQLOffer offersdb = new CMSQLOffer(con);
                // The row's id is used to fetch the full CMOffer record. Its type, JSON values and
                // days drive the branches below.
                final CMOffer offer = offersdb.getOfferByID(data.get(position).id);

                // The time is checked again at tap time. Offers listed as inactive still reach
                // this point and are stopped here with a toast.
                boolean valid_time = offerDateTimeRun(offer);

                if (!valid_time) {
                    CMBaseActivity.showToast(getString(R.string.no_run_offer_now));
                } else if (offer.offer_type == 3) {
                    try {
                        // The static set in SelectItemSet is cleared so the new set starts empty.
                        SelectItemSet.set = null;
                        JSONArray jsarray = new JSONArray(offer.offer_values);
                        JSONObject jobject = jsarray.getJSONObject(0); //only the first entry is used
                        ArrayList<String> items = new ArrayList<String>();
                        // Keys itemids1 to itemids10 are read in order and empty values are
                        // skipped. For example "12", "", "15" and empty values for the rest give
                        // {"12", "15"}. A missing key makes getString throw JSONException, which
                        // drops to the catch and opens nothing.
                        for (int i = 1; i <= 10; i++) {
                            String value = jobject.getString("itemids" + i);

                            if (value.length() > 0)
                                items.add(value);
                        }
                        // The set opens with the price from "price", no per-item prices and no
                        // gifts.
                        String[] Items = items.toArray(new String[items.size()]);

                        ((MainActivity) MainActivity.con).replaceFragment(SelectItemSet.newInstance(null,
                                offer.id,
                                offer.title,
                                offer.short_description,
                                jobject.getDouble("price"),
                                new double[0],
                                Items,
                                new String[0]));


                    } catch (JSONException e) {
                        e.printStackTrace();


                    }
                } else if (offer.offer_type == 5) {
                    try {
                        SelectItemSet.set = null;
                        JSONArray jsarray = new JSONArray(offer.offer_values);
                        JSONObject jobject = jsarray.getJSONObject(0); //only the first entry is used
                        ArrayList<String> gifts = new ArrayList<String>();

                        int quantity = jobject.getInt("quantity");
                        String Items[] = {jobject.getString("itemids")};
                        Log.d("CM Delivery APi", "Prices: " + jobject.getString("prices"));
                        // "prices" is a comma-separated string. For example "4.5,6" becomes {4.5,
                        // 6.0}. A part that is not a number throws NumberFormatException from
                        // Double.parseDouble.
                        String prices_string[] = jobject.getString("prices").split(",");
                        String gifts_string = jobject.getString("giftids");

                        double prices[] = new double[prices_string.length];

                        for (int i = 0; i < prices.length; i++)
                            prices[i] = Double.parseDouble(prices_string[i]);

                        // The whole giftids string is repeated quantity times. For example
                        // quantity 2 and "7,9" give {"7,9", "7,9"}, and quantity 0 gives no gifts.
                        for (int i = 1; i <= quantity; i++) {
                            gifts.add(gifts_string);
                        }
                        String[] Gifts = gifts.toArray(new String[gifts.size()]);

                        ((MainActivity) MainActivity.con).replaceFragment(SelectItemSet.newInstance(null,
                                offer.id,
                                offer.title,
                                offer.short_description,
                                -1.0,
                                prices,
                                Items,
                                Gifts));


                    } catch (JSONException e) {
                        e.printStackTrace();


                    }
                } else if (offer.offer_type == 7) {
                    AlertDialog use_gift = new AlertDialog.Builder(con)
                            .setTitle(con.getResources().getString(R.string.use_offer))
                            .setMessage(offer.short_description + " " + con.getResources().getString(R.string.use_offer_message))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {

                                    // The cart entry has amount 1, price 0 and product id 0 and is
                                    // marked simple. Its set carries the offer itself, and the
                                    // set's id is the offer id.
                                    DetailedOrder detailedorder = new DetailedOrder();
                                    detailedorder.amount = 1;
                                    detailedorder.price = 0.0;
                                    detailedorder.product_id = 0;
                                    detailedorder.simple = true;

                                    detailedorder.set = new DetailedOrderSet(new ArrayList<DetailedOrder>());
                                    detailedorder.set.id = offer.id;
                                    detailedorder.set.title = offer.title;
                                    detailedorder.set.products = offer.short_description;
                                    detailedorder.set.offer = offer;

                                    // drop an earlier entry of the same offer before adding it again
                                    int index = -1;
                                    // index is raised before the test, so it equals the matching
                                    // position when the removal happens. The break stops iterating
                                    // right after the list changes.
                                    for (DetailedOrder order : MainActivity.detailedOrders) {
                                        index++;
                                        if (order.set != null && order.set.id == offer.id) {
                                            MainActivity.detailedOrders.remove(index);
                                            break;
                                        }
                                    }
                                    ((MainActivity) MainActivity.con).addDetailedOrder(detailedorder, false);

                                    // The totals are recomputed over the whole shared cart after
                                    // the add. amount is the sum of quantities shown on the badge.
                                    int amount = 0;
                                    int price = 0;
                                    for (DetailedOrder order : MainActivity.detailedOrders) {
                                        amount += order.amount;
                                        price += order.amount * (order.price + order.extra_price);
                                    }

                                    MainActivity.badge.setText(String.format("%d", amount));

                                    // The badge is shown only for a count above zero, read back
                                    // from its own text.
                                    int badge_number = Integer.parseInt(MainActivity.badge.getText().toString());
                                    if (badge_number > 0) MainActivity.badge.show();
                                    else MainActivity.badge.hide();


                                    CMBaseActivity.showToast(offer.title + " " + getResources().getString(R.string.cart_added));

                                    // The static AddToCart state is cleared and the back stack
                                    // popped to leave the offers screen.
                                    AddToCart.tempOrder = null;
                                    AddToCart.ingredient_list = null;
                                    getActivity().getSupportFragmentManager().popBackStack();


                                }

                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {


                                }

                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    // After show the dialog is made non-cancelable, so only Yes or No closes it.
                    use_gift.setCancelable(false);
                } else {

                    ((MainActivity) MainActivity.con).replaceFragment(MainActivity.catalog_frag);

                }
            }
        });
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the header, builds data from the stored offers, and returns whether any offer row
     * exists.
     */
    private boolean loadList() {

        TextView listheader = (TextView) findViewById(R.id.listheader);
        RobotoFont.setRobotoFontBold(con, listheader);
        listheader.setText(getResources().getString(R.string.header_offers));

        CMSQLOffer offers = new CMSQLOffer(con.getApplicationContext());
        ArrayList<CMOffer> list = offers.getOffers("", "", 0, 0);

        data = new ArrayList<ListOfferItem>();
        // The list is filtered by run time, and the result replaces data for both the adapter and
        // the tap listener.
        data = offersDateTimeRun(list);
        // onCreateView runs on the UI thread, so this Runnable runs at once and the adapter is set
        // before loadList returns.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                if (data.size() > 0) {
                    // The offer adapter gets the application context, while the empty adapter
                    // below gets the activity.
                    ListOfferItemAdapter adapter = new ListOfferItemAdapter(
                            getActivity().getApplicationContext(),
                            R.layout.offer_item, data, inflater);
                    listview.setAdapter(adapter);
                } else {
                    ArrayList<String> empty_data = new ArrayList<String>();
                    empty_data.add(getResources().getString(R.string.empty_offers));
                    ListEmptyAdapter adapter = new ListEmptyAdapter(con, R.layout.empty_list, empty_data, inflater);
                    listview.setAdapter(adapter);
                }

            }
        });
        return  data.size()>0;
    }

    /**
     * A running offer gets viewinactive reset to 0 so its row shows no notice. A non-running offer
     * is kept only if viewinactive is 1, and the rest are dropped. The raw list holds
     * ListOfferItem objects.
     */
    private ArrayList offersDateTimeRun(ArrayList<CMOffer> offers) {

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date now = Calendar.getInstance().getTime();
        String current_date = sdfDate.format(now);
        String current_time = sdfTime.format(now);
        int current_day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        ArrayList offersArray = new ArrayList();


        for (CMOffer offer : offers) {
            boolean run = offerDateTimeRun(offer);

            if (run) {
                ListOfferItem temp = new ListOfferItem();
                offer.viewinactive = 0;
                temp.parseCMOffer(offer);
                offersArray.add(temp);
            } else if (offer.viewinactive == 1) {
                ListOfferItem temp = new ListOfferItem();
                temp.parseCMOffer(offer);
                offersArray.add(temp);
            }

        }
        return offersArray;
    }

    /**
     * Checks the offer against the current local date ("yyyy-MM-dd"), time and weekday. The time
     * is zero-padded "HH:mm:ss", as the offers' hours are, since they are compared as text.
     */
    private boolean offerDateTimeRun(CMOffer offer) {

        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Date now = Calendar.getInstance().getTime();
        String current_date = sdfDate.format(now);
        String current_time = sdfTime.format(now);
        // Monday = 1 ... Sunday = 7
        int current_day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Sunday is 1 in Calendar, so it becomes 0 and wraps to 7, while Saturday's 7 becomes 6.
        current_day--;
        if (current_day == 0) current_day = 7;
        // Whether the schedule in offer_days matches this date, time and weekday is decided by
        // MainActivity.parseDays.
        boolean run = MainActivity.parseDays(current_date, current_time, current_day, offer.offer_days, false);

        // An offer with no days string always counts as running, whatever parseDays returned.
        if (offer.offer_days.length() == 0)
            run = true;

        return run;

    }

}
