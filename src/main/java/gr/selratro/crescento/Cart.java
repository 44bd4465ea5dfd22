/*
 * Shows the basket as a list of MainActivity.detailedOrders with a footer that totals the order,
 * applies any offer through MainActivity.OfferLayout, shows the minimum cost and the points the
 * order earns, and offers a slider that spends loyalty points as a discount. onCreateView sets
 * inflater and cmsqlSetting before createFooter reads them. createFooter finds points_slider
 * before setupPointsSlider uses it, and setupPointsSlider sets curent_cost before
 * changeSliderValues caps by it. The slider, the cart-points checkbox and checkout all share state
 * through the static Constants.loyaltyInfo. Tapping a basket row reopens the order in AddToCart,
 * or in SelectItemSet if it belongs to a set.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.CMLists.ListCartAdapter;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Basket fragment
 */
public class Cart extends BaseFragment {
    /**
     * Holds the last instance made by newInstance; each call replaces it.
     */
    static Cart fragment = null;
    DiscreteSeekBar points_slider;
    CMSQLSetting cmsqlSetting;
    TextView  new_cost_text, cost_text,balance_bonus,offer_title,priceofoffer;
    LinearLayout offer_layout;
    /**
     * start_progress is recorded when a drag starts and is only logged.
     */
    int start_progress, end_progress;
    double points_used=0;
    ListView listview;
    /**
     * cost is the raw basket total before offers; curent_cost is the offer-adjusted total that the
     * points discount is taken from.
     */
    double cost,curent_cost;
    /**
     * Kept from onCreateView so createFooter can inflate the footer.
     */
    LayoutInflater inflater;
    String euro = "€";
    public static Cart newInstance() {

        // Empty arguments; the fragment reads everything from static state.
        Bundle args = new Bundle();

        fragment = new Cart();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Recomputes the slider range from loyaltyInfo: the free points are points minus
     * current_gift_points, plus current_cart_points when use_cart_points is set. For example, 2000
     * points with 500 on gifts and 100 cart points enabled gives 1600.
     */
    private void changeSliderValues(){
        // Runs before loyaltyInfo is read below.
        MainActivity.updateGiftPoints();

        // A local copy that shadows the field of the same name; its int part becomes the restored
        // slider position.
        Double points_used = new Double(Constants.loyaltyInfo.points_used);

        points_slider.setMin(0);
        // Money per point; the default is "0.01" when the setting is absent. parseDouble throws on
        // a value that is not a number.
        double points_to_amount = Double.parseDouble(cmsqlSetting.getSettingByName("points_to_amount","0.01"));
        double max_points = Constants.loyaltyInfo.points - Constants.loyaltyInfo.current_gift_points;

        if (Constants.loyaltyInfo.use_cart_points) {
            max_points += Constants.loyaltyInfo.current_cart_points;
        }

        // The range is capped so the discount never exceeds the cost after any offer. For example,
        // 1500 points at 0.01 give 15.00; on a 12.00 basket the cap becomes 12.00 / 0.01 = 1200 points.
        double max_discount = max_points * points_to_amount;


        if (max_discount > this.curent_cost){
            max_points = this.curent_cost / points_to_amount;
        }

        Log.d(Constants.LOG_TAG,"max_points " + max_points + " cost " + this.curent_cost);

        Double loyalty_points = new Double(max_points);

        // intValue truncates, so a capped range of 12.345 / 0.01 = 1234.5 points becomes 1234.
        points_slider.setMax(loyalty_points.intValue());
        points_slider.setProgress(points_used.intValue());

    }
    /**
     * Sets up the loyalty points slider that discounts the given cost
     */
    private void setupPointsSlider(TextView cost_text,double cost){
        // The given TextView is the one that shows the discounted price: new_cost_text when an
        // offer applies, otherwise cost_text.
        double points_to_amount = Double.parseDouble(cmsqlSetting.getSettingByName("points_to_amount","0.01"));
        // Must be set before changeSliderValues, which caps the range by it.
        curent_cost = cost;

        //Progress change
        points_slider.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                Log.d(Constants.LOG_TAG,"Points: " + value);
                Log.d(Constants.LOG_TAG,"start_progress: " + start_progress);

                // The balance shows the points left after this choice, and only when the customer
                // has points.
                if (Constants.loyaltyInfo.points > 0) {
                    balance_bonus.setText(String.format(getResources().getString(R.string.balance_bonus), Constants.loyaltyInfo.points - value));
                }

                Constants.loyaltyInfo.points_used = value;
                // Uses the cost parameter, not the field. For example, 25.00 − 300 × 0.01 = 22.00,
                // which checkout reads from loyaltyInfo.
                Constants.loyaltyInfo.current_cost = (cost - (value * points_to_amount));
                cost_text.setText(String.format("%.2f%s",Math.abs(Constants.loyaltyInfo.current_cost),euro));

            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                start_progress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        // With the listener set, a saved choice above the new range is cut to it, and loyaltyInfo
        // takes the cut points and their cost.
        changeSliderValues();


        // Same formula as the listener, applied to the saved points_used so the price is right
        // before the slider is first moved.
        cost_text.setText(String.format("%.2f%s",Math.abs(cost - (Constants.loyaltyInfo.points_used * points_to_amount)),euro));
    }
    // Builds the basket footer
    public View createFooter(){
        View footer = inflater.inflate(R.layout.cart_footer_new, null, false);
        double order_cost = 0;
        int quantity = 0;
        // Sums quantity × (price + extra_price). For example, 2 × (4.00 + 0.50) = 9.00. Orders
        // with zero quantity are removed from MainActivity.detailedOrders in place.
        for (int i = 0; i < MainActivity.detailedOrders.size(); i++){
            int product_quantity = MainActivity.detailedOrders.get(i).amount;
            quantity += product_quantity;
            if (product_quantity == 0){
                MainActivity.detailedOrders.remove(i);
                // Stay on the same index, the next order has moved into it
                i--;
            }
            else{
                    order_cost += product_quantity * (MainActivity.detailedOrders.get(i).price + MainActivity.detailedOrders.get(i).extra_price );
            }
        }

       RobotoFont.setRobotoFontMedium(con, findViewById(R.id.cart));

        TextView items_text = (TextView) footer.findViewById(R.id.items);
        TextView minimum_cost = (TextView)footer.findViewById(R.id.minimum_cost);

        TextView cart_points =(TextView)footer.findViewById(R.id.cart_points);
        balance_bonus=(TextView)footer.findViewById(R.id.balance_bonus);
        CheckBox use_gift_points = (CheckBox) footer.findViewById(R.id.use_checkout);
        RobotoFont.setRobotoFontBold(con, items_text);
        // MainActivity.minimum_cost is a string and is parsed here and again below.
        minimum_cost.setText(String.format("%s : %.2f%s",getString(R.string.minimum_cost), Double.parseDouble(MainActivity.minimum_cost),euro));
        RobotoFont.setRobotoFontBold(con, minimum_cost);
        this.cost = order_cost;
        items_text.setText(String.format("%d", quantity));
        // An empty basket leaves the screen, but the footer is still built and returned.
        if (quantity == 0){
            getFragmentManager().popBackStack();
        }
        new_cost_text = (TextView)footer.findViewById(R.id.new_cost);
        cost_text = (TextView)footer.findViewById(R.id.cost);
        offer_title = (TextView)footer.findViewById(R.id.offer_title);
        offer_layout = (LinearLayout)footer.findViewById(R.id.offer_layout);
        priceofoffer = (TextView)footer.findViewById(R.id.priceofoffer);
        RobotoFont.setRobotoFontBold(con, cost_text);
        RobotoFont.setRobotoFontBold(con,new_cost_text);


        // Set offer details
        double temp_cost =((MainActivity)MainActivity.con).OfferLayout(order_cost,new_cost_text,cost_text,offer_title,offer_layout,priceofoffer) ;
        // Puts the raw total back into cost_text after OfferLayout has received the views.
        cost_text.setText(String.format("%.2f%s", this.cost, euro));


        // The hint hides only when the offer-adjusted cost is strictly above the minimum; an equal
        // cost keeps it shown.
        if(Double.parseDouble(MainActivity.minimum_cost) < temp_cost)
            minimum_cost.setVisibility(View.GONE);
        else
            minimum_cost.setVisibility(View.VISIBLE);


        // The checkout button carries the raw total as a Double tag.
        footer.findViewById(R.id.complete_order_takeway).setTag(new Double(this.cost));


        // show loyalty points of costumer if loyalty points are enabled
        if (Constants.loyaltyInfo != null) {
            // Without points the whole points-discount section is hidden.
            if (Constants.loyaltyInfo.points > 0) {
                balance_bonus.setText(String.format(getResources().getString(R.string.balance_bonus), Constants.loyaltyInfo.points));
            } else {
                footer.findViewById(R.id.loyalty_sale_layout).setVisibility(View.GONE);
            }
        }


        // A "0" or missing rule_total_amount, or no loyalty data, turns off earned points.
        // INVISIBLE keeps the checkbox's space in the layout.
        if (cmsqlSetting.getSettingByName("rule_total_amount", "0").equals("0") || Constants.loyaltyInfo == null){
            cart_points.setVisibility(View.GONE);
            use_gift_points.setVisibility(View.INVISIBLE);


        }
        else{
            // Points earned = offer-adjusted cost × multiplier, for example 20.00 × 0.5 = 10
            // points. This is set before the slider below and the listener, so changeSliderValues
            // can add these points.
            Constants.loyaltyInfo.current_cart_points = temp_cost * (Double.parseDouble(cmsqlSetting.getSettingByName("rule_total_amount_multiplier", "0")));
            // The saved choice is restored before the listener is attached, so it does not call
            // changeSliderValues, which needs points_slider assigned further down.
            if (Constants.loyaltyInfo.use_cart_points){
                use_gift_points.setChecked(true);
            }
            else{
                use_gift_points.setChecked(false);
            }
            use_gift_points.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Either way the flag is stored and the slider range is recomputed, so cart
                    // points join or leave the spendable total.
                    if (isChecked) {
                        Constants.loyaltyInfo.use_cart_points = true;
                        changeSliderValues();
                    } else {
                        Constants.loyaltyInfo.use_cart_points = false;
                        changeSliderValues();
                    }
                }
            });
            // "#.00" always shows two decimals and drops a leading zero, so 0.5 points shows as
            // ".50".
            DecimalFormat df= new DecimalFormat("#.00");
            cart_points.setText(Html.fromHtml(String.format(getString(R.string.point_win),"<b>"+ df.format(Constants.loyaltyInfo.current_cart_points)+"</b>")));

        }

        // Found here, after the checkbox block and before setupPointsSlider uses it.
        points_slider = (DiscreteSeekBar) footer.findViewById(R.id.use_points);

        // "0" or a missing setting disables spending points.
        String forsale = cmsqlSetting.getSettingByName("use_points_for_sale", "0");
        Log.d(Constants.LOG_TAG,"forsale " +forsale);

        // Enalbled/disable loyalty points
        if (!forsale.equals("0") && Constants.loyaltyInfo != null){

            // The slider updates the offer price if an offer lowered the cost
            if(order_cost>temp_cost)
                setupPointsSlider(new_cost_text,temp_cost);
            else
                setupPointsSlider(cost_text,temp_cost);
        } else {
            footer.findViewById(R.id.loyalty_sale_layout).setVisibility(View.GONE);
        }


        // hide the loyalty gifts layout unless gifts are enabled and there are points
        if (cmsqlSetting.getSettingByName("use_points_for_gifts", "0").equals("0") || Constants.loyaltyInfo == null){
            footer.findViewById(R.id.loyalty_gift_layout).setVisibility(View.GONE);
        }else{
            // Gifts also stay hidden when the customer has no points.
            if (Constants.loyaltyInfo.points <= 0){
                footer.findViewById(R.id.loyalty_gift_layout).setVisibility(View.GONE);
            }
        }

        return footer;
    }
    // Builds the basket list with its footer
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // view is the BaseFragment field that findViewById searches.
        view = inflater.inflate(R.layout.cart, container, false);
        this.inflater = inflater;
        listview = (ListView) findViewById(R.id.listview);

        final Context con = getActivity().getApplicationContext();
        TextView listheader = (TextView) view.findViewById(R.id.listheader);
        TextView listdescription = (TextView) view.findViewById(R.id.listdescription);
        // Created before createFooter, which reads every setting through it.
        cmsqlSetting = new CMSQLSetting(con);

        RobotoFont.setRobotoFontBold(con, listheader);
        listheader.setText(getResources().getString(R.string.cart_header));
        listdescription.setText(getResources().getString(R.string.cart_header_description));
        // Built before the adapter because createFooter removes zero-quantity orders, so the
        // adapter's copy leaves them out.
        View footer = createFooter();
        // The footer is added before setAdapter, which older ListView versions require.
        listview.addFooterView(footer);
        animateListview();
        // The adapter gets a copy of the list, so later changes to detailedOrders only show once
        // the view is rebuilt.
        ListCartAdapter adapters = new ListCartAdapter(con, R.layout.cart_product_new,new ArrayList<DetailedOrder>(MainActivity.detailedOrders),inflater);


        listview.setAdapter(adapters);




        // When an item is selected in the basket
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DetailedOrder order = (DetailedOrder) parent.getItemAtPosition(position);
                // Simple orders do nothing on tap. Others reopen in AddToCart with their list
                // position, or in SelectItemSet with their set's offer, texts, prices, items and
                // gifts.
                if (!order.simple){
                    if (order.set == null){
                        ((MainActivity)MainActivity.con).replaceFragment(AddToCart.newInstance(position,order,order.product_id));
                    }else{
                        ((MainActivity)MainActivity.con).replaceFragment(SelectItemSet.newInstance(
                                order.set,
                                order.set.offer.id,
                                order.set.title,
                                order.set.description,
                                order.price,
                                order.set.prices,
                                order.set.items,
                                order.set.gifts
                        ));
                    }
                }




            }
        });

        // Then the activity's cost gets the raw total that createFooter stored.
        MainActivity.getStoreProductIds();
        ((MainActivity)MainActivity.con).cost = cost;

        return view;
    }

    /**
     * Basket animation
     */
    void animateListview(){
        // Each row fades in from transparent and slides down from one row height above over 200
        // ms.
        AnimationSet animationSet = new AnimationSet(true);
        Animation mAnimation = new AlphaAnimation(0.0f,1.0f);
        mAnimation.setDuration(200);
        animationSet.addAnimation(mAnimation);

        mAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.00f);
        mAnimation.setDuration(200);
        animationSet.addAnimation(mAnimation);

        // A delay of 0.25 starts each row a quarter of the duration, 50 ms, after the one before.
        LayoutAnimationController controller = new LayoutAnimationController(animationSet, 0.25f);
        this.listview.setLayoutAnimation(controller);
    }
}
