/*
 * Each test logs the seeded customer in, puts one 8.50 pizza into the static cart, and then drives
 * the real order and card screens by clicks. The card tests read the result at the server: its
 * recorded orders and the cart's size show whether an order went out. Toasts are read as started
 * CustomToast activities. setVivaPays(true) is called only where the gateway should approve. The
 * last test stops before any gateway and checks only the intent that SendOrder builds for the
 * Braintree drop-in.
 */
package gr.selratro.crescento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.braintreepayments.api.PaymentRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Paying an order online by card: from the order screen to the card screen, through the gateway
 * stand-in, to the order the server receives (or not).
 */
public class VivaPaymentTest extends AppTest {

    /**
     * Set by loggedInWithPizza, which every test calls before anything that uses it.
     */
    private MainActivity activity;
    /**
     * Only grows during a test, since toasts() appends and never clears; JUnit builds a new
     * instance per test, so nothing carries over between tests.
     */
    private final List<String> toasts = new ArrayList<>();

    /** The seeded customer logs in through the app and puts one pizza in the cart. */
    private void loggedInWithPizza() {
        activity = startApp();
        CMApiClient2.loginCustomer("maria@example.gr", "1234", "");
        // Reaching the Profil screen is taken as the sign that login finished; idle() then drains
        // what it queued.
        waitFor(() -> currentFragment() instanceof Profil);
        idle();
        // The pizza goes straight into the static cart rather than through the menu, and its 8.5
        // is the amount the first test expects the payment to carry.
        DetailedOrder pizza = new DetailedOrder();
        pizza.product_id = 1;
        pizza.amount = 1;
        pizza.price = 8.5;
        MainActivity.detailedOrders.add(pizza);
    }

    /** The order screen with card online picked, delivery or takeaway; completing opens the card screen. */
    private VivaPayment cardScreen(boolean takeaway) {
        activity.replaceFragment(SendOrder.newInstance(""));
        waitFor(() -> currentFragment() instanceof SendOrder);
        idle();
        View order = currentFragment().getView();
        // Without this click the screen keeps its preset shipping choice; the first test expects
        // shipping_method_id 2 after it.
        if (takeaway)
            order.findViewById(R.id.radio_takeaway).performClick();
        Spinner methods = (Spinner) order.findViewById(R.id.paymentmethods);
        // Checks that position 1 really is card online before picking it, so a reordered list
        // fails here instead of paying another way.
        assertEquals(activity.getString(R.string.order_credit_online), methods.getItemAtPosition(1).toString());
        methods.setSelection(1);
        idle();
        order.findViewById(R.id.complete_order_delivery).performClick();
        waitFor(() -> currentFragment() instanceof VivaPayment);
        idle();
        return (VivaPayment) currentFragment();
    }

    /**
     * Fills all four fields, empty ones included, and presses pay without waiting, so callers wait
     * on the outcome themselves.
     */
    private void payWith(VivaPayment screen, String number, String owner, String expiry, String cvc) {
        View card = screen.getView();
        ((EditText) card.findViewById(R.id.viva_card_number)).setText(number);
        ((EditText) card.findViewById(R.id.viva_card_owner)).setText(owner);
        ((EditText) card.findViewById(R.id.viva_card_expiry)).setText(expiry);
        ((EditText) card.findViewById(R.id.viva_card_cvc)).setText(cvc);
        card.findViewById(R.id.viva_pay).performClick();
    }

    /** Texts of the toasts the app has shown since the last look. */
    private List<String> toasts() {
        Intent started;
        // getNextStartedActivity consumes each intent, so a repeated call never counts a toast
        // twice; intents with no component are skipped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && CustomToast.class.getName().equals(started.getComponent().getClassName()))
                toasts.add(started.getStringExtra("text"));
        }
        return toasts;
    }

    @Test
    public void paidCardSendsTheOrderWithItsPaymentOnlineBlock() {
        loggedInWithPizza();
        // Makes the gateway approve; the declined test leaves this unset.
        server.setVivaPays(true);
        int before = server.orders().size();

        payWith(cardScreen(true), "4111111111111111", "MARIA PAPADOPOULOU", "12/30", "123");
        // Both waits are needed: first the order reaching the server, then the cart being emptied
        // afterwards.
        waitFor(() -> server.orders().size() > before);
        waitFor(() -> MainActivity.detailedOrders.isEmpty());

        JsonObject order = server.orders().get(server.orders().size() - 1);
        assertEquals("3", order.get("payment_method_id").getAsString());
        assertEquals("2", order.get("shipping_method_id").getAsString());
        // paymentonline arrives as a JSON string inside the order, so it is parsed a second time.
        JsonObject online = new JsonParser().parse(order.get("paymentonline").getAsString()).getAsJsonObject();
        assertEquals("viva", online.get("paymentmethod").getAsString());
        assertEquals(8.5, online.get("amount").getAsDouble(), 0.001);
        assertFalse(online.get("transactionid").getAsString().isEmpty());
        idle();
        assertTrue(toasts().toString(), toasts().contains(activity.getString(R.string.the_app_is_trial_period)));
        assertFalse(currentFragment() instanceof VivaPayment);
    }

    @Test
    public void declinedCardLeavesTheCartAndSendsNothing() {
        loggedInWithPizza();
        int before = server.orders().size();

        VivaPayment screen = cardScreen(false);
        payWith(screen, "4111111111111111", "MARIA PAPADOPOULOU", "12/30", "123");
        // The decline is visible only through its toast text, so the test waits until that toast
        // has been seen.
        waitFor(() -> toasts().contains("Η συναλλαγή απορρίφθηκε"));
        idle();

        assertEquals(before, server.orders().size());
        assertEquals(1, MainActivity.detailedOrders.size());
        // Checks identity, not type: the same card screen instance must still be shown.
        assertTrue(currentFragment() == screen);
    }

    @Test
    public void anEmptyCardFieldIsRefused() {
        loggedInWithPizza();
        // The gateway would pay, so only the screen's refusal keeps the order back.
        server.setVivaPays(true);
        int before = server.orders().size();

        VivaPayment screen = cardScreen(true);
        payWith(screen, "", "MARIA PAPADOPOULOU", "12/30", "123");
        // idle() lets the click's work settle, and only after that does the missing order mean
        // anything.
        idle();

        assertTrue(toasts().toString(), toasts().contains(activity.getString(R.string.viva_card_required)));
        assertEquals(before, server.orders().size());
        assertEquals(1, MainActivity.detailedOrders.size());
        assertTrue(currentFragment() == screen);
    }

    @Test
    public void theDropInPaymentAsksForTheAmountShownInEuro() {
        Locale locale = Locale.getDefault();
        // Greek formatting writes decimals with a comma, so "8.30" with a point shows the amount
        // is formatted independently of the default locale.
        Locale.setDefault(new Locale("el", "GR"));
        try {
            loggedInWithPizza();
            // 20 points on the cart's slider took 0.20 off the pizza.
            waitFor(() -> Constants.loyaltyInfo != null);
            Constants.loyaltyInfo.points_used = 20;
            Constants.loyaltyInfo.current_cost = 8.3;
            activity.replaceFragment(SendOrder.newInstance(""));
            idle();
            ((SendOrder) currentFragment()).sendOrderToBrainTree("\"token\"");
            // No activity answers the drop-in intent, so the test reads the request rather than a
            // payment result.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("8.30", request.getStringExtra(PaymentRequest.EXTRA_AMOUNT));
            assertEquals("EUR", request.getStringExtra(PaymentRequest.EXTRA_CURRENCY));
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }
}
