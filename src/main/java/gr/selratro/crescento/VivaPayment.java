/*
 * Card payment screen that chains three gateway requests through one request queue. pay() checks
 * the fields and queues the order request, each success callback queues the next step (card token,
 * then transaction), and the transaction success builds the shop order through CMApiClient2.
 * orderCode and creditCard carry state between steps, so the callbacks depend on arriving in that
 * order on the same instance. Every error callback goes through fail(), which closes the progress
 * dialog and shows the message, and the flow stops until pay is tapped again.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import gr.selratro.crescento.CMSQLite.CMAddress;
import gr.selratro.crescento.VivaPayments.Model.CreditCard;
import gr.selratro.crescento.VivaPayments.Model.Transaction;
import gr.selratro.crescento.VivaPayments.ResponseDTOs.CardTokenDTO;
import gr.selratro.crescento.VivaPayments.ResponseDTOs.NewOrderDTO;
import gr.selratro.crescento.VivaPayments.ResponseDTOs.SuccessfulPaymentDTO;
import gr.selratro.crescento.VivaPayments.VivaPaymentHttpService;

/**
 * Online card payment (payment id 3). The card is taken here; then a gateway order, a card token
 * and a transaction are asked for in turn. Only a successful transaction sends the order, with its
 * paymentonline block; any error is shown and nothing is sent.
 */
public class VivaPayment extends BaseFragment implements VivaPaymentHttpService.VivaPaymentHttpServiceListener {
    /**
     * The context handed to newInstance; fonts and the request queue use it instead of
     * getActivity(), so it must be set before the view is created.
     */
    Context con;
    CMAddress selectedaddress;
    /**
     * The amount shown in viva_amount, requested from the gateway, and sent with the order both as
     * its cost and as the amount paid.
     */
    double curent_cost;
    String comments;
    int shipping_mode;
    int payment_mode;
    String gifts;
    String storeAddress;
    double points_used;
    RequestQueue requestQueue;
    /**
     * Filled by pay() and read when the order step succeeds.
     */
    CreditCard creditCard;
    /**
     * The gateway order code saved from the first response, which becomes the OrderCode of the
     * transaction.
     */
    long orderCode;

    /**
     * The address and context don't fit in a Bundle, so every value is kept in the instance.
     */
    public static VivaPayment newInstance(Context con, CMAddress selectedaddress, double curent_cost, String comments, int shipping_mode, int payment_mode, String gifts, String storeAddress, double points_used) {
        // Only instances built here carry the payment data, because the Bundle stays empty.
        VivaPayment fragment = new VivaPayment();
        fragment.setArguments(new Bundle());
        fragment.con = con;
        fragment.selectedaddress = selectedaddress;
        fragment.curent_cost = curent_cost;
        fragment.comments = comments;
        fragment.shipping_mode = shipping_mode;
        fragment.payment_mode = payment_mode;
        fragment.gifts = gifts;
        fragment.storeAddress = storeAddress;
        fragment.points_used = points_used;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.viva_payment, container, false);
        RobotoFont.setRobotoFontMedium(con, view);
        // The queue's worker threads start here and are stopped in onDestroyView.
        requestQueue = Volley.newRequestQueue(con);
        ((TextView) findViewById(R.id.viva_amount)).setText(getString(R.string.viva_amount, curent_cost));
        findViewById(R.id.viva_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        return view;
    }

    /**
     * Each view has its own queue; its threads end with the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requestQueue.stop();
    }

    String field(int id) {
        // Assumes the id names an EditText in this view. The text is trimmed, so a field holding
        // only spaces counts as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    /**
     * Every card field must be filled; then the gateway order is created first, since that call
     * also loads the gateway settings the other two use.
     */
    void pay() {
        String number = field(R.id.viva_card_number);
        String owner = field(R.id.viva_card_owner);
        String expiry = field(R.id.viva_card_expiry);
        String cvc = field(R.id.viva_card_cvc);
        // Example: a CVC of three spaces trims to empty, so the method stops here with the
        // required-field toast and sends nothing.
        if (number.isEmpty() || owner.isEmpty() || expiry.isEmpty() || cvc.isEmpty()) {
            CMBaseActivity.showToast(getString(R.string.viva_card_required));
            return;
        }
        creditCard = new CreditCard();
        creditCard.number = number;
        creditCard.owner = owner;
        creditCard.expiredDate = expiry;
        // parseInt accepts only an optionally signed integer: a CVC such as 12a throws
        // NumberFormatException here, before the dialog opens.
        creditCard.CVC = Integer.parseInt(cvc);
        // The dialog tagged vivaPayment stays up across all three requests, and fail or the final
        // success dismisses it by that tag.
        CMBaseActivity.showDialog("vivaPayment", 0);
        // This fragment is the listener for all three steps' callbacks.
        requestQueue.add(VivaPaymentHttpService.CreateVivaOrderRequest(this, curent_cost));
    }

    void fail(String error) {
        Log.d("CM Delivery APi", "Viva error " + error);
        CMBaseActivity.dismissDialog("vivaPayment");
        CMBaseActivity.showToast(error);
    }

    @Override
    public void OnCreateVivaOrderRequestResponseSuccess(NewOrderDTO response) {
        // Kept for the transaction body, while the next step sends the card stored by pay().
        orderCode = response.OrderCode;
        requestQueue.add(VivaPaymentHttpService.CreateCardTokenRequest(this, creditCard));
    }

    @Override
    public void OnCreateVivaOrderRequestResponseError(String error) {
        fail(error);
    }

    @Override
    public void OnCreateCardTokenRequestResponseSuccess(CardTokenDTO response) {
        Transaction transaction = new Transaction();
        transaction.OrderCode = orderCode;
        // SOURCE_CODE is a constant of the service class and does not come from any response.
        transaction.SourceCode = VivaPaymentHttpService.SOURCE_CODE;
        // The token DTO is nested as the transaction's CreditCard, so the card number itself is
        // not part of this body.
        transaction.CreditCard = response;
        requestQueue.add(VivaPaymentHttpService.ExecuteTeansactionRequest(this, transaction));
    }

    @Override
    public void OnCreateCardTokenRequestResponseError(String error) {
        fail(error);
    }

    /**
     * The card is charged: the order goes out with the transaction id and the amount paid.
     * saveOrderLocal pops this screen once the server takes the order.
     */
    @Override
    public void OnExecuteTransactionRequestResponseSuccess(SuccessfulPaymentDTO response) {
        CMBaseActivity.dismissDialog("vivaPayment");
        // Passes the order lines held in MainActivity.detailedOrders, null in the slot between
        // storeAddress and points_used, then a payment label, the gateway's TransactionId and
        // curent_cost as the amount paid.
        CMApiClient2.createOrderBody(selectedaddress, MainActivity.detailedOrders, curent_cost, comments, shipping_mode, payment_mode,
                gifts, storeAddress, null, points_used, "viva", response.TransactionId, curent_cost);
    }

    @Override
    public void OnExecuteTransactionRequestResponseError(String error) {
        fail(error);
    }
}
