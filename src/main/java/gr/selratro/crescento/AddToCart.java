/*
 * Shows one product from the local SQLite catalogue so it can be added to the cart or a cart line
 * can be edited, and turns the user's choices into a DetailedOrder. onCreateView reads the
 * arguments built by newInstance and loads the product. It then applies special, set or loyalty
 * pricing and restores an edited line's amount, notes, attributes and ingredients. Next it builds
 * one spinner row per attribute through SelectAdapter, plus an optional ingredient dialog. The
 * unit price shown is product.price plus product.extra_price, which the spinner listeners adjust,
 * plus ingredients_price from updateIngredientCost. addToCart packages everything through
 * createOrderProduct and hands it either to the SelectItemSet fragment or to MainActivity's
 * basket, while the static ingredient_list and selected_keys are shared by every instance.
 */
package gr.selratro.crescento;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;

import gr.selratro.crescento.CMLists.IngredientItemAdapter;
import gr.selratro.crescento.CMSQLite.CMAttribute;
import gr.selratro.crescento.CMSQLite.CMIngredient;
import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMProductAttribute;
import gr.selratro.crescento.CMSQLite.CMProductIngredient;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAttribute;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLIngredient;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProductAttribute;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProductIngredient;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;
import gr.selratro.crescento.CMSQLite.CMSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AddToCart Fragment
 */
public class AddToCart extends BaseFragment {

    /**
     * The menu to be added or edited
     */
    public static DetailedOrder tempOrder = null;
    /**
     * The temporary ingredient list
     */
    public static IngredientsData ingredient_list = null;
    /**
     * The default values of the menu attributes, keyed by attribute title
     */
    public static HashMap<String, String> selected_keys = null;
    /**
     * Self-reference set in onCreateView and handed to every SelectAdapter, whose spinner
     * listeners call updatePrice through it.
     */
    AddToCart addtoCart;
    /**
     * Total line showing unit price times the number field; rewritten by updateIngredientCost,
     * updatePrice and the quantity buttons.
     */
    TextView cost;
    LayoutInflater inflater;
    /**
     * Quantity field; every price method reads it with Integer.parseInt, so it must hold a plain
     * integer.
     */
    EditText number;
    /**
     * Loaded in onCreateView; its price and extra_price are then changed in place by special
     * prices, edit mode, set pricing and the attribute listeners.
     */
    CMProduct product;
    /**
     * Read from the arguments; used as the key for every product attribute and product ingredient
     * lookup.
     */
    int product_id;
    /**
     * The attributes of the product
     */
    ArrayList<CMAttribute> data;
    /**
     * The position of the order if it is get from the basket
     */
    public int position = 0;
    String euro = "\u20ac";
    // The price of the set if it is included in it
    double set = -1;
    /**
     * The detailed order class
     */
    public DetailedOrder detailedOrder = null;
    /**
     * The price of the ingredients included in the product
     */
    double ingredients_price = 0.0;
    /**
     * Loyalty items flag
     */
    boolean loyalty = false;
    /**
     * Loyalty points of the item
     */
    double loyaltypoints = 0.0;
    /**
     * A flag that indicates if a detailed order is to be edited
     */
    boolean orderTobeEdited = false;
    /**
     * The string that contains the notify message for an added item in the shopping cart
     */
    public String cart_added = "";
    /**
     * The string that contains the notify message for an edited item in the shopping cart
     */
    public String cart_updated = "";
    /**
     * The amount of the product
     */
    public int amount = 1;
    /**
     * The extra price of the product
     */
    public double extra_price = 0.0;
    /**
     * Per attribute title, each option key mapped to its list [title, key, label, mode, price,
     * product attribute id], filled by parseValues and read by the spinner listener.
     */
    private HashMap<String, HashMap<String, ArrayList<String>>> attributes_list = new HashMap<>();

    /**
     * The list of the selected attributes
     */
    public HashMap<String, ArrayList<String>> selected_attributes_list = new HashMap<>();
    /**
     * The attribute keys of each attribute, by spinner position
     */
    public HashMap<String,HashMap<Integer,String>> attributeKeys = new HashMap<>();
    /**
     * Per attribute title, the spinner index of the option whose key matched the default or stored
     * value. addView and loadSelectedAttributes unbox it, so the title must have an entry before
     * they read it.
     */
    private HashMap<String, Integer> keys = new HashMap<>();


    /**
     * Pass null as detailedOrder to add a new item, or a cart line together with its index in pos
     * to edit it. Without set or loyalty arguments, onCreateView reads set as -1 and loyalty as
     * false.
     */
    public static AddToCart newInstance(int pos, DetailedOrder detailedOrder, int product_id) {
        Bundle bdl = new Bundle();
        bdl.putParcelable("product", detailedOrder);
        bdl.putInt("position", pos);
        bdl.putInt("product_id", product_id);
        AddToCart frag = new AddToCart();
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * A set value of 0 or more puts the screen in set mode, where addToCart returns the order to
     * SelectItemSet instead of the basket.
     */
    public static AddToCart newInstance(int pos, DetailedOrder detailedOrder, int product_id, double set) {
        Bundle bdl = new Bundle();
        bdl.putParcelable("product", detailedOrder);
        bdl.putInt("position", pos);
        bdl.putInt("product_id", product_id);
        bdl.putDouble("set", set);
        AddToCart frag = new AddToCart();
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * Loyalty hides the amount and total rows and, when a loyalty term is configured, shows points
     * instead of a euro price.
     */
    public static AddToCart newInstance(int pos, DetailedOrder detailedOrder, int product_id, double set, boolean loyalty, double loyalty_points) {
        Bundle bdl = new Bundle();
        bdl.putParcelable("product", detailedOrder);
        bdl.putInt("position", pos);
        bdl.putInt("product_id", product_id);
        bdl.putDouble("set", set);
        bdl.putBoolean("loyalty", loyalty);
        bdl.putDouble("loyaltypoints", loyalty_points);
        AddToCart frag = new AddToCart();
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The static ingredient list is cleared as well, so the next product opened does not reuse
        // this one's ingredient quantities.
        position = 0;
        ingredient_list = null;
    }

    /**
     * Uses the window token of whatever view holds focus; when nothing is focused there is no
     * token, so nothing is hidden.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus() != null )
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);

    }

    /**
     * Walks the view tree depth first and gives every view except EditText fields a touch listener
     * that hides the keyboard. setOnTouchListener replaces any touch listener the view already
     * had. Returning false leaves the touch unconsumed, so buttons and rows still get their
     * clicks.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(getActivity());
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }

        }
    }

    /**
     * Fills the static selected_keys with each attribute title's default key from the database,
     * but only while it is null; later calls keep the existing map. Attribute IDs with no record
     * are skipped.
     */
    public void initiliaseAttributes(){

        if (selected_keys==null){
            selected_keys = new HashMap<String, String>();


            CMSQLProductAttribute sqlproductAttribute = new CMSQLProductAttribute(con);
            ArrayList<CMProductAttribute> product_attributes = sqlproductAttribute.getProduct_Attributes(product_id);
            CMSQLAttribute sqlattribute = new CMSQLAttribute(con);
            for (CMProductAttribute productAttr:product_attributes){

                CMAttribute attribute = sqlattribute.getAttributeByID(productAttr.attribute);
                if (attribute!=null) {
                    selected_keys.put(attribute.title,productAttr.default_value);
                }
            }
        }

    }

    /**
     * Rebuilds the static ingredient_list from the database in two passes. First the product's
     * ingredient rows are resolved to ingredient records, then each record's product row is
     * fetched again for its default, minimum, maximum and cost values. Every quantity starts at
     * its default, so ingredients_price starts at zero.
     */
    public void initiliaseIngredientList(){

        ingredient_list = new IngredientsData();
        ingredient_list.ingredients = new ArrayList<>();

        CMSQLProductIngredient sqlproductIngredient = new CMSQLProductIngredient(con);
        ArrayList<CMProductIngredient> product_ingredients = sqlproductIngredient.getProduct_Ingredients(product_id);
        ArrayList<CMIngredient> ingredient_data = new ArrayList<>();
        CMSQLIngredient sqlingredient = new CMSQLIngredient(con);
        for (int i=0;i<product_ingredients.size();i++){
            ingredient_data.add(sqlingredient.getIngredientByID(product_ingredients.get(i).ingredientid));
        }

        for (CMIngredient item:ingredient_data){

            CMSQLProductIngredient sqlProductIngredient = new CMSQLProductIngredient(con);
            CMProductIngredient productIngredient = sqlProductIngredient.getProductIngredient(product_id,item.id);
            int product_ingredient_qnt = productIngredient.default_quantity;

            IngredientData ingredientData = new IngredientData();
            ingredientData.id = item.id;
            ingredientData.title = item.title;
            ingredientData.default_qnt = productIngredient.default_quantity;
            ingredientData.min_qnt = productIngredient.min_quantity;
            ingredientData.max_qnt = productIngredient.max_quantity;
            ingredientData.quantity = productIngredient.default_quantity;

            ingredientData.add_cost = productIngredient.addition_cost;
            ingredientData.remove_cost = productIngredient.removal_cost;

            ingredient_list.ingredients.add(ingredientData);
        }

    }

    /**
     * Recomputes ingredients_price from scratch, then refreshes the unit price, the total and the
     * ingredient summary. A raised ingredient adds (quantity - default) times add_cost. Otherwise
     * the same signed difference is taken times remove_cost, which gives zero or a discount. For
     * example, default 1, quantity 3 and add_cost 0.50 add 1.00, while default 1, quantity 0 and
     * remove_cost 0.30 add -0.30.
     */
    public void updateIngredientCost(TextView price,TextView ingr,int products_qnt){
        String ingredients_list_text = "";
        ingredients_price = 0.0;
        for (int i=0;i<ingredient_list.ingredients.size();i++){

            IngredientData ingredientData = ingredient_list.ingredients.get(i);
            if (ingredientData.quantity > 0) {
                // Only ingredients with a positive quantity are listed; when none are, the
                // placeholder text below is shown.
                ingredients_list_text += ingredientData.title + " x" + ingredientData.quantity + " ";
            }
            int quantity = ingredientData.quantity;
            int id = ingredientData.id;
            int default_qnt = ingredientData.default_qnt;
            double add_cost = ingredientData.add_cost;
            double remove_cost = ingredientData.remove_cost;

            if (quantity > default_qnt) {
                ingredients_price +=  (quantity - default_qnt)*add_cost;
            } else {
                ingredients_price += (quantity - default_qnt)*remove_cost;
            }

        }

        double price_value = product.price + product.extra_price + ingredients_price;

        price.setText(String.format("%.2f%s",price_value,euro));
        // The tag keeps the base price, without attribute extras or ingredients.
        price.setTag(product.price);

        // For example, a unit price of 6.20 with 3 in the number field gives 18.60.
        double total_price = price_value * products_qnt;
        cost.setText(String.format("%.2f%s", total_price,euro));
        ingr.setText(ingredients_list_text);
        if (ingr.getText().toString().equals("")){
            ingr.setText(getString(R.string.choose_ingredients));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setupUI covers the whole inflated tree, so touching anything outside the text fields
        // closes the keyboard.
        view = inflater.inflate(R.layout.product_notes, container, false);
        setupUI(view);
        addtoCart = this;

        this.inflater = inflater;

        Button addToCart = (Button) findViewById(R.id.addToCart);
        cart_added = getResources().getString(R.string.cart_added);
        cart_updated = getResources().getString(R.string.cart_updated);

        TextView listheader = (TextView)findViewById(R.id.listheader);
        RobotoFont.setRobotoFontBlack(con, listheader);
        TextView description = (TextView)findViewById(R.id.description);
        RobotoFont.setRobotoFontLight(con, description);

        final EditText notes = (EditText)findViewById(R.id.notes);
        RobotoFont.setRobotoFontMedium(MainActivity.con,findViewById(R.id.cart_notes));

        cost = (TextView)findViewById(R.id.cost);
        number = (EditText)findViewById(R.id.amount);



        Bundle bdl = getArguments();
        detailedOrder = bdl.getParcelable("product");
        if (detailedOrder != null) {
            // The editor works on a copy of the cart line, so only "Update" changes the line.
            Parcel parcel = Parcel.obtain();
            detailedOrder.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            detailedOrder = DetailedOrder.CREATOR.createFromParcel(parcel);
            parcel.recycle();
        }
        // In set mode this index is passed to SelectItemSet.updateSet; when editing it locates the
        // cart line to replace.
        position = bdl.getInt("position");
        product_id = bdl.getInt("product_id");

        // These defaults apply to new items; edit mode later replaces them with the values stored
        // on the cart line.
        loyalty = bdl.getBoolean("loyalty",false);
        loyaltypoints = bdl.getDouble("loyaltypoints",0.0);
        ImageButton Add = (ImageButton)findViewById(R.id.add);
        Add.setBackgroundColor(ContextCompat.getColor(con, R.color.EnabledButtonBG));
        Add.setColorFilter(ContextCompat.getColor(con, R.color.EnabledButtonText));
        ImageButton Remove = (ImageButton)findViewById(R.id.remove);
        Remove.setBackgroundColor(ContextCompat.getColor(con, R.color.EnabledButtonBG));
        Remove.setColorFilter(ContextCompat.getColor(con, R.color.EnabledButtonText));



        // -1 marks a normal item and is also the fallback when no set argument was given.
        set = bdl.getDouble("set", -1);


        Log.d("CM Delivery APi","Product ID: "+product_id);

        CMSQLProduct sqlproduct = new CMSQLProduct(con);
        product = sqlproduct.getProductByID(product_id,Constants.STOREID);

        // An unknown or unpublished product closes the screen, and returning null means no view is
        // created.
        if (product == null || product.published <= 0) {

            getActivity().getSupportFragmentManager().popBackStack();

            return null;
        }






        // A special price replaces the catalogue price before anything is displayed or stored.
        if (MainActivity.special_prices.containsKey(product.id)) {
            product.price = MainActivity.special_prices.get(product.id).newprice;
        }

        listheader.setText(product.title);
        description.setText(product.short_description);

        // For a new item the quantity starts at 1 and the ingredient list is cleared, so it is
        // rebuilt from the database below.
        if (detailedOrder == null) {
            addToCart.setText(getResources().getString(R.string.add));
            number.setText("1");
            orderTobeEdited = false;
            ingredient_list = null;
        } else {
            orderTobeEdited = true;
            loyalty = detailedOrder.loyaltiitem;
            loyaltypoints = detailedOrder.loyaltypoints;
            addToCart.setText(getResources().getString(R.string.update));
            number.setText(String.format("%d", detailedOrder.amount));
            notes.setText(detailedOrder.notes);

            // The stored base price replaces the catalogue one. extra_price restarts at zero
            // because the stored extra already included ingredient costs, which
            // updateIngredientCost adds back from ingredient_list, while attribute extras are
            // rebuilt by the spinner listeners.
            product.price = detailedOrder.price;
            product.extra_price = 0;

            // Reuses the copied line's attribute map, keyed by attribute title, so loadList
            // preselects the stored options and spinner changes stay on the copy.
            selected_attributes_list = detailedOrder.Attribute_values;

            String keys[] = selected_attributes_list.keySet().toArray(new String[selected_attributes_list.keySet().size()]);
            for (int i=0;i<keys.length;i++){
                Log.d("CM Delivery APi","Attribute: "+keys[i]+" Key:"+selected_attributes_list.get(keys[i]).get(1));
            }
            // Ingredients also come from the copy, so changes in the dialog touch only the copy
            // until Update is pressed.
            ingredient_list = detailedOrder.ingredientsData;

        }

        // Set or loyalty items hide the items layout and the total, and product.price becomes the
        // set price. The price row is hidden only for a set price of exactly 0 outside loyalty,
        // since the outer test already requires set >= 0.
        if (set >= 0 || loyalty) {

            // items_layout
            View items_layout = findViewById(R.id.items_layout);
            items_layout.setVisibility(View.GONE);

            product.price = set;
            if (set <= 0 && !loyalty) {

                // price_layout
                View price_layout = findViewById(R.id.price_layout);
                price_layout.setVisibility(View.GONE);
            }

            // total_cost_layout
            View total_cost_layout = findViewById(R.id.total_cost_layout);
            total_cost_layout.setVisibility(View.GONE);

        }

        TextView price_view = (TextView)findViewById(R.id.price);
        final TextView ingr = (TextView)findViewById(R.id.ingredients);
        // An edited line keeps its stored list; otherwise the list is built from the database.
        if (ingredient_list==null){
            initiliaseIngredientList();
        }
        updateIngredientCost(price_view,ingr,Integer.parseInt(number.getText().toString()));

        // Attribute rows are built after the first price display, so their listeners adjust an
        // already computed price.
        loadList();

        if (loyalty && Constants.loyaltyPointTerm!=null){
            price_view.setText(String.format("%.3f %s", loyaltypoints,Constants.loyaltyPointTerm));
        }else
            price_view.setText(String.format("%.2f%s", product.price + product.extra_price + ingredients_price,euro));
            // This runs in both branches, because the else covers only the line above it; the same
            // holds for cost.setTag below.
            price_view.setTag(product.price);

        Log.d("CM Delivery APi","Product: "+product.price+" "+product.extra_price+" "+ingredients_price);
        double total_price = (product.price + product.extra_price + ingredients_price) * Integer.parseInt(number.getText().toString());

        if (loyalty && Constants.loyaltyPointTerm!=null){

            // The field now holds the points for the opening amount, for example 2.5 points times
            // 2 gives 5.00, and addToCart stores this value on the order.
            loyaltypoints *= Integer.parseInt(number.getText().toString());
            cost.setText(String.format("%.2f ",loyaltypoints)+Constants.loyaltyPointTerm);
        }else
            cost.setText(String.format("%.2f",total_price)+euro);
            cost.setTag(product.price);


        // The notes field rides on the button's tag, and addToCart reads it back from there.
        addToCart.setTag(notes);

        findViewById(R.id.addToCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart(v);
            }

        });

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    addQuantity();
            }
        });

        findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeQuantity();

            }
        });



        // The ingredient dialog and its row exist only if the product has ingredient rows;
        // otherwise the row is hidden.
        CMSQLProductIngredient temp_product_ingredients = new CMSQLProductIngredient(getActivity().getApplicationContext());

        if (temp_product_ingredients.getProduct_Ingredients(product.id).size() > 0) {
            final View footer = inflater.inflate(R.layout.ingredient_list, null, false);

            // The dialog lists the shared ingredient_list entries. Closing it by cancel, dismiss
            // or back recomputes the cost, so quantities changed in the list are priced.
            final DialogPlus dialog = DialogPlus.newDialog(getActivity())
                    .setAdapter(new IngredientItemAdapter(con,
                            R.layout.ingredient_item_checkbox,
                            ingredient_list.ingredients,inflater))
                    .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(DialogPlus dialog, Object item, View view, int position) {

                        }
                    })
                    .setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogPlus dialogPlus) {
                            updateIngredientCost(price_view,ingr,Integer.parseInt(number.getText().toString()));
                        }
                    })
                    .setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogPlus dialog) {
                            updateIngredientCost(price_view,ingr,Integer.parseInt(AddToCart.this.number.getText().toString()));
                        }
                    })
                    .setOnBackPressListener(new OnBackPressListener() {
                        @Override
                        public void onBackPressed(DialogPlus dialogPlus) {
                            updateIngredientCost(price_view,ingr,Integer.parseInt(number.getText().toString()));
                        }
                    })
                    .setExpanded(false)
                    .setContentHolder(new ListHolder())
                    .setGravity(Gravity.BOTTOM)
                    .setContentBackgroundResource(R.color.NoBG)
                    .setFooter(footer)
                    .setCancelable(true)
                    .setMargin(0, 160, 0, 0)
                    .create();

            // Save only dismisses the dialog, which fires the dismiss listener's recalculation.
            Button save = (Button)footer.findViewById(R.id.save);

            save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

            });

            findViewById(R.id.ingredient_row).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dialog.show();
                }
            });
        }else{
            findViewById(R.id.ingredient_row).setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * This method updates the cost of the product given the price
     * @param price The price of the menu item
     */
    public void updatePrice(double price) {

        // The price argument already holds base plus attribute extras; ingredients_price is added
        // and the sum is multiplied by the number field, for example (6.00 + 0.50) times 2 gives
        // 13.00.
        final TextView price_view = (TextView)view.findViewById(R.id.price);

        price_view.setText(String.format("%.2f%s", ingredients_price + price,euro));
        final double total = (ingredients_price + price) * Integer.parseInt(number.getText().toString());
        cost.setText(String.format("%.2f%s", total,euro));
    }

    /**
     * This method removes the quantity from the selected menu item
     */
    public void removeQuantity(){

        // The field is read each time, so a value typed by the user is the starting point.
        amount = Integer.parseInt(number.getText().toString());
        amount -= 1;

        // Taking a new item down to zero leaves the screen without adding it. When editing, the
        // amount may reach 0 and is clamped there, giving a 0.00 total.
        if (amount == 0 && !orderTobeEdited) {
            getActivity().getSupportFragmentManager().popBackStack();
        } else {

            if (amount < 0) {
                amount = 0;
            }


            final double price = product.price + product.extra_price + ingredients_price;

            cost.setText(String.format("%.2f%s", amount * price,euro));
            number.setText(String.format("%d", amount));
        }
    }

    /**
     * This method adds a quantity to the selected menu item
     */
    public void addQuantity() {
        // For example, 2 becomes 3 and a 4.00 unit price shows 12.00.
        amount = Integer.parseInt(number.getText().toString());
        amount += 1;




        final double price = product.price + product.extra_price + ingredients_price;

        cost.setText(String.format("%.2f%s", amount * price,euro));
        number.setText(String.format("%d", amount));
    }

    /**
     * This method loads the attribute list of the selected menu item
     */
    private void loadList() {

        // Attribute IDs with no record are skipped, so data holds only resolvable attributes.
        CMSQLProductAttribute sqlproductAttribute = new CMSQLProductAttribute(con);
        ArrayList<CMProductAttribute> product_attributes = sqlproductAttribute.getProduct_Attributes(product_id);
        data = new ArrayList<>();
        CMSQLAttribute sqlattribute = new CMSQLAttribute(con);
        for (CMProductAttribute productAttr:product_attributes){

            CMAttribute attribute = sqlattribute.getAttributeByID(productAttr.attribute);


            if (attribute!=null) {
                data.add(attribute);
            }
        }


        final LinearLayout parent = (LinearLayout) findViewById(R.id.attribute_list);

        for (final CMAttribute item:data){

            // One SelectAdapter per attribute, so each spinner keeps its own option map and
            // listener state.
            final SelectAdapter selectAdapter = new SelectAdapter();

            selectAdapter.addToCart = addtoCart;
            // onCreateView runs on the UI thread, where runOnUiThread executes the Runnable at
            // once, so the rows exist when loadList returns.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String value_selected = "";
                    // The stored selection's key, index 1 of its list, overrides the product
                    // default.
                    if (selected_attributes_list.containsKey(item.title)){
                        value_selected = selected_attributes_list.get(item.title).get(1);
                    }

                    selectAdapter.addView(parent, inflater, item, product.id, product.price,value_selected);

                }
            });
        }
    }

    /**
     * This method selects the stored attribute positions in the attribute spinners
     */
    public void loadSelectedAttributes() {

        // Each row's tag is its attribute title, used to look up the index saved in keys.
        LinearLayout parent = (LinearLayout) findViewById(R.id.attribute_list);


        for(int i=0; i<parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);

            final String title = (String)row.getTag();

            final Spinner spinner = (Spinner) row.findViewById(R.id.value);
            int position = keys.get(title);
            Log.d("CM Delivery APi","Attribute with title: "+title+" and selected position: "+position);
            spinner.setSelection(position, true);
        }
    }

    /**
     * This method creates a detailed with the given notes
     * @param note The notes to be added with the given product
     * @return The detailed order class
     */
    public DetailedOrder createOrderProduct(String note) {

        // Base price and extras are stored apart. extra_price merges the attribute extras with
        // ingredients_price, so a line's unit price is price plus extra_price, which is how
        // addToCart's basket loop reads it.
        DetailedOrder detailedOrder = new DetailedOrder();
        amount = Integer.parseInt(number.getText().toString());
        detailedOrder.amount = amount;
        detailedOrder.product_id = product_id;
        detailedOrder.price = product.price;

        detailedOrder.extra_price = product.extra_price + ingredients_price;
        Log.d("ADDORDER",detailedOrder.price + " "+detailedOrder.extra_price);
        detailedOrder.notes = note;

        LinearLayout parent = (LinearLayout) findViewById(R.id.attribute_list);
        detailedOrder.Attribute_values = new HashMap<>();

        // Every row's title must already have an entry in selected_attributes_list, set by
        // parseValues for a matched default or by the spinner listener. The map key is index 0 of
        // that list, the attribute title.
        for(int i=0; i<parent.getChildCount(); i++) {

            View row = parent.getChildAt(i);
            final String title = (String)row.getTag();
            ArrayList<String> selected = selected_attributes_list.get(title);
            Log.d("CM Delivery APi","Selected "+selected.get(0)+" "+selected.get(1));
            detailedOrder.Attribute_values.put(selected.get(0), selected);

        }

        // The order holds the same list object, not a copy.
        detailedOrder.ingredientsData = ingredient_list;

        return detailedOrder;

    }

    /**
     * This method is triggered when the add order button is pressed
     * @param v The view
     */
    public void addToCart(View v) {
        // The notes EditText was stored on the button's tag in onCreateView.
        final EditText notes = (EditText) v.getTag();

        View focusedView = ((CMBaseActivity)MainActivity.con).getCurrentFocus();
        if (focusedView != null ) {
            InputMethodManager imm = (InputMethodManager) MainActivity.con.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        DetailedOrder detailedOrder = this.createOrderProduct(notes.getText().toString());
        detailedOrder.loyaltypoints = loyaltypoints;
        detailedOrder.loyaltiitem = loyalty;
        // In set mode the order goes to the SelectItemSet fragment found by tag and the basket is
        // untouched; loyalty items always take the basket path.
        if (set >= 0 && !loyalty) {

            SelectItemSet fragment = ((SelectItemSet) ((MainActivity) MainActivity.con).getSupportFragmentManager().findFragmentByTag("SelectItemSet"));
            fragment.updateSet(detailedOrder, position);
            ((CMBaseActivity)MainActivity.con).getSupportFragmentManager().popBackStack();
        } else {
            // When editing, the old line at position is removed before the new order is added, so
            // the edit replaces it instead of duplicating it.
            if (this.detailedOrder!=null && MainActivity.detailedOrders.size()>0 && position >= 0) {
                MainActivity.detailedOrders.remove(position);
            }

            ((MainActivity) MainActivity.con).addDetailedOrder(detailedOrder, false);

            // The badge count is the sum of amounts over all lines; for example, lines of 2 and 3
            // show 5.
            int basket_amount = 0;
            int cost = 0;

            for (DetailedOrder temp_detailed : MainActivity.detailedOrders) {

                basket_amount += temp_detailed.amount;
                cost += temp_detailed.amount * (temp_detailed.price + temp_detailed.extra_price);

            }

            MainActivity.badge.setText(String.format("%d", basket_amount));

            // Reading the badge text back gives the same count, and a count of zero hides the
            // badge.
            int badge_number = Integer.parseInt(MainActivity.badge.getText().toString());

            if (badge_number > 0) {
                MainActivity.badge.show();
            } else {
                MainActivity.badge.hide();
            }

            CMSQLSetting sqlsetting = new CMSQLSetting(MainActivity.con);
            CMSetting setting_system_live = sqlsetting.getSettingByName("system_live");
            // The system counts as live unless the setting is missing or its value is exactly "0",
            // and the result is kept in Constants.SYSTEM_LIVE.
            if (setting_system_live!=null && !setting_system_live.value.equals("0")) {
                Constants.SYSTEM_LIVE = true;
            } else {
                Constants.SYSTEM_LIVE = false;
            }


            if (Constants.SYSTEM_LIVE) {
                if (this.detailedOrder == null) {
                    CMBaseActivity.showToast(product.title + " " + cart_added);
                } else {
                    CMBaseActivity.showToast(product.title + " " + cart_updated);
                }
            }   else {
                CMBaseActivity.showToast(getResources().getString(R.string.app_is_in_a_trial_period));
            }
            // Cleared so the next product opened starts from its database ingredients.
            ingredient_list=null;

            ((CMBaseActivity)MainActivity.con).getSupportFragmentManager().popBackStack();

        }
    }

    /**
     * The adapter of the attribute list
     */
    public class SelectAdapter {

        /**
         * Set by loadList before addView, so the listener can call updatePrice through it.
         */
        public AddToCart addToCart;

        Context context;
        LayoutInflater inflater;
        int product_id;
        public double product_price;

        String selected;

        private ArrayList<String> selected_list;

        /**
         * Option key to value list for this adapter's single attribute; parseValues stores it in
         * attributes_list under the attribute title.
         */
        private HashMap<String,ArrayList<String>> attribute_values = new HashMap<String, ArrayList<String>>();

        ArrayList<CMAttribute> data = null;

        String euro = "\u20ac";

        int default_selected = 0;
        int attr_index = 0;
        int select_value = 0;


        /**
         * Builds one attribute row. The product attribute supplies the default key, overridden by
         * value_selected when not empty, and parseValues turns both JSON arrays into spinner
         * labels. The row and spinner are tagged with the attribute title, which later code uses
         * as the lookup key.
         */
        public View addView(LinearLayout Parent, LayoutInflater inflater, CMAttribute item, int product_id, double product_price, String value_selected) {

            this.product_id = product_id;
            this.product_price = product_price;

            CMSQLProductAttribute sqlproductAttribute = new CMSQLProductAttribute(getActivity().getApplicationContext());
            CMProductAttribute productAttribute = sqlproductAttribute.getProductAttribute(product_id,item.id);
            String default_value = productAttribute.default_value;

            if (!value_selected.equals("")){
                default_value = value_selected;
            }

            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.attribute_item, null);

            context = getActivity().getApplicationContext();
            TextView label = (TextView) view.findViewById(R.id.label);
            Spinner value = (Spinner) view.findViewById(R.id.value);

            label.setText(item.label);
            view.setTag(item.title);

            // Spinner index i matches entry i of the product attribute array, because parseValues
            // adds labels in that order.
            List<String> temp = parseValues(productAttribute.id,item.title,item.attribute_values, productAttribute.attribute_values,default_value);
            String[] values = temp.toArray(new String[temp.size()]);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.layout_spinner_value_item,values);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            value.setAdapter(adapter);

            value.setTag(item.title);

            MyOnItemSelectedListener listener = new MyOnItemSelectedListener();
            listener.parent = view;
            listener.title = item.title;
            // The listener is attached before the selection below, so that selection is reported
            // through the same price logic.
            value.setOnItemSelectedListener(listener);


            RobotoFont.setRobotoFontBold(BaseFragment.con, value);
            // keys must hold this title, which parseValues sets only when an option key equals
            // default_value.
            value.setSelection(keys.get(item.title), true);

            Parent.addView(view);
            return view;
        }



        /**
         * values lists the attribute's options as key and label, and values2 lists the product's
         * options as key, mode and value. Each option's list grows to [title, key, label, mode,
         * price, product attribute id], with mode "fixed" stored as empty. A non-zero price is
         * shown in the label: mode "+" and value "1.5" give the label, two tabs, "+1.50" and the
         * euro sign. On a JSON error the entries built so far are returned.
         */
        private List<String> parseValues(int product_attr,String title, String values, String values2,String default_value) {

            Log.d("CM Delivery APi","Default value: "+default_value);

            List<String> list = new ArrayList<String>();
            List<String> attr_keys = new ArrayList<String>();

            try {

                JSONArray myObject = new JSONArray(values);



                for (int i = 0; i < myObject.length(); i++) {
                    JSONObject row = myObject.getJSONObject(i);
                    String key = row.getString("key");
                    Log.d("CM Delivery APi","Attribute Value: "+key);
                    String label = row.getString("label");

                    ArrayList<String> value = new ArrayList<>();
                    value.add(title); //key 0
                    value.add(key); //key 1
                    value.add(label); //key 2
                    attribute_values.put(key, value);
                }



                JSONArray myObject2 = new JSONArray(values2);

                attributeKeys.put(title,new HashMap<Integer, String>());

                for (int i = 0; i < myObject2.length(); i++) {
                    JSONObject row = myObject2.getJSONObject(i);
                    String key = row.getString("key");
                    Log.d("CM Delivery APi","Product Attribute Value: "+key);
                    String mode = row.getString("mode");
                    if (mode.equals("fixed")) {
                        mode = "";
                    }

                    String price = row.getString("value");

                    // Every key in values2 must also exist in values, or get returns null here.
                    ArrayList<String> value = attribute_values.get(key);
                    value.add(mode); //key 3
                    value.add(price); //key 4
                    value.add(""+product_attr); // key 5
                    attribute_values.put(key, value);

                    if (Double.parseDouble(price) != 0) {
                        list.add((value.get(2))+"\t\t"+mode+String.format("%.2f", Double.parseDouble(price))+euro);

                    } else {
                        list.add((value.get(2)));
                    }

                    attr_keys.add(value.get(1));
                    // The matching default records its index and becomes the current selection for
                    // this title.
                    if (key.equals(default_value)) {
                        attr_index = i;
                        keys.put(title,attr_index);
                        selected_attributes_list.put(title,value);
                    }
                    attributeKeys.get(title).put(i,key);

                }

                attributes_list.put(title,attribute_values);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return list;

        }

        /**
         * Keeps, in prev_extra_price, the signed amount its spinner currently adds to
         * product.extra_price, and takes it back before applying a new choice, so switching
         * options never piles up extras.
         */
        public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

            public View parent;
            public String title;
            public double prev_extra_price = 0.0;
            public String prev_mode = "";
            public double ingredient_price;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {


                // The spinner's tag is the attribute title set in addView.
                final String title = parent.getTag().toString();

                selected_list = selected_attributes_list.get(title);

                String key = attributeKeys.get(title).get(pos);

                selected_list = attributes_list.get(title).get(key);
                String mode = selected_list.get(3);

                // The sign comes from the mode, not from the stored number, so the value is taken
                // as absolute.
                double price = Math.abs(Double.parseDouble(selected_list.get(4)));

                // Fixed mode gives the option's full price, so the base price is subtracted to get
                // the difference. For example, base 5.00 with fixed 6.50 gives 1.50, and fixed
                // 4.00 gives -1.00, which the default branch adds.
                if (mode.equals("")){
                    price -= product.price;
                }

                // A zero difference counts as adding 0, which only takes back the previous share.
                if (price == 0){
                    mode = "+";
                }

                switch (mode) {
                    case "-":

                        // The previous signed share is negated, so the subtraction below takes it
                        // back. For example, after "+" 1.00, picking "-" 0.50 subtracts 1.50 in
                        // total, and after "-" 0.30 it subtracts 0.20.
                        prev_extra_price=-prev_extra_price;

                        product.extra_price -= (price - prev_extra_price);
                        prev_extra_price = -Math.abs(price);
                        prev_mode = "-";
                        break;
                    // Swaps the previous share for the new one; after +1.00, picking +0.50 changes
                    // extra_price by -0.50.
                    default:
                        product.extra_price +=  -prev_extra_price + price;
                        prev_extra_price = price;
                        prev_mode = "+";
                }

                // The argument holds base plus attribute extras, and updatePrice adds ingredients
                // and multiplies by the amount.
                addToCart.updatePrice(product.price + product.extra_price);
                // Index 0 is the title, so this replaces the title's stored selection that
                // createOrderProduct reads.
                selected_attributes_list.put(selected_list.get(0),selected_list);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }
    }



}
