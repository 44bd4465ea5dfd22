/*
 * A fragment that reads category_id and listType from its arguments and titles the header with the
 * matching category. It leaves filling the list to loadProducts. That method wires the item click
 * first, then reads the category's products on a new thread. On the UI thread it sets either a
 * product adapter or a one-message ListEmptyAdapter.
 */
package gr.selratro.crescento.CMLists;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.AddToCart;
import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMCategory;
import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCategory;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

/**
 * The products of one category in the current store. Tapping a row opens the product.
 */
public class ListProducts extends BaseFragment {

    Context con;

    /**
     * Both values go into the arguments Bundle, which onCreateView reads back under the same keys.
     */
    public static ListProducts newInstance(int category_id, int listType) {
        Bundle args = new Bundle();
        args.putInt("category_id", category_id);
        args.putInt("listType", listType);
        ListProducts fragment = new ListProducts();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        int category_id = getArguments().getInt("category_id");
        int listType = getArguments().getInt("listType");
        view = inflater.inflate(R.layout.activity_list, container, false);
        ListView listview = (ListView) findViewById(R.id.listview);

        TextView listheader = (TextView) findViewById(R.id.listheader);
        RobotoFont.setRobotoFontBold(con, listheader);
        // A linear scan over all categories; when none matches, the header keeps the layout's own
        // text.
        for (CMCategory category : new CMSQLCategory(con).getCategorys("", "", 0, 0)) {
            if (category.id == category_id)
                listheader.setText(category.title);
        }
        loadProducts(getActivity(), listview, inflater, category_id, listType);
        return view;
    }

    /**
     * Fills the list off the UI thread and opens AddToCart on a tap; HorizontalListCategories
     * uses it too.
     */
    static void loadProducts(final Activity activity, final ListView listview, final LayoutInflater inflater,
                             final int category_id, final int listType) {
        // The listener is set before any adapter exists; it works on whichever adapter the thread
        // below installs.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // The empty list holds one message string, which opens nothing.
                if (item instanceof ListProductItem) {
                    // Clears the static AddToCart state so the opened product screen starts
                    // without the ingredients or pending order of a previous product.
                    AddToCart.ingredient_list = null;
                    AddToCart.tempOrder = null;
                    ((MainActivity) MainActivity.con).replaceFragment(AddToCart.newInstance(-1, null, ((ListProductItem) item).id));
                }
            }
        });
        new Thread() {
            public void run() {
                final ArrayList<ListProductItem> data = new ArrayList<ListProductItem>();
                // The application context is used for the database read on this worker thread.
                for (CMProduct product : new CMSQLProduct(activity.getApplicationContext()).getProductsOfCategory(category_id)) {
                    ListProductItem temp = new ListProductItem();
                    temp.parseCMProduct(product);
                    data.add(temp);
                }
                // The adapter must be set on the UI thread because the ListView may only be
                // touched there.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (data.size() > 0) {
                            // listType is passed on and decides whether product photos are shown.
                            listview.setAdapter(new ListProductItemAdapter(activity, R.layout.product_item,
                                    data, inflater, listType));
                        } else {
                            ArrayList<String> empty_data = new ArrayList<String>();
                            empty_data.add(activity.getString(R.string.empty_products));
                            listview.setAdapter(new ListEmptyAdapter(activity, R.layout.empty_list, empty_data, inflater));
                        }
                    }
                });
            }
        }.start();
    }
}
