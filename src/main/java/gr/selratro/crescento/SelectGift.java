/*
 * loadGiftList splits the id string on commas and looks up each product for Constants.STOREID.
 * When quantity is 1, it adds a checkbox row to the ingredient_list layout; otherwise it sets up
 * an IntegerAdapter with the product title and this fragment as parent. Save marks the fragment
 * saved and pops it. onDetach then reads the selection back from the rows' tags, turning each
 * checked checkbox or non-zero count into a title and quantity entry in both a JSON array and
 * gift_list. The JSON text goes to MainActivity.replaceFragment inside a new SendOrder.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick gifts from a list of product ids. When the fragment detaches after Save, the
 * picks go to SendOrder as JSON.
 */
public class SelectGift extends BaseFragment {



    Context con;
    ArrayList<CMProduct> data;
    /**
     * Each comma-separated piece goes through Integer.parseInt, so "12,15" yields two lookups,
     * while "12, 15" throws on " 15" and ends the loading thread.
     */
    String items;
    String title;
    String description;
    /**
     * Each entry is [title, quantity as text], filled in onDetach alongside the JSON array.
     */
    ArrayList<ArrayList<String>> gift_list = new ArrayList<ArrayList<String>>();
    LayoutInflater inflater;

    /**
     * A value of 1 builds checkbox rows; any other value takes the IntegerAdapter path.
     */
    int quantity;
    /**
     * Set only by the Save button; onDetach builds and sends the order only when it is true.
     */
    boolean saved = false;

    /**
     * All four values travel in the arguments bundle and are read back in onCreateView.
     */
    public static SelectGift newInstance(String title, String description, int quantity, String product_list) {
        Bundle args = new Bundle();
        args.putString("items", product_list);
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("quantity", quantity);
        SelectGift fragment = new SelectGift();
        fragment.setArguments(args);
        return fragment;
    }

    public static SelectGift newInstance(String title, String description, int quantity, String product_list, boolean loyalty) {
        Bundle args = new Bundle();
        args.putString("items", product_list);
        args.putString("title", title);
        args.putString("description", description);
        args.putInt("quantity", quantity);
        SelectGift fragment = new SelectGift();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.ingredient_list, container, false);
        this.inflater = inflater;
        // The application context is kept for fonts and database access, which also run on the
        // loading thread.
        con = getActivity().getApplicationContext();
        Bundle data = getArguments();
        title = data.getString("title");
        items = data.getString("items");
        description = data.getString("description");
        // getInt yields 0 if the key is missing, which takes the non-checkbox path.
        quantity = data.getInt("quantity");

        TextView listheader = (TextView) findViewById(R.id.listheader);
        RobotoFont.setRobotoFontBlack(con, listheader);
        listheader.setText(title);
        TextView description = (TextView) findViewById(R.id.description);
        RobotoFont.setRobotoFontLight(con, description);
        description.setText(this.description);

        // Loading runs on its own thread, so rows may be added after this view is returned.
        loadGiftList();
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before popping because removing the fragment from the back stack detaches
                // it, and onDetach checks this flag.
                saved = true;
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Back, or the activity going away, leaves without opening SendOrder.
        if (!saved)
            return;
        JSONArray gifts = new JSONArray();
        LinearLayout parent = (LinearLayout) findViewById(R.id.ingredient_list);
        // Rows are read from the layout in order, so the JSON keeps the on-screen order.
        for (int i = 0; i < parent.getChildCount(); i++) {

            View row = parent.getChildAt(i);
            ArrayList<String> list = new ArrayList<String>();
            // Rows with the checkbox_item id carry a SelectedUniqueItem on the checkbox's tag;
            // every other row is read as carrying an IntegerAdapter.SelectedItem on its own tag.
            if (row.getId() == R.id.checkbox_item) {
                CheckBox value = (CheckBox) row.findViewById(R.id.selected_ingredient);
                if (value.isChecked()) {
                    SelectedUniqueItem selectedIngredient = (SelectedUniqueItem) value.getTag();
                    JSONObject gift = new JSONObject();
                    try {
                        gift.put("title", selectedIngredient.title);
                        gift.put("quantity", selectedIngredient.quantity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    gifts.put(gift);
                    list.add(selectedIngredient.title);
                    list.add("" + selectedIngredient.quantity);
                    gift_list.add(list);
                }
            } else {
                IntegerAdapter.SelectedItem selectedItem = (IntegerAdapter.SelectedItem) row.getTag();
                SelectedUniqueItem selectedIngredient = new SelectedUniqueItem();
                selectedIngredient.title = selectedItem.title;
                selectedIngredient.quantity = selectedItem.quantity;
                // Zero counts are skipped: a row at 2 adds {"title": ..., "quantity": 2}, and a
                // row at 0 adds nothing.
                if (selectedIngredient.quantity != 0) {
                    JSONObject gift = new JSONObject();
                    try {
                        gift.put("title", selectedIngredient.title);
                        gift.put("quantity", selectedIngredient.quantity);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    gifts.put(gift);
                    list.add(selectedIngredient.title);
                    list.add("" + selectedIngredient.quantity);
                    gift_list.add(list);
                }
            }
        }

        // With nothing picked the array is "[]", and SendOrder still opens with it.
        String gifts_string = gifts.toString();
        ((MainActivity) MainActivity.con).replaceFragment(SendOrder.newInstance(gifts_string));
    }

    public void updateButtons() {
        LinearLayout parent = (LinearLayout) findViewById(R.id.ingredient_list);
        Log.d("CM Delivery APi","Rows: "+ parent.getChildCount());
        for (int i = 0; i < parent.getChildCount(); i++) {
            IntegerAdapter integerAdapter = (IntegerAdapter) parent.getChildAt(i).getTag(R.id.item_row);
        }
    }

    private void loadGiftList() {
        // Kept in a local because inside the anonymous Thread, this refers to the thread rather
        // than the fragment.
        SelectGift gift = this;
        Thread thread = new Thread() {
            @Override
            public void run() {

                String[] products = items.split(",");

                data = new ArrayList<CMProduct>();
                CMSQLProduct cmsqlproduct = new CMSQLProduct(con);
                LinearLayout layout = (LinearLayout) findViewById(R.id.ingredient_list);
                for (String product : products) {
                    CMProduct cmProduct = cmsqlproduct.getProductByID(Integer.parseInt(product), Constants.STOREID);
                    data.add(cmProduct);

                    if (quantity == 1) {
                        CheckboxItem checkbox = new CheckboxItem(con, cmProduct.title, 0, 0, 0, quantity);
                        checkbox.addView(layout, inflater, 0);
                    } else {
                        IntegerAdapter integerAdapter = new IntegerAdapter();
                        integerAdapter.title = cmProduct.title;
                        integerAdapter.parentFragment = gift;
                    }
                }


            }
        };
        thread.start();
    }

}
