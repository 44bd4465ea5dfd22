/*
 * Builds one checkbox row for an item of a set, adds it to a parent layout on the UI thread, and
 * reacts to taps. Checking an item that has a product_id opens AddToCart for it, and unchecking
 * one calls updateSet(null, position) on the "SelectItemSet" fragment. Plain items, whose
 * product_id is −1, stay in place; when max_quantity is above zero they behave like radio buttons
 * through the static prev_selected. The static current_checked_items and prev_selected are shared
 * by every instance.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.test.UiThreadTest;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selratro.crescento.CMSQLite.CMAttribute;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Checkbox product item
 */
public class CheckboxItem{
    LayoutInflater inflater;
    Context con;
    String title;
    double add_cost,remove_cost;
    int default_qnt;
    /**
     * 0 means no single-choice limit for plain items.
     */
    int max_quantity=0;
    /**
     * −1 marks a plain item that opens no product screen.
     */
    int product_id=-1;
    /**
     * Passed to AddToCart and updateSet to identify the slot in the set.
     */
    int position=0;
    /**
     * Holds the row built by the latest addView call.
     */
    View superParent;
    public double price,extra_price;
    ArrayList<CMAttribute> data=null;
    String euro = "€";
    /**
     * Rises on each check, including rows checked at start, and falls on each uncheck or
     * replacement. It is never reset here.
     */
    static int current_checked_items = 0;
    public HashMap<Integer,SelectedUniqueItem> attribute_values = new HashMap<Integer, SelectedUniqueItem>();
/**
 * Checkbox product item constructory
 * @param position position of product for adapters
 * @param con context
 * @param title product title
*/
    public CheckboxItem(int position,Context con,String title, double price, double add_cost, double remove_cost, int default_qnt,int max_quantity,int product_id){
        // Only this constructor sets price, product_id and position; the others leave product_id
        // at −1 and position at 0.
        this.con = con;
        this.title = title;
        this.price=price;
        this.add_cost = add_cost;
        this.remove_cost = remove_cost;
        this.default_qnt = default_qnt;
        this.max_quantity=max_quantity;
        this.product_id=product_id;
        this.position=position;


    }
    public CheckboxItem(Context con,String title, double add_cost, double remove_cost, int default_qnt){
        this.con = con;
        this.title = title;
        this.add_cost = add_cost;
        this.remove_cost = remove_cost;
        this.default_qnt = default_qnt;


    }

    public CheckboxItem(Context con,String title, double add_cost, double remove_cost, int default_qnt,int max_quantity){
        this.con = con;
        this.title = title;
        this.add_cost = add_cost;
        this.remove_cost = remove_cost;
        this.default_qnt = default_qnt;
        this.max_quantity=max_quantity;

    }

    /**
     * The last plain box checked, shared across all rows so a new check can uncheck it.
     */
    static View prev_selected=null;
/**
 * Add view gift point Item
 * @param Parent main parent layout
 * @param inflater layout inflater
 * @param qnt Item quantity
 * @param loyaltyitem Loyalty product(Free product)
 */
    @UiThreadTest
    public View addView(LinearLayout Parent, LayoutInflater inflater, final int qnt,final boolean loyaltyitem){
        // Inflated without a parent; the row is attached later inside the UI-thread Runnable.
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.ingredient_item_checkbox,null);
        superParent = row;
        Log.d(Constants.LOG_TAG,"loyaltyitem: " + loyaltyitem);
        final CheckBox checkbox = (CheckBox) row.findViewById(R.id.selected_ingredient);
        checkbox.setTextColor(ContextCompat.getColor(con,R.color.TextColor));

        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In onClick the box already shows its new state.
                if (((CheckBox)(v)).isChecked()){
                    // Clears AddToCart's static state so the new screen starts fresh.
                    AddToCart.ingredient_list = null;
                    AddToCart.tempOrder = null;
                    ((MainActivity)MainActivity.con).replaceFragment(AddToCart.newInstance(position,null,product_id,0.0,loyaltyitem,price));

                }
                else{
                    ((SelectItemSet)((MainActivity)MainActivity.con).getSupportFragmentManager().findFragmentByTag("SelectItemSet")).updateSet(null,position);

                }
            }
        });

        TextView label = (TextView) row.findViewById(R.id.label);
        label.setText(this.title);

        ((MainActivity)MainActivity.con).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // setChecked does not fire the click listener, so a preselected gift opens no
                // screen.
                if (qnt > 0)
                    checkbox.setChecked(true);
                Parent.addView(row);
            }
        });

        // Returned at once; when called off the UI thread, the row may not be in Parent yet.
        return row;
    }
/**
 * Add checkbox product item
 * @param Parent main parent layout
 * @param inflater layout inflater
 * @param qnt Item quantity
 */
    @UiThreadTest
    public View addView(LinearLayout Parent, LayoutInflater inflater, final int qnt){
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.ingredient_item_checkbox,null);
        superParent = row;

        final CheckBox checkbox = (CheckBox) row.findViewById(R.id.selected_ingredient);
        checkbox.setTextColor(ContextCompat.getColor(con,R.color.TextColor));

        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox)(v)).isChecked()){

                    // Counts every check, plain or product.
                    current_checked_items++;



                    if (product_id==-1) {
                        // Only one plain item stays checked when a maximum is set
                        if (prev_selected!=null && max_quantity > 0){
                            ((CheckBox)prev_selected).setChecked(false);
                            // setChecked(false) does not fire the other box's click listener, so
                            // its count is taken back here.
                            current_checked_items--;
                        }
                        prev_selected=v;

                    }
                    else {
                        // Product items open AddToCart with their price instead of staying checked
                        // in place.
                        AddToCart.ingredient_list = null;
                        AddToCart.tempOrder = null;
                        ((MainActivity) MainActivity.con).replaceFragment(AddToCart.newInstance(position, null, product_id, price));
                    }
                }
                else{

                    current_checked_items--;
                    if (product_id==-1) {
                        // The box unchecked is no longer the one a later check unchecks.
                        if (prev_selected == v)
                            prev_selected = null;
                    }
                    else {
                        ((SelectItemSet) ((MainActivity) MainActivity.con).getSupportFragmentManager().findFragmentByTag("SelectItemSet")).updateSet(null, position);
                    }
                }
            }
        });



        TextView label = (TextView) row.findViewById(R.id.label);
        label.setText(this.title);






        // The tag lets readers of the checkbox get quantity 1, both costs, the title and
        // default_qnt.
        SelectedUniqueItem selectedUniqueItem = new SelectedUniqueItem();
        selectedUniqueItem.quantity = 1;
        selectedUniqueItem.add_cost = this.add_cost;
        selectedUniqueItem.remove_cost = this.remove_cost;
        selectedUniqueItem.title = this.title;
        selectedUniqueItem.default_qnt = this.default_qnt;
        checkbox.setTag(selectedUniqueItem);
        TextView price = (TextView) row.findViewById(R.id.price);

        // For example, add 0.50 and remove 0.30 gives "+0.50€\t/\t -0.30€".
        String price_text = "+" + String.format("%.2f", this.add_cost) + euro;
        if (this.remove_cost > 0) {
            price_text += "\t/\t -" + String.format("%.2f",this.remove_cost) + euro;
        }
        price.setText(price_text);
        RobotoFont.setRobotoFontMedium(con, price);

        // Items that cost nothing either way show no price.
        if (this.remove_cost == 0 && this.add_cost == 0){
            price.setVisibility(View.GONE);
        }
        RobotoFont.setRobotoFontMedium(con, price);
        ((MainActivity)MainActivity.con).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A box checked from the start counts, and a plain one is the one that a later
                // check unchecks.
                if (qnt > 0) {
                    checkbox.setChecked(true);
                    current_checked_items++;
                    if (product_id == -1)
                        prev_selected = checkbox;
                }
                Parent.addView(row);
            }
        });
        return row;
    }


}
