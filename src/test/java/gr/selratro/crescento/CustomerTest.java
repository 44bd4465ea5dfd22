/*
 * Drives the customer's paths through MainActivity's screens as a user would, through navigation
 * items, typed fields and clicks, then checks the local SQLite tables, the customers and orders
 * held by server, and the toasts. Toasts are read as started CustomToast activities and collected
 * into one list that lasts for the whole test, so later checks also see earlier messages. Most
 * steps end with idle or waitFor before asserting, because server replies come in later. Some
 * tests change global settings, CMApiClient2.version or Constants.url, so that later calls fail.
 */
package gr.selratro.crescento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import gr.selratro.crescento.CMLists.ListAddresses;
import gr.selratro.crescento.CMLists.ListOrders;
import gr.selratro.crescento.CMSQLite.CMAddress;
import gr.selratro.crescento.CMSQLite.CMCalendar;
import gr.selratro.crescento.CMSQLite.CMCustomer;
import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.CMSQLite.CMOrder;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLAddress;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCalendar;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCustomer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOffer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOrder;

/**
 * The customer's jobs through the app's screens: sign-up, login, PIN reminder, addresses,
 * checkout, order history and the cart kept over a restart; then the checkout's refusals.
 */
public class CustomerTest extends AppTest {

    /**
     * Set by each test through startApp or loggedIn; every helper below works on it and on its
     * current fragment.
     */
    private MainActivity app;
    /**
     * Grows through the whole test and is never cleared, so the count of two in the guest-address
     * test includes every earlier toast.
     */
    private final List<String> toasts = new ArrayList<>();

    /**
     * Drains the application's queue of started activities and keeps the "text" extra of each
     * CustomToast start; other started activities are taken off the queue and discarded.
     */
    private List<String> toasts() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // A started Intent without a component is skipped instead of being compared.
            if (started.getComponent() != null
                    && CustomToast.class.getName().equals(started.getComponent().getClassName()))
                toasts.add(started.getStringExtra("text"));
        }
        return toasts;
    }

    /**
     * Passes when the text has appeared in any toast so far, not only the latest one.
     */
    private void toastShown(String text) {
        waitFor(() -> toasts().contains(text));
    }

    /**
     * Returns false rather than throwing while no fragment, or no fragment view, exists yet; this
     * makes it usable inside wait conditions.
     */
    private boolean shows(int id) {
        Fragment f = currentFragment();
        return f != null && f.getView() != null && f.getView().findViewById(id) != null;
    }

    /**
     * Unlike shows, this expects the current fragment to have a view and fails otherwise.
     */
    private View find(int id) {
        return currentFragment().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /**
     * idle after the click runs the work the click posted, such as a fragment change, before the
     * caller looks again.
     */
    private void click(int id) {
        find(id).performClick();
        idle();
    }

    /**
     * Calls the activity's navigation listener with the menu item directly, instead of opening the
     * drawer.
     */
    private void menu(int id) {
        NavigationView nav = (NavigationView) app.findViewById(R.id.nav_view);
        app.onNavigationItemSelected(nav.getMenu().findItem(id));
        idle();
    }

    private void logIn(String email, String pin) {
        menu(R.id.menu_profil);
        type(R.id.email, email);
        type(R.id.pin, pin);
        click(R.id.login_button);
    }

    /**
     * Waits until both the customer id matches and the profile form's first-name field is shown,
     * so the login reply has been handled.
     */
    private void loggedIn(String email, String pin, int id) {
        app = startApp();
        logIn(email, pin);
        waitFor(() -> Constants.customerid == id && shows(R.id.first));
    }

    /**
     * A bare line with no attributes or ingredients, added as a new line (false), not a restored
     * one.
     */
    private void inCart(int product_id, double price, int amount) {
        DetailedOrder line = new DetailedOrder();
        line.product_id = product_id;
        line.price = price;
        line.amount = amount;
        app.addDetailedOrder(line, false);
    }

    /** The cart's checkout button, as the basket button opens the cart. */
    private void checkout() {
        // The basket button opens the cart, and the cart's complete button then starts the
        // checkout checks.
        app.findViewById(R.id.fab).performClick();
        idle();
        click(R.id.complete_order_takeway);
    }

    /**
     * Scans the server's customers by email and returns null when none matches.
     */
    private JsonObject serverCustomer(String email) {
        for (JsonObject c : server.customers())
            if (email.equals(c.get("email").getAsString()))
                return c;
        return null;
    }

    /**
     * Takes the most recent order; an empty order list would throw here.
     */
    private JsonObject lastOrder() {
        return server.orders().get(server.orders().size() - 1);
    }

    /**
     * customer_data is a JSON string inside the order's JSON, so it is parsed a second time.
     */
    private JsonObject customerData(JsonObject order) {
        return new JsonParser().parse(order.get("customer_data").getAsString()).getAsJsonObject();
    }

    @Test
    public void signUpStoresTheCustomerAndGoesOnToTheAddress() {
        app = startApp();
        menu(R.id.menu_profil);
        click(R.id.newcustomer);
        type(R.id.first, "Ελένη");
        type(R.id.last, "Δημητρίου");
        type(R.id.email, "eleni@example.gr");
        type(R.id.phone, "6900000003");
        click(R.id.save);

        // After the sign-up is saved, the app moves on to the address form.
        waitFor(() -> currentFragment() instanceof Address);
        JsonObject stored = serverCustomer("eleni@example.gr");
        assertNotNull(stored);
        assertEquals("Ελένη", stored.get("first").getAsString());
        // The local customer id is the one the server gave the new customer.
        assertEquals(stored.get("id").getAsInt(), Constants.customerid);
        assertEquals("Δημητρίου", new CMSQLCustomer(app).getCustomers("", "", 0, 0).get(0).last);
        toastShown(app.getString(R.string.profil_saved));
    }

    @Test
    public void aGuestsAddressesAreKeptAndSentWithTheSignUp() {
        app = startApp();
        // Two addresses are saved while no one is logged in; each save shows the store that serves
        // it.
        for (String[] at : new String[][]{{"Σπίτι", "Ερμού"}, {"Γραφείο", "Σταδίου"}}) {
            menu(R.id.menu_customer_addresses);
            click(R.id.add_address);
            click(R.id.next);
            type(R.id.title, at[0]);
            type(R.id.street, at[1]);
            type(R.id.number, "3");
            type(R.id.zipcode, "10563");
            click(R.id.save);
            toastShown(String.format(app.getString(R.string.serving_from_the_store), "Κατάστημα Συντάγματος"));
            waitFor(() -> currentFragment() instanceof ListAddresses);
        }
        CMAddress guest = new CMSQLAddress(app).getAddresses("", "", 0, 0).get(0);
        // A guest's address is stored with customer_id 0.
        assertEquals(0, guest.customer_id);
        // Snapshot of the guest ids; after the sign-up the ids must differ from these while both
        // titles remain.
        List<Integer> guestIds = ids();

        menu(R.id.menu_profil);
        click(R.id.newcustomer);
        type(R.id.first, "Ελένη");
        type(R.id.email, "eleni@example.gr");
        click(R.id.save);
        // The profile form (with its PIN field) instead of the address form, and each address
        // stored again under the id the server gave it.
        waitFor(() -> Constants.customerid > 0 && shows(R.id.pin) && find(R.id.pin).getVisibility() == View.VISIBLE
                && ids().size() == 2 && !ids().equals(guestIds) && titles().containsAll(Arrays.asList("Σπίτι", "Γραφείο")));
    }

    /**
     * Reads the address table again on each call, so a wait condition sees every change.
     */
    private List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (CMAddress a : new CMSQLAddress(app).getAddresses("", "", 0, 0)) ids.add(a.id);
        return ids;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (CMAddress a : new CMSQLAddress(app).getAddresses("", "", 0, 0)) titles.add(a.title);
        return titles;
    }

    @Test
    public void logInBringsBackTheProfileAddressesAndOrders() {
        // Customer 1 comes with one address titled "Σπίτι" and one past order, which the login
        // brings into the local tables.
        loggedIn("maria@example.gr", "1234", 1);

        assertEquals("Μαρία", ((TextView) find(R.id.first)).getText().toString());
        // The success message is formatted with the first and last name the server returned.
        assertTrue(toasts().contains(String.format(app.getString(R.string.login_success), "Μαρία", "Παπαδοπούλου")));
        ArrayList<CMAddress> addresses = new CMSQLAddress(app).getAddresses("", "", 0, 0);
        assertEquals(1, addresses.size());
        assertEquals("Σπίτι", addresses.get(0).title);
        assertEquals(1, new CMSQLOrder(app).getOrders("", "", 0, 0).size());
        menu(R.id.menu_customer_addresses);
        assertTrue(currentFragment() instanceof ListAddresses);
    }

    @Test
    public void editingTheProfileUpdatesItOnTheServer() {
        loggedIn("maria@example.gr", "1234", 1);
        type(R.id.phone, "6911111111");
        // The PIN is part of the profile form, so the server stores the new PIN "5678" with the
        // phone.
        type(R.id.pin, "5678");
        click(R.id.save);

        toastShown(app.getString(R.string.profil_updated));
        JsonObject stored = serverCustomer("maria@example.gr");
        assertEquals("6911111111", stored.get("phone").getAsString());
        assertEquals("5678", stored.get("pin").getAsString());
        assertEquals("6911111111", new CMSQLCustomer(app).getCustomers("", "", 0, 0).get(0).phone);
    }

    @Test
    public void aWrongPinLogsNoOneIn() {
        app = startApp();
        logIn("maria@example.gr", "9999");

        toastShown(app.getString(R.string.error_login));
        idle();
        // A refused login leaves customerid at 0, stores no customer and keeps the login form.
        assertEquals(0, Constants.customerid);
        assertEquals(0, new CMSQLCustomer(app).getCustomers("", "", 0, 0).size());
        assertTrue(shows(R.id.login_button));
    }

    @Test
    public void pinReminderForAKnownAndAnUnknownEmail() {
        app = startApp();
        menu(R.id.menu_profil);
        click(R.id.remindPin);
        assertTrue(currentFragment() instanceof RemindPin);
        type(R.id.email, "maria@example.gr");
        // The reminder screen reuses the login_button id for its send button.
        click(R.id.login_button);
        toastShown(app.getString(R.string.send_new_pin));
        waitFor(() -> currentFragment() instanceof Profil);
        // A known email gets a new PIN on the server, so the stored PIN is no longer "1234".
        assertNotEquals("1234", serverCustomer("maria@example.gr").get("pin").getAsString());

        // Back on Profil, the reminder runs again for an email the server does not know.
        click(R.id.remindPin);
        type(R.id.email, "nobody@example.gr");
        click(R.id.login_button);
        toastShown(app.getString(R.string.no_customer_exist));
    }

    @Test
    public void addressesServedAndNotServedThenOneEdited() {
        loggedIn("nikos@example.gr", "4321", 2);
        // The permission is granted and GPS is enabled so the map can read a last-known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Each case holds a point, a street, a zipcode and the toast expected: the first point
        // gets the message naming the store, the second gets the not-served message.
        String[][] cases = {{"37.975", "23.735", "Σταδίου", "10564",
                String.format(app.getString(R.string.serving_from_the_store), "Κατάστημα Συντάγματος")},
                {"40.64", "22.94", "Τσιμισκή", "54624", app.getString(R.string.address_dont_served)}};
        for (String[] at : cases) {
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(Double.parseDouble(at[0]));
            here.setLongitude(Double.parseDouble(at[1]));
            // The location is set before the map opens, so the saved coordinates follow it.
            shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
            menu(R.id.menu_customer_addresses);
            assertTrue(currentFragment() instanceof ListAddresses);
            click(R.id.add_address);
            assertTrue(currentFragment() instanceof AddressMap);
            click(R.id.next);
            assertTrue(currentFragment() instanceof Address);
            type(R.id.street, at[2]);
            type(R.id.number, "5");
            type(R.id.zipcode, at[3]);
            click(R.id.save);
            toastShown(at[4]);
            waitFor(() -> currentFragment() instanceof ListAddresses);
        }
        // Both addresses are stored, the unserved one too.
        ArrayList<CMAddress> saved = new CMSQLAddress(app).getAddresses("", "", 0, 0);
        assertEquals(2, saved.size());
        // With no title typed, the title is street and number, "Σταδίου 5".
        assertEquals("Σταδίου 5", saved.get(0).title);
        assertEquals("37.975", saved.get(0).lat);
        assertEquals(2, saved.get(1).customer_id);

        ListView list = (ListView) find(R.id.listview);
        // Clicking the first row, with a view built fresh by the adapter, opens that address for
        // editing.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals("Σταδίου", ((TextView) find(R.id.street)).getText().toString());
        // Only the floor changes; the edit must reach the local table as "3".
        type(R.id.floor, "3");
        click(R.id.save);
        toastShown(app.getString(R.string.address_updated));
        waitFor(() -> currentFragment() instanceof ListAddresses);
        assertEquals("3", new CMSQLAddress(app).getAddresses("", "", 0, 0).get(0).floor);
    }

    @Test
    public void aGuestsAddressEditedIsJudgedByWhatItSays() {
        app = startApp();
        menu(R.id.menu_customer_addresses);
        click(R.id.add_address);
        click(R.id.next);
        type(R.id.street, "Τσιμισκή");
        type(R.id.number, "5");
        type(R.id.zipcode, "54624");
        click(R.id.save);
        waitFor(() -> currentFragment() instanceof ListAddresses);
        // Its local id is not the server's: the same address is still not served once edited.
        ListView list = (ListView) find(R.id.listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        type(R.id.floor, "1");
        click(R.id.save);
        // Waits for a second toast, the one from the edit.
        waitFor(() -> currentFragment() instanceof ListAddresses && toasts().size() > 1);
        // Both the save and the edit must show the not-served message; on failure the message
        // lists every toast.
        assertEquals(String.valueOf(toasts), 2, toasts.stream().filter(t -> t.equals(app.getString(R.string.address_dont_served))).count());
    }

    @Test
    public void withLocationOffTheMapAsksForTheSettingsThenShowsTheUser() {
        app = startApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location off, opening the map asks for the location settings through
        // startActivityForResult.
        shadowOf(locations).setLocationEnabled(false);
        menu(R.id.menu_customer_addresses);
        click(R.id.add_address);
        Intent asked = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.getAction());

        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.975);
        here.setLongitude(23.735);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Location is switched on first and the settings result fed back afterwards, so the map
        // reads the new location when it resumes.
        shadowOf(app).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        List<MarkerOptions> markers = new ArrayList<>();
        ((SupportMapFragment) currentFragment().getChildFragmentManager().findFragmentById(R.id.mapView))
                .getMapAsync(map -> markers.addAll(map.getMarkers()));
        idle();
        // The newest marker must sit at the user's latitude, within 0.0001.
        assertEquals(37.975, markers.get(markers.size() - 1).getPosition().latitude, 0.0001);
    }

    @Test
    public void deliveryCheckoutWithCash() {
        loggedIn("maria@example.gr", "1234", 1);
        inCart(1, 8.5, 2);
        // The order count before checkout, so the wait can tell when the new order has arrived.
        int before = server.orders().size();
        checkout();
        assertTrue(currentFragment() instanceof SendOrder);
        click(R.id.radio_delivery);
        click(R.id.complete_order_delivery);

        // Waits for both the server to store the order and the cart to be emptied.
        waitFor(() -> server.orders().size() > before && MainActivity.detailedOrders.isEmpty());
        JsonObject order = lastOrder();
        assertEquals("1", order.get("shipping_method_id").getAsString());
        assertEquals("1", order.get("payment_method_id").getAsString());
        assertEquals("Ερμού", customerData(order).getAsJsonObject("address").get("street").getAsString());
        idle();
        // Two local orders: the one the login brought back and the new one.
        assertEquals(2, new CMSQLOrder(app).getOrders("", "", 0, 0).size());
        assertTrue(toasts().contains(app.getString(R.string.the_app_is_trial_period)));

        // The next one's address check meets a network failure: no order on the earlier check.
        inCart(1, 8.5, 1);
        checkout();
        click(R.id.radio_delivery);
        // Points the client at a port where nothing listens, so the address check before the order
        // fails to connect.
        Constants.url = "http://127.0.0.1:" + closedPort() + "/v4/";
        click(R.id.complete_order_delivery);
        toastShown(app.getString(R.string.there_is_connection_error));
        idle();
        // No "customer" dialog is left open after the failure.
        assertNull(app.getFragmentManager().findFragmentByTag("customer"));
        // Still only one new order on the server, and the cart keeps its one line.
        assertEquals(before + 1, server.orders().size());
        assertEquals(1, MainActivity.detailedOrders.size());
    }

    /**
     * Binds any free port, reads its number and closes the socket when the try block ends, so
     * nothing listens on it afterwards.
     */
    private static int closedPort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void errorStatusesFromTheServerStoreNothingAndCrashNothing() {
        loggedIn("maria@example.gr", "1234", 1);
        inCart(2, 10.9, 1);
        int before = server.orders().size();
        // An API version the server does not serve: each call of the Retrofit client is answered 404.
        CMApiClient2.version = "v0";
        menu(R.id.menu_customer_addresses);
        click(R.id.add_address);
        click(R.id.next);
        type(R.id.street, "Σταδίου");
        type(R.id.number, "5");
        click(R.id.save);
        // Waits until the dialog tagged "customer" is gone, meaning the error reply has been
        // handled.
        answered("customer");
        // The address stays in the local table although the server refused it.
        assertEquals(1, new CMSQLAddress(app).getAddresses("", "", 0, 0).size());
        menu(R.id.menu_customer_addresses);
        ListView list = (ListView) find(R.id.listview);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        type(R.id.floor, "3");
        click(R.id.save);
        answered("customer");
        // The refused edit leaves the floor unchanged and shows no "updated" message.
        assertNotEquals("3", new CMSQLAddress(app).getAddresses("", "", 0, 0).get(0).floor);
        assertFalse(toasts().contains(app.getString(R.string.address_updated)));

        checkout();
        click(R.id.radio_takeaway);
        click(R.id.complete_order_delivery);
        // The refused order reaches no server and leaves the cart as it was.
        answered("sendOrder");
        assertEquals(before, server.orders().size());
        assertEquals(1, MainActivity.detailedOrders.size());

        // A sign-up sent directly while calls fail adds no second local customer.
        CMApiClient2.RegisterCustomer(new CMCustomer(0, "Ελένη", "", "eleni@example.gr", "", 1, "", "", "", "", "", "", "", "", ""));
        answered("customer");
        assertEquals(1, new CMSQLCustomer(app).getCustomers("", "", 0, 0).size());
    }

    /**
     * Waits until no dialog with the given tag remains in the activity's fragment manager.
     */
    private void answered(String dialog) {
        waitFor(() -> app.getFragmentManager().findFragmentByTag(dialog) == null);
    }

    @Test
    public void takeawayCheckout() {
        loggedIn("maria@example.gr", "1234", 1);
        inCart(2, 10.9, 3);
        int before = server.orders().size();
        // The cart cut down with − after it opened: the order takes the cost it has now.
        app.findViewById(R.id.fab).performClick();
        idle();
        // The first visible row of the cart list, whose remove button lowers that line's amount.
        View line = ((ListView) find(R.id.listview)).getChildAt(0);
        line.findViewById(R.id.remove).performClick();
        // Two presses take the amount from 3 to 1, so the cost becomes 1 × 10.9.
        line.findViewById(R.id.remove).performClick();
        click(R.id.complete_order_takeway);
        // The cost is checked in the format "%.2f€" with the default locale's decimal separator.
        assertEquals(String.format("%.2f€", 10.9), ((TextView) find(R.id.cost)).getText().toString());
        click(R.id.radio_takeaway);
        click(R.id.complete_order_delivery);

        waitFor(() -> server.orders().size() > before && MainActivity.detailedOrders.isEmpty());
        JsonObject order = lastOrder();
        assertEquals("2", order.get("shipping_method_id").getAsString());
        // A takeaway order names the store in the address data instead of a street.
        assertEquals("Ερμού 20", customerData(order).getAsJsonObject("address").get("store").getAsString());
        // products_cost follows the reduced amount: 10.9, not 32.7.
        assertEquals(10.9, order.get("products_cost").getAsDouble(), 1e-9);
    }

    @Test
    public void historyShowsPastOrdersAndPutsOneBackInTheCart() {
        loggedIn("maria@example.gr", "1234", 1);
        menu(R.id.menu_history);
        assertTrue(currentFragment() instanceof ListOrders);
        ListView list = (ListView) find(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The past order's row shows 3 products.
        assertEquals("3", ((TextView) row.findViewById(R.id.products_amount)).getText().toString());

        // Clicking a past order puts its three lines back in the cart and opens Cart.
        list.performItemClick(row, 0, 0);
        idle();
        assertTrue(currentFragment() instanceof Cart);
        assertEquals(3, MainActivity.detailedOrders.size());
        assertEquals(1, MainActivity.detailedOrders.get(0).product_id);
        // Price and extra price together give the 8.5 of the first line.
        assertEquals(8.5, MainActivity.detailedOrders.get(0).price + MainActivity.detailedOrders.get(0).extra_price, 0.001);
    }

    @Test
    public void aFirstOrderGiftIsOfferedOnlyOnTheFirstOrder() {
        loggedIn("maria@example.gr", "1234", 1);
        // After the seed's gift over 25: a first-order gift, then a gift over 100 this cart misses.
        String always = "[{\"day\":0,\"starting_day\":\"0000-00-00\",\"ending_day\":\"0000-00-00\","
                + "\"starting_hour\":\"00:00:00\",\"ending_hour\":\"00:00:00\"}]";
        // An offer marked first_order = 1, next to a plain gift with a minimum of 100 that this
        // 8.5 cart does not reach.
        CMOffer first = new CMOffer(20, "Δώρο πρώτης παραγγελίας", "", "", 2, 1, "", always,
                "[{\"min_value\":100,\"quantity\":1,\"itemids\":\"8\"}]", 0, "1,2", 0);
        first.first_order = 1;
        new CMSQLOffer(app).addOffer(first);
        new CMSQLOffer(app).addOffer(new CMOffer(21, "Δώρο άνω των 100€", "", "", 2, 1, "", always,
                "[{\"min_value\":100,\"quantity\":1,\"itemids\":\"7\"}]", 0, "1,2", 0));
        inCart(1, 8.5, 1);
        checkout();
        // The customer has a past order, so checkout goes straight to SendOrder with no gift to
        // choose.
        assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof SendOrder);

        // Deleting the local orders makes the next checkout count as the first order, so the gift
        // choice SelectItemSet appears.
        CMSQLOrder orders = new CMSQLOrder(app);
        for (CMOrder order : orders.getOrders("", "", 0, 0))
            orders.deleteOrderByID(order.id);
        checkout();
        assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof SelectItemSet);
    }

    @Test
    public void theCartIsKeptOverARestart() {
        app = startApp();
        inCart(5, 1.5, 3);
        // The activity is destroyed and the static cart emptied, so the line found after the
        // restart must come from storage.
        controller.pause().stop().destroy();
        MainActivity.detailedOrders = new ArrayList<>();

        app = startApp();
        assertEquals(1, MainActivity.detailedOrders.size());
        assertEquals(5, MainActivity.detailedOrders.get(0).product_id);
        assertEquals(3, MainActivity.detailedOrders.get(0).amount);
    }

    @Test
    public void checkoutRefusesBelowMinimumWithoutProfileOrAddress() {
        app = startApp();
        // A single 0.6 line is below the minimum; the toast is matched by prefix because more text
        // follows the message.
        inCart(6, 0.6, 1);
        checkout();
        waitFor(() -> toasts().stream().anyMatch(t -> t.startsWith(app.getString(R.string.minimum_cost_msg))));
        assertTrue(currentFragment() instanceof Cart);

        // With 8.5 added, the cart passes the minimum check and stops at the missing profile
        // instead.
        inCart(1, 8.5, 1);
        checkout();
        toastShown(app.getString(R.string.profil_required));
        assertTrue(currentFragment() instanceof Profil);

        // Customer 2 logs in with no saved address, so checkout sends them to the map to add one.
        logIn("nikos@example.gr", "4321");
        waitFor(() -> Constants.customerid == 2 && shows(R.id.first));
        checkout();
        toastShown(app.getString(R.string.address_required));
        assertTrue(currentFragment() instanceof AddressMap);
    }

    @Test
    public void checkoutRefusesWhenTheStoreIsClosedToday() {
        loggedIn("maria@example.gr", "1234", 1);
        CMCalendar closed = new CMCalendar();
        closed.id = 1;
        // Today's date in dd/MM with status 1 marks the store as closed today, so checkout stays
        // on Cart.
        closed.caldate = new SimpleDateFormat("dd/MM", Locale.getDefault()).format(new Date());
        closed.status = 1;
        new CMSQLCalendar(app).addCalendar(closed);
        inCart(1, 8.5, 1);
        checkout();

        toastShown(app.getString(R.string.store_closed));
        assertTrue(currentFragment() instanceof Cart);
    }
}
