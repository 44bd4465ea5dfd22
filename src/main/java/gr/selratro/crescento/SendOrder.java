/*
 * Shows the checkout screen for the cart in MainActivity.detailedOrders: the first stored
 * customer, a choice between delivery to a saved address and takeaway from a store, the payment
 * methods that settings allow, and the total after offers and loyalty. onCreateView wires radio
 * buttons and two spinners. The radio handlers refill the shared address spinner and set
 * shipping_mode, while the spinner listeners set payment_mode, selected, selectedaddress and
 * Constants.STOREID. The complete-order button checks store availability and then calls send(),
 * which hands off to VivaPayment or checkAddressCheckout. A separate Braintree path runs
 * sendOrderToBrainTree, then onActivityResult, then send(nonce).
 */
package gr.selratro.crescento;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.PaymentRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import gr.selratro.crescento.CMSQLite.CMAddress;
import gr.selratro.crescento.CMSQLite.CMCustomer;
import gr.selratro.crescento.CMSQLite.CMProductAvailability;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCustomer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProductAvailability;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStore;
import gr.selratro.crescento.CMSQLite.CMStore;

import java.util.ArrayList;
import java.util.Locale;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SendOrder extends BaseFragment {
    TextView sendto;
    String comments;
    int end_progress;
    DiscreteSeekBar points_slider;
    double cost;
    int start_progress;
    ArrayList<String> values;
    /**
     * Loyalty points from Constants.loyaltyInfo, read in onCreateView; stays 0.0 when there is no
     * loyalty info, and is passed unchanged to every order call.
     */
    double points_used = 0.0;
    Context con;
    String gifts = "";
    /**
     * 1 means delivery to a saved address and 2 means takeaway from a store; delivery_checked and
     * takeaway_checked set it, and the spinner listener and both send methods branch on it.
     */
    int shipping_mode=1;
    /**
     * Holds the chosen method's id: 1 cash, 2 card on delivery, 3 card online, matching the ids
     * built in findPaymentMethods. PaymentMethodListener sets it, and send() treats 3 specially.
     */
    int payment_mode=1;
    /**
     * Total shown on screen and sent with the order; equals cost unless loyalty info carries a
     * non-negative current_cost.
     */
    double curent_cost;
    final String euro = "\u20ac";
    /**
     * Filled by delivery_checked in the same order as nameAndress, so while delivering a spinner
     * position indexes both lists.
     */
    ArrayList<CMAddress> addresses = null;
    CMSQLSetting cmsqlSetting = null;
    ArrayList<PaymentMethodsItem> paymentMethodses = null;
    /**
     * Name of the last spinner pick; send(nonce) looks the delivery address up by this title.
     */
    String selected;
    ArrayList<NameAndressItem> nameAndress = null;
    /**
     * Store id that was in effect before the first takeaway store pick; 0 until such a pick, and
     * the delivery click restores Constants.STOREID from it.
     */
    int storeselect=0;
    CMAddress selectedaddress = null;



    /**
     * The gifts string travels in the fragment arguments and is read back in onCreateView, which
     * falls back to "" when the key is absent.
     */
    public static SendOrder newInstance(String gifts) {
        Bundle args = new Bundle();
        args.putString("gifts",gifts);
        SendOrder fragment = new SendOrder();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Cash (id 1) always comes first; online card (3) and then card on delivery (2) are added only
     * when their setting value is exactly "1". The adapter uses this same list, so spinner
     * positions match list indexes. For example, cc_online "1" and cc_on_delivery "0" give [cash,
     * online], so position 1 yields id 3.
     */
    void findPaymentMethods(Spinner paymentmethods){
        paymentMethodses  = new ArrayList<>();
        paymentMethodses.add(new PaymentMethodsItem(1, getString(R.string.order_cash)));
        if (cmsqlSetting.getSettingByName("cc_online").value.equals("1")){
            paymentMethodses.add(new PaymentMethodsItem(3, getString(R.string.order_credit_online)));
        }
        if (cmsqlSetting.getSettingByName("cc_on_delivery").value.equals("1")){
            paymentMethodses.add(new PaymentMethodsItem(2, getString(R.string.order_credit)));
        }
        ArrayAdapter<PaymentMethodsItem> adapter = new ArrayAdapter<PaymentMethodsItem>(con,
                R.layout.layout_spinner_value_item, paymentMethodses);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_new);
        paymentmethods.setAdapter(adapter);

    }

    /**
     * Reloads every saved address and rebuilds nameAndress with store=false, then swaps the
     * spinner adapter. Spinner text comes from NameAndressItem.toString, which is the title.
     */
    void delivery_checked(Spinner dropdown){
        sendto.setText(getString(R.string.send_to));
        sendto.setVisibility(View.VISIBLE);
        // Reassigning addresses here keeps it aligned with the nameAndress list built in the loop
        // below.
        addresses = new CMSQLAddress(con).getAddresses("", "", 0, 0);
        ArrayList<String > addresses_name = new ArrayList<>();
        nameAndress = new ArrayList<>();
        for (int i=0;i<addresses.size();i++){
            addresses_name.add(addresses.get(i).title);
            CMAddress ad = addresses.get(i);
            nameAndress.add(new NameAndressItem(ad.id, ad.title,false));
        }
        String[] addresses_text= new String[addresses_name.size()];
        addresses_text =  addresses_name.toArray(addresses_text);
        ArrayAdapter<NameAndressItem> adapter = new ArrayAdapter<NameAndressItem>(con,
                R.layout.layout_spinner_value_item, nameAndress);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_new);
        dropdown.setAdapter(adapter);
        shipping_mode=1;
        dropdown.setVisibility(View.VISIBLE);

    }
    /**
     * Lists each store by its address with store=true. When Constants.show_takeaway is false, the
     * label and spinner are hidden, but the adapter is still set and shipping_mode still becomes
     * 2.
     */
    void takeaway_checked(Spinner dropdown){
        sendto.setText(getString(R.string.from_store));
        if (!Constants.show_takeaway){
            sendto.setVisibility(View.GONE);
        }

        ArrayList<CMStore> stores = new CMSQLStore(con).getStores();
        ArrayList<String > addresses_name = new ArrayList<>();
        nameAndress = new ArrayList<>();
        for (int i=0;i<stores.size();i++){
            addresses_name.add(stores.get(i).address);
            CMStore ad = stores.get(i);
            nameAndress.add(new NameAndressItem(ad.id, ad.address,true));
        }
        String[] addresses_text= new String[addresses_name.size()];
        addresses_text =  addresses_name.toArray(addresses_text);
        ArrayAdapter<NameAndressItem> adapter = new ArrayAdapter<NameAndressItem>(con,
                R.layout.layout_spinner_value_item, nameAndress);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_new);
        dropdown.setAdapter(adapter);
        shipping_mode=2;
        if (!Constants.show_takeaway) {
            dropdown.setVisibility(View.GONE);
        }
    }
    void cash_checked(){
        payment_mode=1;
    }
    void credit_checked(){
        payment_mode=2;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With an empty cart the fragment leaves at once and returns null, so the rest of the
        // setup never runs.
        if (MainActivity.detailedOrders.size() == 0){
            getActivity().getSupportFragmentManager().popBackStack();
            return null;
        }
        con = getActivity().getApplicationContext();
        cmsqlSetting = new CMSQLSetting(con);
        view = inflater.inflate(R.layout.confirm_order, container, false);

        // Set up touch listener for non-text box views to hide keyboard.
        setupUI(view);
        RobotoFont.setRobotoFontBold(con,this.findViewById(R.id.customer_info));
        RobotoFont.setRobotoFontBold(con,this.findViewById(R.id.shipping_method));
        RobotoFont.setRobotoFontBold(con,this.findViewById(R.id.payment_method));
        RobotoFont.setRobotoFontBold(con,this.findViewById(R.id.order_comments_label));
        RobotoFont.setRobotoFontBold(con,this.findViewById(R.id.send_to));

        final RadioButton delivery = (RadioButton) this.findViewById(R.id.radio_delivery);
        final RadioButton takeaway = (RadioButton) this.findViewById(R.id.radio_takeaway);

        // opened_type 0 forces delivery and disables takeaway; 1 forces takeaway and disables
        // delivery; any other value leaves both enabled and keeps the checked state from the
        // layout.
        if (MainActivity.opened_type == 0){
            takeaway.setEnabled(false);
            delivery.setChecked(true);
        }
        else{
            takeaway.setEnabled(true);
        }
        if (MainActivity.opened_type == 1){
            delivery.setEnabled(false);
            takeaway.setChecked(true);
        }
        else{
            delivery.setEnabled(true);
        }


        sendto =(TextView) this.findViewById(R.id.send_to);



        gifts = getArguments().getString("gifts","");
        if (Constants.loyaltyInfo!=null) {
            points_used = Constants.loyaltyInfo.points_used;
        }

        // Any value other than "1" hides the whole shipping choice; the radio state set above
        // still decides which list fills the spinner.
        if (!cmsqlSetting.getSettingByName("takeaway_enabled").value.equals("1")){
            this.findViewById(R.id.radio).setVisibility(View.GONE);
            this.findViewById(R.id.shipping_method).setVisibility(View.GONE);
        }

        final Spinner dropdown = (Spinner)findViewById(R.id.addresses);
        final Spinner paymentmethods = (Spinner)findViewById(R.id.paymentmethods);
        findPaymentMethods(paymentmethods);

        delivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A store picked during takeaway changed Constants.STOREID; switching back
                // restores the earlier store when one was saved.
                if (delivery.isChecked()) {
                    if (storeselect != 0)
                        Constants.STOREID = storeselect;
                    delivery_checked(dropdown);

                }
            }
        });


        takeaway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (takeaway.isChecked()) {
                    takeaway_checked(dropdown);

                }
            }
        });


        // Takes the first stored customer, so at least one customer row must exist or get(0)
        // throws.
        CMCustomer customer = new CMSQLCustomer(con).getCustomers("","",0,0).get(0);
        TextView temp = (TextView) this.findViewById(R.id.name);
        temp.setText(String.format("%s %s", customer.first, customer.last));
        RobotoFont.setRobotoFontMedium(con,temp);

        temp = (TextView) this.findViewById(R.id.email);
        temp.setText(customer.email);
        RobotoFont.setRobotoFontMedium(con,temp);

        // Fills the spinner for the radio button that starts checked, because the click listeners
        // only react to later taps.
        if (delivery.isChecked())
            delivery_checked(dropdown);
        else
            takeaway_checked(dropdown);

        RobotoFont.setRobotoFontMedium(con,this.findViewById(R.id.phone));

        dropdown.setOnItemSelectedListener(new MyOnItemSelectedListener());
        paymentmethods.setOnItemSelectedListener(new PaymentMethodListener());

        RobotoFont.setRobotoFontMedium(con,findViewById(R.id.cart));
        TextView items_text = (TextView) findViewById(R.id.items);
        RobotoFont.setRobotoFontBold(con,items_text);
        double _cost = 0.0;
        int items = 0;
        // Each cart line adds amount × (price + extra_price). For example, 2 × (3.50 + 0.50) adds
        // 8.00 to the cost and 2 to the item count.
        for (int i=0; i< MainActivity.detailedOrders.size();i++){
            int amount = MainActivity.detailedOrders.get(i).amount;
            items+= amount;
            _cost+=amount*(MainActivity.detailedOrders.get(i).price + MainActivity.detailedOrders.get(i).extra_price);
        }

        // Offers are applied to the summed total, not line by line.
        _cost = MainActivity.checkForOffers(_cost);

        cost = _cost;
        curent_cost = cost;
        // A negative current_cost means no override, so the cart total stays in effect.
        if (Constants.loyaltyInfo !=null && Constants.loyaltyInfo.current_cost>=0){
            curent_cost = Constants.loyaltyInfo.current_cost;
        }


        items_text.setText(String.format("%d",items));
        TextView cost_text = (TextView) findViewById(R.id.cost);
        // Formatted in the default locale, so the decimal separator may differ from the Locale.US
        // amount sent to Braintree.
        cost_text.setText(String.format("%.2f%s",curent_cost,euro));
        RobotoFont.setRobotoFontBold(con,cost_text);


        View designButton = findViewById(R.id.complete_order_delivery);
        designButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                    // Refuses the order with a toast when any cart product is missing from the
                    // current store's availability.
                    if (!findStoreProductsOrders()) {
                        CMBaseActivity.showToast(getString(R.string.no_product_to_store));
                    } else {
                        send();
                    }

            }
        });


        return view;
    }
    /**
     * Sends the order once Braintree has produced a nonce. Only delivery looks up an address, by
     * the selected title; takeaway passes a null address. The store address always comes from the
     * current Constants.STOREID. The back stack is popped whether or not the device is online.
     */
    public void send(String nonce){
        CMApiClient apiclient;
        if (new CMDeviceInfo(con).hasInternetConnectivity()) {
            apiclient = new CMApiClient(con);
            CMAddress address = null ;
            String storeAddress = (new CMSQLStore(con).getStoreByID(Constants.STOREID)).address;
            if (shipping_mode==1)
                address= new CMSQLAddress(con).getAddressByTitle(selected);
            comments = ((EditText) findViewById(R.id.order_notes)).getText().toString();
            CMApiClient2.createOrderBody(address,MainActivity.detailedOrders,curent_cost,comments,shipping_mode,payment_mode,gifts,storeAddress,nonce,points_used,"","",-1);
        }
        else {
            CMBaseActivity.showToast(getResources().getString(R.string.no_internet_connection));
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public void sendOrderToBrainTree(String token){

        // Every double quote is removed and whitespace trimmed before the token is passed on. The
        // charged amount is curent_cost, the amount shown and sent, written with a dot in any
        // locale. The result returns to onActivityResult under Constants.REQUEST_CODE.
        token = token.replace("\"","").trim();
        // The currency is fixed to EUR, matching the euro sign shown in the cost text.
        PaymentRequest paymentRequest = new PaymentRequest()
                .clientToken(token)
                .amount(String.format(Locale.US, "%.2f",curent_cost))
                .currencyCode("EUR")
                .submitButtonText(getString(R.string.cart_order_delivery));


        startActivityForResult(paymentRequest.getIntent(getActivity()), Constants.REQUEST_CODE);
    }

    /**
     * Runs after the availability check passes. For delivery with no spinner pick, the first saved
     * address is used, which requires at least one. Online card with takeaway opens the
     * VivaPayment fragment; every other case calls checkAddressCheckout. Unlike send(nonce), this
     * does not pop the back stack.
     */
    public void send(){
        CMApiClient apiclient;
        if (new CMDeviceInfo(con).hasInternetConnectivity()){
            String storeAddress = (new CMSQLStore(con).getStoreByID(Constants.STOREID)).address;



            // selectedaddress is not cleared by takeaway, so a takeaway order carries the last
            // delivery pick, or null if none was made.
            if (shipping_mode==1 && selectedaddress == null){
                selectedaddress = addresses.get(0);
            }
            comments = ((EditText)findViewById(R.id.order_notes)).getText().toString();
            if (payment_mode == 3){
                if (shipping_mode==2) {
                    ((MainActivity)MainActivity.con).replaceFragment(VivaPayment.newInstance(con, selectedaddress, curent_cost, comments, shipping_mode, payment_mode, gifts, storeAddress, points_used));
                }
                else {
                    apiclient = new CMApiClient(getActivity().getApplicationContext());
                    apiclient.checkAddressCheckout(selectedaddress, MainActivity.detailedOrders, curent_cost, comments, shipping_mode, payment_mode, gifts, storeAddress, points_used, payment_mode);
                }
            }
            else {
                apiclient = new CMApiClient(getActivity().getApplicationContext());
                apiclient.checkAddressCheckout(selectedaddress, MainActivity.detailedOrders, curent_cost, comments, shipping_mode, payment_mode, gifts, storeAddress, points_used, payment_mode);
            }

        }
        else {
            CMBaseActivity.showToast(getResources().getString(R.string.no_internet_connection));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("CM Delivery APi", "Request Code: " + requestCode + " resultCode " + resultCode);

        // Only RESULT_OK under REQUEST_CODE does anything; a cancelled or failed drop-in result is
        // ignored.
        if (requestCode == Constants.REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The nonce is read from the drop-in extra named by this key and then sent
                    // through send(nonce).
                    PaymentMethodNonce paymentMethodNonce = (PaymentMethodNonce) data.getParcelableExtra(
                            "com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
                    String nonce = paymentMethodNonce.getNonce();

                    Log.d("CM Delivery APi", "Nonce: " + nonce);

                    send(nonce);

                    break;
            }
        }
    }

    /**
     * Does nothing when no view has focus, since hiding the keyboard needs a focused window token.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (activity.getCurrentFocus()!=null) {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            // Returning false leaves the touch unconsumed, so the view still handles it normally
            // after the keyboard is hidden.
            view.setOnTouchListener(new View.OnTouchListener() {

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

                // Recursion reaches every descendant, so any non-EditText at any depth hides the
                // keyboard when touched.
                setupUI(innerView);
            }
        }
    }

    /**
     * An empty cart returns true. A set line (negative product_id) or a coupon line (0) passes only
     * if the store has at least one availability row, because its check sits inside the inner loop.
     */
    public boolean findStoreProductsOrders(){
        CMSQLProductAvailability cmsqlProductAvailability = new CMSQLProductAvailability(con);
        // Uses the current Constants.STOREID, which a takeaway store pick may have changed.
        ArrayList<CMProductAvailability> listavailability = cmsqlProductAvailability.getProductAvailability(Constants.STOREID);
        for (DetailedOrder order : MainActivity.detailedOrders){
            boolean check = false;
            for (CMProductAvailability availability : listavailability){
                // The scan only ever sets check to true and runs over all rows. For example, store
                // rows {5, 7} and cart products {5, 9}: product 9 finds no match, so the method
                // returns false.
                if (availability.productid == order.product_id || order.product_id<=0){
                    check=true;
                }
            }
            if (!check){
                return false;
            }
        }
        return true;

    }

    /**
     * Spinner entry pairing a payment id with its label; ArrayAdapter shows toString, which is the
     * label.
     */
    private class PaymentMethodsItem{
        int paymentid;
        String paymentname;
        private PaymentMethodsItem(){

        }
        private PaymentMethodsItem(int id, String name){
            this.paymentid = id;
            this.paymentname = name;

        }
        public String toString(){
            return this.paymentname;
        }

    }

    /**
     * Spinner entry for either a saved address (store false, address id) or a store (store true,
     * store id); the shown text is the name.
     */
    private class NameAndressItem{
        int id;
        String name;
        Boolean store;
        private NameAndressItem(){

        }
        private NameAndressItem(int id, String name, Boolean store){
            this.id = id;
            this.name = name;
            this.store = store;
        }
        public String toString(){
            return this.name;
        }

    }

    public class PaymentMethodListener implements AdapterView.OnItemSelectedListener{

        public PaymentMethodListener(){


        }
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {


            // pos indexes paymentMethodses directly because the adapter was built from that same
            // list.
            payment_mode = paymentMethodses.get(pos).paymentid;

        }

        @Override
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

        CMSQLAddress sqladdress;
        View parentView;


        public MyOnItemSelectedListener(){
            sqladdress = new CMSQLAddress(con);
            // Keeps the fragment's root view, because the view parameter of onItemSelected is the
            // spinner row and cannot find the phone field.
            parentView = view;

        }
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                   long id) {


            NameAndressItem andressItem = nameAndress.get(pos);
            selected = andressItem.name;
            Log.d("CM Delivery APi", "Selected Position: " + pos);
            if (shipping_mode==1) {
                // pos is valid in addresses only because delivery_checked built nameAndress from
                // it in the same order.
                selectedaddress = addresses.get(pos);
                TextView temp = (TextView) parentView.findViewById(R.id.phone);
                String phone = addresses.get(pos).phone;
                temp.setText(phone);
            }
            else{
                if (andressItem.store){
                    // Only the first store pick saves the prior store. For example, STOREID 4,
                    // pick store 7, then pick store 9 leaves storeselect at 4 and STOREID at 9;
                    // tapping delivery restores 4.
                    if (storeselect==0){
                        storeselect = Constants.STOREID;
                    }
                    Constants.STOREID = andressItem.id;
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView parent) {
            // Do nothing.
        }
    }
}
