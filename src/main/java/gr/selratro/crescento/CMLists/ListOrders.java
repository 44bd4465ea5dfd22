/*
 * A fragment that lists the customer's stored orders from CMSQLOrder, each turned into a
 * ListOrderItem and shown by ListOrderItemAdapter. When there are none, it shows a single message
 * through ListEmptyAdapter. Reordering goes through addAllItemToCart. It parses the order's
 * products_data JSON and rebuilds a DetailedOrder for each product still sold by the current
 * store. It then passes all the lines to MainActivity.addDetailedOrder on the UI thread. The two
 * static parsers turn the stored ingredient and attribute arrays back into the shapes
 * DetailedOrder holds.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMOrder;
import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOrder;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;
import gr.selratro.crescento.Cart;
import gr.selratro.crescento.Constants;
import gr.selratro.crescento.DetailedOrder;
import gr.selratro.crescento.IngredientData;
import gr.selratro.crescento.IngredientsData;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Past orders, newest first. A tap on an order puts all its products back into the cart; the
 * button of a product line opens it in AddToCart.
 */
public class ListOrders extends BaseFragment {

    /**
     * Set in onCreateView and used by the item click listener, so it holds the activity this
     * fragment is attached to.
     */
    Context con;

    public static ListOrders newInstance() {
        Bundle args = new Bundle();
        ListOrders fragment = new ListOrders();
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
        listheader.setText(R.string.cust_orders_header);
        ListView listview = (ListView) findViewById(R.id.listview);

        ArrayList<ListOrderItem> data = new ArrayList<ListOrderItem>();
        for (CMOrder order : new CMSQLOrder(con).getOrders("", "", 0, 0)) {
            ListOrderItem item = new ListOrderItem();
            item.parseCMOrder(order);
            data.add(item);
        }
        // The description line is shown only when there are orders; the header text is set in both
        // cases.
        if (data.size() > 0) {
            listdescription.setVisibility(View.VISIBLE);
            listdescription.setText(R.string.cust_orders_desc);
            listview.setAdapter(new ListOrderItemAdapter(con, R.layout.order_item, data, inflater));
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // false adds the lines to whatever the cart already holds. This runs on the UI
                    // thread, where runOnUiThread executes at once, so the cart is filled before
                    // the Cart fragment replaces this one.
                    addAllItemToCart(con, (ListOrderItem) parent.getItemAtPosition(position), false);
                    ((MainActivity) getActivity()).replaceFragment(Cart.newInstance());
                }
            });
        } else {
            ArrayList<String> empty_data = new ArrayList<String>();
            empty_data.add(getString(R.string.cust_empty_orders));
            listview.setAdapter(new ListEmptyAdapter(con, R.layout.empty_list, empty_data, inflater));
        }
        return view;
    }

    /**
     * Puts the order's product lines into the cart at today's prices plus the extras they were
     * ordered with. Products the current store no longer has are left out. startapp restores the
     * saved cart without adding to lines already there. May be called off the UI thread.
     */
    public static void addAllItemToCart(Context con, ListOrderItem item, final boolean startapp) {
        // Lines are collected first and handed to the activity together, so the cart is changed
        // only on the UI thread.
        final ArrayList<DetailedOrder> lines = new ArrayList<DetailedOrder>();
        try {
            JSONArray products_json = new JSONArray(item.products_data);
            CMSQLProduct sqlproduct = new CMSQLProduct(con);
            // The cart puts each new line first, so the lines go in from the last one.
            for (int i = products_json.length() - 1; i >= 0; i--) {
                JSONObject product_json = products_json.getJSONObject(i);
                int product_id = product_json.getInt("product_id");
                CMProduct product = sqlproduct.getProductByID(product_id, Constants.STOREID);
                // Products missing from Constants.STOREID are skipped without stopping the loop.
                if (product == null)
                    continue;
                DetailedOrder detailedorder = new DetailedOrder();
                detailedorder.product_id = product_id;
                detailedorder.amount = product_json.getInt("product_quantity");
                detailedorder.notes = product_json.optString("product_comments", "");
                // Optional keys fall back to a plain, non-loyalty line with no notes and 0 points.
                detailedorder.loyaltiitem = product_json.optBoolean("loyalty_item", false);
                detailedorder.loyaltypoints = product_json.optDouble("loyalty_points", 0);
                detailedorder.price = product.price;
                // extra_price is the saved line price minus today's product price. For example, a
                // saved price of 4.20 with the product now at 3.50 gives 0.70, so the cart shows
                // 4.20 again.
                detailedorder.extra_price = product_json.getDouble("price") - product.price;
                // A missing key defaults to "[]", which parses into an empty ingredient list or
                // attribute map.
                detailedorder.ingredientsData = parseIngredientsData(product_json.optString("product_ingredients", "[]"));
                detailedorder.Attribute_values = parseAttributesData(product_json.optString("product_attributes", "[]"));
                lines.add(detailedorder);
            }
        } catch (JSONException e) {
            // A malformed product ends the loop here, but the lines parsed before it are still
            // added to the cart below.
            e.printStackTrace();
        }
        // Uses the static MainActivity.con rather than the con argument, so that field must hold a
        // MainActivity when this runs.
        final MainActivity activity = (MainActivity) MainActivity.con;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Lines are added in the reversed order built above.
                for (DetailedOrder detailedorder : lines)
                    activity.addDetailedOrder(detailedorder, startapp);
            }
        });
    }

    /**
     * Reads the product_ingredients array that MainActivity.createIngredientsData writes.
     */
    public static IngredientsData parseIngredientsData(String json) throws JSONException {
        // Every key is required; a missing one throws JSONException to the caller, which in
        // addAllItemToCart ends parsing for that order.
        IngredientsData data = new IngredientsData();
        data.ingredients = new ArrayList<IngredientData>();
        JSONArray ingredients = new JSONArray(json);
        for (int i = 0; i < ingredients.length(); i++) {
            JSONObject row = ingredients.getJSONObject(i);
            IngredientData ingredient = new IngredientData();
            ingredient.id = row.getInt("id");
            ingredient.title = row.getString("title");
            ingredient.quantity = row.getInt("quantity");
            ingredient.default_qnt = row.getInt("default_qnt");
            ingredient.add_cost = row.getDouble("add_cost");
            ingredient.remove_cost = row.getDouble("remove_cost");
            data.ingredients.add(ingredient);
        }
        return data;
    }

    /**
     * Reads the product_attributes array that MainActivity.createAttributesData writes, keyed by
     * attribute title, each value in the order title, key, label, mode, value.
     */
    public static HashMap<String, ArrayList<String>> parseAttributesData(String json) throws JSONException {
        // Keyed by title, so a second row with the same title replaces the first. HashMap does not
        // keep the array's order, so ListCartAdapter shows attribute lines in map order.
        HashMap<String, ArrayList<String>> attributes = new HashMap<String, ArrayList<String>>();
        JSONArray rows = new JSONArray(json);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ArrayList<String> values = new ArrayList<String>();
            // Each value list is title, key, label, mode, value at indices 0 to 4, and readers
            // depend on these positions.
            values.add(row.getString("title"));
            values.add(row.getString("key"));
            values.add(row.getString("label"));
            values.add(row.getString("mode"));
            values.add(row.getString("value"));
            attributes.put(row.getString("title"), values);
        }
        return attributes;
    }
}
