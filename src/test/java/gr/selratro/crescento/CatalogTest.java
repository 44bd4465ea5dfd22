/*
 * Drives MainActivity's fragments in Robolectric as a user would, covering browsing, the product
 * editor, the cart, set and gift offers, coupons, search, favorites, offer timing and tiers, and
 * loyalty points. Each test calls startApp, then moves between screens by clicks, replaceFragment
 * and menu items. It calls idle after each step so posted work runs, and waitFor where a
 * background load or the test server must answer first. The static cart
 * MainActivity.detailedOrders, the badge and Constants hold state shared across screens, so
 * assertions read them directly. Helpers find views by text, tap list rows, log the customer in,
 * and send a takeaway order to read back what the server got.
 */
package gr.selratro.crescento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

import gr.selratro.crescento.CMLists.HorizontalListCategories;
import gr.selratro.crescento.CMLists.ListCategories;
import gr.selratro.crescento.CMLists.ListEmptyAdapter;
import gr.selratro.crescento.CMLists.ListProductItem;
import gr.selratro.crescento.CMLists.ListProducts;
import gr.selratro.crescento.CMSQLite.CMFavorite;
import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLFavorite;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOffer;
import gr.selratro.crescento.CMTables.TableCategories;

/** The catalog, product, cart, offers, search and favorites jobs, through MainActivity's screens. */
public class CatalogTest extends AppTest {

    /**
     * Two decimals and the euro sign in the default locale, so 12.0 becomes "12" plus the
     * separator, "00" and €.
     */
    static String euro(double value) {
        return String.format("%.2f\u20ac", value);
    }

    /** All views under root that match. */
    static List<View> views(View root, Predicate<View> match) {
        // Depth-first with the root before its children, so get(0) is the first match in layout
        // order.
        List<View> out = new ArrayList<>();
        if (match.test(root)) out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i), match));
        return out;
    }

    /** The row (the parent of the TextView) under root that shows text. */
    static View rowWithText(View root, String text) {
        // Only a TextView whose whole text equals the argument matches. The first one's parent
        // counts as the row, and null means no match.
        List<View> found = views(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    /**
     * Searches the fragment shown at the moment of the call, so after a screen change it finds the
     * new screen's list.
     */
    ListView list(int id) {
        return (ListView) currentFragment().getView().findViewById(id);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    void tap(ListView list, int position) {
        // getChildAt counts only visible children, so position matches an adapter position only
        // while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    @Test
    public void browseAndAddAProductWithAnAttributeAndAnIngredient() {
        // The first category holds two products, the first being Πίτσα Μαργαρίτα at 8.50. Choosing
        // the second size and adding Πεπερόνι brings it to 8.50 + 2.50 + 1.00 = 12.00, which the
        // cart line must repeat.
        MainActivity main = startApp();
        assertTrue(currentFragment() instanceof ListCategories);
        ListView categories = list(R.id.listview);
        // The categories come from a background load, so the list is polled until all four rows
        // are there.
        waitFor(() -> categories.getAdapter() != null && categories.getCount() == 4);
        tap(categories, 0);
        waitFor(() -> currentFragment() instanceof ListProducts && list(R.id.listview).getCount() == 2
                && list(R.id.listview).getItemAtPosition(0) instanceof ListProductItem);
        ListView products = list(R.id.listview);
        assertEquals("Πίτσα Μαργαρίτα", text(products.getChildAt(0), R.id.title));
        assertEquals(euro(8.5), text(products.getChildAt(0), R.id.price));
        tap(products, 0);
        assertTrue(currentFragment() instanceof AddToCart);

        View screen = currentFragment().getView();
        // Attribute rows are tagged with the attribute's name, which is how the size spinner is
        // found.
        View size = ((LinearLayout) screen.findViewById(R.id.attribute_list)).findViewWithTag("Μέγεθος");
        ((Spinner) size.findViewById(R.id.value)).setSelection(1);
        idle();
        screen.findViewById(R.id.ingredient_row).performClick();
        idle();
        View decor = main.getWindow().getDecorView();
        // The ingredient picker is not inside the fragment's view, so it is searched from the
        // window's decor view, and only the save button currently shown is clicked.
        View pepperoni = rowWithText(decor, "Πεπερόνι");
        assertNotNull(pepperoni);
        CheckBox box = (CheckBox) pepperoni.findViewById(R.id.selected_ingredient);
        assertFalse(box.isChecked());
        box.performClick();
        views(decor, v -> v.getId() == R.id.save && v.isShown()).get(0).performClick();
        idle();
        assertEquals(euro(8.5 + 2.5 + 1.0), text(screen, R.id.price));

        while (shadowOf(main.getApplication()).getNextStartedActivity() != null) ;
        screen.findViewById(R.id.addToCart).performClick();
        idle();
        // Drains earlier started activities first, so the one taken next is the message the add
        // produced, carrying its text as the "text" extra.
        assertEquals("1", MainActivity.badge.getText().toString());
        Intent toast = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(main.getString(R.string.app_is_in_a_trial_period), toast.getStringExtra("text"));
        main.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(currentFragment() instanceof Cart);
        View line = list(R.id.listview).getChildAt(0);
        assertEquals("Πίτσα Μαργαρίτα", text(line, R.id.title));
        assertEquals(euro(12.0), text(line, R.id.price));
        String details = text(line, R.id.description);
        assertTrue(details, details.contains("Μεγάλη") && details.contains("Πεπερόνι x1"));
    }

    /** Opens the product the way its list row does and adds it with the screen's own button. */
    void addToCart(MainActivity main, int product) {
        main.replaceFragment(AddToCart.newInstance(-1, null, product));
        idle();
        // A product screen opened fresh starts at quantity 1, so this adds one item.
        currentFragment().getView().findViewById(R.id.addToCart).performClick();
        idle();
    }

    @Test
    public void cartPlusAndMinusDownToEmpty() {
        MainActivity main = startApp();
        addToCart(main, 3);
        addToCart(main, 6);
        main.findViewById(R.id.fab).performClick();
        idle();
        ListView lines = list(R.id.listview);
        View decor = main.getWindow().getDecorView();
        View water = lines.getChildAt(0);
        assertEquals("Νερό 500ml", text(water, R.id.title));
        water.findViewById(R.id.add).performClick();
        assertEquals("2", text(water, R.id.amount));
        assertEquals("3", text(decor, R.id.items));
        assertEquals(euro(7.7), text(decor, R.id.cost));
        assertEquals("3", MainActivity.badge.getText().toString());
        water.findViewById(R.id.remove).performClick();
        assertEquals("1", text(water, R.id.amount));
        water.findViewById(R.id.remove).performClick();
        idle();
        // The list adapter wraps headers and footers, so the line count comes from the wrapped
        // adapter.
        assertEquals(1, ((HeaderViewListAdapter) lines.getAdapter()).getWrappedAdapter().getCount());
        assertEquals(euro(6.5), text(decor, R.id.cost));
        assertEquals("1", MainActivity.badge.getText().toString());
        // Removing the last line empties the cart, hides the badge and returns to the categories.
        lines.getChildAt(0).findViewById(R.id.remove).performClick();
        idle();
        assertTrue(MainActivity.detailedOrders.isEmpty());
        assertEquals(View.GONE, MainActivity.badge.getVisibility());
        assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof ListCategories);
    }

    /** Checks the product of this title in the set screen's slot and adds it from its product screen. */
    void pickForSet(String title, int slot) {
        // Waits for the slot's rows to load. Checking a product opens its product screen, and
        // adding there returns to the set screen for the next slot.
        waitFor(() -> currentFragment() instanceof SelectItemSet
                && rowWithText(currentFragment().getView().findViewById(slot), title) != null);
        View row = rowWithText(currentFragment().getView().findViewById(slot), title);
        row.findViewById(R.id.selected_ingredient).performClick();
        idle();
        assertTrue(currentFragment() instanceof AddToCart);
        currentFragment().getView().findViewById(R.id.addToCart).performClick();
        idle();
    }

    /** Opens the deals from the menu and taps the offer with this id. */
    void openDeal(MainActivity main, int id) {
        main.onNavigationItemSelected(main.menu.findItem(R.id.menu_deals));
        idle();
        ListView offers = list(R.id.listview);
        // Matches offers by id rather than by position, so the test does not depend on the order
        // of the deals.
        for (int i = 0; i < offers.getCount(); i++)
            if (((gr.selratro.crescento.CMLists.ListOfferItem) offers.getItemAtPosition(i)).id == id)
                tap(offers, i);
    }

    @Test
    public void aSetOfferGoesIntoTheCart() {
        // Offer 3 has two slots, a pizza and a cola. Saving makes one cart line at the set price
        // of 9.90 that names both products, and the sent order names the set.
        MainActivity main = startApp();
        openDeal(main, 3);
        pickForSet("Πίτσα Σπέσιαλ", 0);
        pickForSet("Κόλα 330ml", 1);
        currentFragment().getView().findViewById(R.id.saveOffer).performClick();
        idle();
        assertEquals(1, MainActivity.detailedOrders.size());
        assertEquals(9.9, MainActivity.detailedOrders.get(0).price, 0.001);
        main.findViewById(R.id.fab).performClick();
        idle();
        View line = list(R.id.listview).getChildAt(0);
        assertEquals("Μενού πίτσας", text(line, R.id.title));
        assertEquals(euro(9.9), text(line, R.id.price));
        assertTrue(text(line, R.id.description).contains("Πίτσα Σπέσιαλ"));
        assertTrue(text(line, R.id.description).contains("Κόλα 330ml"));

        logIn();
        assertTrue(orderTakeaway(main).contains("Μενού πίτσας"));
    }

    @Test
    public void setScreensSaveTheSetTheyShow() {
        // Offer 20 lists three item ids but only two prices, so one picked product lies past the
        // prices. Its saved line costs 0, and the save still goes through.
        MainActivity main = startApp();
        // A product listed past the offer's prices is saved at 0 and does not stop the save.
        new CMSQLOffer(main).addOffer(new CMOffer(20, "Πίτσα ή σαλάτα με δώρο", "", "", 5, 1, "",
                "[{\"day\":0,\"starting_day\":\"0000-00-00\",\"ending_day\":\"0000-00-00\","
                        + "\"starting_hour\":\"00:00:00\",\"ending_hour\":\"00:00:00\"}]",
                "[{\"quantity\":1,\"itemids\":\"1,2,3\",\"prices\":\"8.50,10.90\",\"giftids\":\"7,8\"}]", 0, "1,2", 0));
        openDeal(main, 20);
        pickForSet("Χωριάτικη σαλάτα", 0);
        pickForSet("Μπράουνι", 1);
        currentFragment().getView().findViewById(R.id.saveOffer).performClick();
        idle();
        assertEquals(1, MainActivity.detailedOrders.size());
        assertEquals(0.0, MainActivity.detailedOrders.get(0).price, 0.001);

        // A set left unsaved is not the checkout's gift set: its one slot takes the brownie.
        openDeal(main, 3);
        pickForSet("Πίτσα Σπέσιαλ", 0);
        main.onBackPressed();
        idle();
        logIn();
        for (int i = 0; i < 3; i++)
            addToCart(main, 1);
        main.findViewById(R.id.fab).performClick();
        idle();
        main.findViewById(R.id.complete_order_takeway).performClick();
        idle();
        pickForSet("Μπράουνι", 0);
        currentFragment().getView().findViewById(R.id.saveOffer).performClick();
        idle();
        assertFalse(currentFragment() instanceof SelectItemSet);
        assertEquals(3, MainActivity.detailedOrders.size());
        assertTrue(MainActivity.detailedOrders.get(2).set.products.contains("Μπράουνι"));
    }

    /** The checkbox of the row with this title in the screen shown, once its worker has added it. */
    CheckBox box(String title) {
        // A worker adds rows after the screen shows, so the title is waited for before the
        // checkbox is taken.
        waitFor(() -> rowWithText(currentFragment().getView(), title) != null);
        return (CheckBox) rowWithText(currentFragment().getView(), title).findViewById(R.id.selected_ingredient);
    }

    @Test
    public void theSetAndGiftPickersListTheirProducts() {
        // In SelectSet a third click leaves the cola checked, and checking water unchecks it, so
        // only one option is selected at a time.
        MainActivity main = startApp();
        // One option at a time, and an option checked again after it was unchecked stays checked.
        DetailedOrderSet set = new DetailedOrderSet();
        set.detailedOrders = new ArrayList<>();
        main.replaceFragment(SelectSet.newInstance(set, "Αναψυκτικό", "", "5,6"));
        idle();
        CheckBox cola = box("Κόλα 330ml"), water = box("Νερό 500ml");
        cola.performClick();
        cola.performClick();
        cola.performClick();
        assertTrue(cola.isChecked());
        water.performClick();
        assertFalse(cola.isChecked());
        assertTrue(water.isChecked());

        // Back leaves the gifts without going on; Save takes the pick to the order screen.
        logIn();
        // With the customer logged in and a product in the cart, Back from SelectGift returns to
        // the profile. Save after checking the brownie opens SendOrder with it among the gifts.
        addToCart(main, 3);
        main.replaceFragment(SelectGift.newInstance("Δώρα", "", 1, "7,8"));
        idle();
        box("Μπράουνι");
        main.onBackPressed();
        idle();
        assertTrue(currentFragment() instanceof Profil);
        main.replaceFragment(SelectGift.newInstance("Δώρα", "", 1, "7,8"));
        idle();
        box("Μπράουνι").performClick();
        currentFragment().getView().findViewById(R.id.save).performClick();
        idle();
        assertTrue(currentFragment() instanceof SendOrder);
        assertTrue(((SendOrder) currentFragment()).gifts.contains("Μπράουνι"));
    }

    /** The seed's first customer logged in through the app's client, her profile shown. */
    void logIn() {
        // Logs in directly through CMApiClient2 and waits for the profile, which shows once the
        // login answer has been handled.
        CMApiClient2.loginCustomer("maria@example.gr", "1234", "");
        waitFor(() -> currentFragment() instanceof Profil);
    }

    /** Sends the cart from the checkout screen for takeaway; the order as the server got it. */
    String orderTakeaway(MainActivity main) {
        // Counts the server's orders first so the new one can be told apart.
        // complete_order_delivery is the send button even with takeaway chosen, and the wait ends
        // when the server holds one more order.
        int before = server.orders().size();
        main.replaceFragment(SendOrder.newInstance(""));
        idle();
        currentFragment().getView().findViewById(R.id.radio_takeaway).performClick();
        currentFragment().getView().findViewById(R.id.complete_order_delivery).performClick();
        waitFor(() -> server.orders().size() > before);
        return server.orders().get(before).toString();
    }

    @Test
    public void aCouponLineOpensNoEditorAndIsOrdered() {
        // Offer 7 asks for confirmation in a dialog, accepted with its positive button. Tapping
        // the coupon line in the cart opens no editor, and the sent order must name the coupon.
        MainActivity main = startApp();
        addToCart(main, 3);
        openDeal(main, 7);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        main.findViewById(R.id.fab).performClick();
        idle();
        tap(list(R.id.listview), 0);
        assertTrue(currentFragment() instanceof Cart);
        assertEquals("Ένας καφές δώρο", text(list(R.id.listview).getChildAt(0), R.id.description));

        logIn();
        assertTrue(orderTakeaway(main).contains("Κουπόνι καφέ"));
    }

    @Test
    public void aSpecialPriceShowsInTheHorizontalCatalogAndTheCart() {
        // In the horizontal catalog, tapping the Αναψυκτικά title lists two drinks. The wait also
        // requires product 5 first, so the list read is the new one. Product 5's 1.00 must hold on
        // its own screen and on its cart line.
        MainActivity main = startApp();
        main.replaceFragment(HorizontalListCategories.newInstance());
        idle();
        views(currentFragment().getView(), v -> v instanceof TextView
                && "Αναψυκτικά".equals(((TextView) v).getText().toString())).get(0).performClick();
        waitFor(() -> list(R.id.listview).getCount() == 2
                && ((ListProductItem) list(R.id.listview).getItemAtPosition(0)).id == 5);
        ListView products = list(R.id.listview);
        assertEquals(euro(1.0), text(products.getChildAt(0), R.id.price));
        assertEquals(euro(0.6), text(products.getChildAt(1), R.id.price));
        tap(products, 0);
        assertEquals(euro(1.0), text(currentFragment().getView(), R.id.price));
        currentFragment().getView().findViewById(R.id.addToCart).performClick();
        idle();
        main.findViewById(R.id.fab).performClick();
        idle();
        assertEquals(euro(1.0), text(list(R.id.listview).getChildAt(0), R.id.price));
    }

    @Test
    public void searchFindsProductsAndOpensOne() {
        // The query is set without submitting, and that alone fills the results. Two products
        // match "Πίτσα", and tapping the second opens its product screen under its title.
        MainActivity main = startApp();
        main.onNavigationItemSelected(main.menu.findItem(R.id.menu_search));
        idle();
        assertTrue(currentFragment() instanceof retail_home);
        ((SearchView) currentFragment().getView().findViewById(R.id.search_view)).setQuery("Πίτσα", false);
        idle();
        ListView results = list(R.id.search_items);
        assertEquals(2, results.getCount());
        assertEquals("Πίτσα Σπέσιαλ", text(results.getChildAt(1), R.id.title));
        tap(results, 1);
        assertTrue(currentFragment() instanceof AddToCart);
        assertEquals("Πίτσα Σπέσιαλ", text(currentFragment().getView(), R.id.listheader));
    }

    /** The favorites the server keeps for this customer, as it answers the app. */
    String favoritesOnServer(int customer) {
        // Reads the server's favorites endpoint directly. An IOException is rethrown as an
        // AssertionError, so a failed read fails the check.
        try (InputStream in = new URL(server.apiUrl() + "favorites/?customer=" + customer).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFavoriteIsSavedAndSentThenRemoved() {
        // commit writes the customer id before the app starts, so the app comes up already knowing
        // customer 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("DELIVERYAPI", 0).edit().putInt("customerid", 1).commit();
        MainActivity main = startApp();
        main.replaceFragment(ListProducts.newInstance(2, 0));
        waitFor(() -> list(R.id.listview).getItemAtPosition(1) instanceof ListProductItem);
        // Row 1 of category 2 is product 4. Tapping its star selects it at once and later reaches
        // the server.
        View star = list(R.id.listview).getChildAt(1).findViewById(R.id.favorite);
        assertFalse(star.isSelected());
        star.performClick();
        assertTrue(star.isSelected());
        waitFor(() -> favoritesOnServer(1).contains("\"product\":4"));

        main.onNavigationItemSelected(main.menu.findItem(R.id.menu_favourites));
        waitFor(() -> list(R.id.listview).getItemAtPosition(0) instanceof ListProductItem);
        View row = list(R.id.listview).getChildAt(0);
        assertEquals("Σαλάτα του Καίσαρα", text(row, R.id.title));
        assertTrue(row.findViewById(R.id.favorite).isSelected());
        // Unstarring in the favorites list removes the row at once, empties the local table and,
        // after a wait, the server's copy.
        row.findViewById(R.id.favorite).performClick();
        assertEquals(0, list(R.id.listview).getCount());
        assertTrue(new CMSQLFavorite(main).getFavorites("", "", 0, 0).isEmpty());
        waitFor(() -> !favoritesOnServer(1).contains("\"product\":4"));
    }

    @Test
    public void aCustomersFavoritesComeBackWithTheLogin() {
        // Logs in through the profile form. The wait needs both the customer id and that
        // customer's downloaded favorites, the first being Χωριάτικη σαλάτα.
        MainActivity main = startApp();
        main.onNavigationItemSelected(main.menu.findItem(R.id.menu_profil));
        idle();
        ((TextView) currentFragment().getView().findViewById(R.id.email)).setText("maria@example.gr");
        ((TextView) currentFragment().getView().findViewById(R.id.pin)).setText("1234");
        currentFragment().getView().findViewById(R.id.login_button).performClick();
        waitFor(() -> Constants.customerid == 1 && !new CMSQLFavorite(main).getFavorites("", "", 0, 0).isEmpty());

        main.onNavigationItemSelected(main.menu.findItem(R.id.menu_favourites));
        waitFor(() -> list(R.id.listview).getItemAtPosition(0) instanceof ListProductItem);
        assertEquals("Χωριάτικη σαλάτα", text(list(R.id.listview).getChildAt(0), R.id.title));
    }

    @Test
    public void productsMissingFromTheStoreAreRefused() {
        // An unknown product id (99) does not open its screen; the categories show instead. A
        // favorite for product 99 is dropped when the favorites open, leaving the empty adapter
        // and an empty table.
        MainActivity main = startApp();
        main.replaceFragment(AddToCart.newInstance(-1, null, 99));
        idle();
        assertTrue(currentFragment() instanceof ListCategories);

        // A favorite whose product is gone leaves the favorites.
        new CMSQLFavorite(main).addFavorite(new CMFavorite(0, 99));
        main.onNavigationItemSelected(main.menu.findItem(R.id.menu_favourites));
        waitFor(() -> list(R.id.listview).getAdapter() instanceof ListEmptyAdapter);
        assertTrue(new CMSQLFavorite(main).getFavorites("", "", 0, 0).isEmpty());

        // Store 2 has no Caesar salad in stock: the cart drops it on the move and it cannot be opened there.
        addToCart(main, 4);
        addToCart(main, 3);
        assertEquals(2, MainActivity.detailedOrders.size());
        // Moving the cart to store 2 switches Constants.STOREID and drops product 4, which store 2
        // holds at published 0, while keeping product 3. Product 4 then cannot be opened there.
        MainActivity.updateCart(false, 2);
        assertEquals(2, Constants.STOREID);
        assertEquals(1, MainActivity.detailedOrders.size());
        assertEquals(3, MainActivity.detailedOrders.get(0).product_id);
        main.replaceFragment(AddToCart.newInstance(-1, null, 4));
        idle();
        assertFalse(currentFragment() instanceof AddToCart);
    }

    @Test
    public void aQuantityAtZeroAddsNothingAndEmptiesALine() {
        // A new product starts at 1, so one − closes the screen without adding anything. Opened
        // from the cart, − goes from 1 to 0 and stays at 0 on the second click. Updating at 0
        // empties the cart and leaves the cart screen.
        MainActivity main = startApp();
        main.replaceFragment(AddToCart.newInstance(-1, null, 6));
        idle();
        // The quantity is set by - and + alone; no typed (or empty) text reaches it.
        assertFalse(currentFragment().getView().findViewById(R.id.amount).isFocusable());
        currentFragment().getView().findViewById(R.id.remove).performClick();
        idle();
        assertFalse(currentFragment() instanceof AddToCart);
        assertTrue(MainActivity.detailedOrders.isEmpty());

        addToCart(main, 6);
        main.findViewById(R.id.fab).performClick();
        idle();
        tap(list(R.id.listview), 0);
        assertTrue(currentFragment() instanceof AddToCart);
        currentFragment().getView().findViewById(R.id.remove).performClick();
        currentFragment().getView().findViewById(R.id.remove).performClick();
        assertEquals("0", text(currentFragment().getView(), R.id.amount));
        currentFragment().getView().findViewById(R.id.addToCart).performClick();
        idle();
        assertTrue(MainActivity.detailedOrders.isEmpty());
        assertFalse(currentFragment() instanceof Cart);
    }

    @Test
    public void offerDaysAndTiers() {
        MainActivity main = startApp();
        String lunch = "[{\"day\":1,\"starting_day\":\"2026-01-01\",\"ending_day\":\"2026-12-31\","
                + "\"starting_hour\":\"12:00:00\",\"ending_hour\":\"15:00:00\"}]";
        // The lunch window is day 1 of 2026, 12:00–15:00. 15:00:00 still counts and one second
        // later does not, while day 2 and a 2027 date fall outside. An empty days string never
        // matches.
        assertTrue(MainActivity.parseDays("2026-12-14", "15:00:00", 1, lunch, false));
        assertFalse(MainActivity.parseDays("2026-12-14", "15:00:01", 1, lunch, false));
        assertFalse(MainActivity.parseDays("2026-12-15", "13:00:00", 2, lunch, false));
        assertFalse(MainActivity.parseDays("2027-01-04", "13:00:00", 1, lunch, false));
        // Day 0 with zero dates matches on day 5 with no date limit, and 22:00–02:00 wraps past
        // midnight: 23:30 is inside, 21:00 is not.
        String night = "[{\"day\":0,\"starting_day\":\"0000-00-00\",\"ending_day\":\"0000-00-00\","
                + "\"starting_hour\":\"22:00:00\",\"ending_hour\":\"02:00:00\"}]";
        assertTrue(MainActivity.parseDays("2026-12-14", "23:30:00", 5, night, false));
        assertFalse(MainActivity.parseDays("2026-12-14", "21:00:00", 5, night, false));
        assertFalse(MainActivity.parseDays("2026-12-14", "12:00:00", 1, "", false));

        String tiers = "[{\"min_value\":10,\"discount_perc\":10,\"discount_amount\":0},"
                + "{\"min_value\":20,\"discount_perc\":15,\"discount_amount\":0},"
                + "{\"min_value\":30,\"discount_perc\":0,\"discount_amount\":3}]";
        // The highest tier reached applies: 15 gets 10% (13.50), 25 gets 15% (21.25), and 40 gets
        // 3 off (37). 5, below every tier, stays 5, and with the last argument true the same 5
        // gives 2.
        assertEquals(13.5, MainActivity.parseValues(15, tiers, "t", false), 1e-9);
        assertEquals(21.25, MainActivity.parseValues(25, tiers, "t", false), 1e-9);
        assertEquals(37, MainActivity.parseValues(40, tiers, "t", false), 1e-9);
        assertEquals(5, MainActivity.parseValues(5, tiers, "t", false), 1e-9);
        assertEquals(2, MainActivity.parseValues(5, tiers, "t", true), 1e-9);

        // The seed's 10% over 30 beats its first-order 2 off on a cart of 34.
        for (int i = 0; i < 4; i++)
            addToCart(main, 1);
        main.findViewById(R.id.fab).performClick();
        idle();
        View decor = main.getWindow().getDecorView();
        assertEquals(euro(34), text(decor, R.id.cost));
        assertEquals(euro(30.6), text(decor, R.id.new_cost));
        assertEquals("Έκπτωση 10% άνω των 30€", text(decor, R.id.offer_title));
    }

    @Test
    public void aMorningOfferAppliesAtNineInTheMorning() {
        // The default TimeZone is JVM-wide, so it is restored in finally. floorMod(21 - hour, 24)
        // - 12 always puts the local hour at 9: at 15 UTC it gives -6, so GMT-06:00 reads 09:xx,
        // and at 03 UTC it gives +6. The offset stays within -12 to +11.
        TimeZone zone = TimeZone.getDefault();
        // A zone where the clock reads 09:xx, so the offer's hours are compared at a one-digit hour.
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(21 - hour, 24) - 12)));
        try {
            MainActivity main = startApp();
            new CMSQLOffer(main).addOffer(new CMOffer(20, "Πρωινή έκπτωση", "", "", 1, 1, "",
                    "[{\"day\":0,\"starting_day\":\"0000-00-00\",\"ending_day\":\"0000-00-00\","
                            + "\"starting_hour\":\"08:00:00\",\"ending_hour\":\"11:00:00\"}]",
                    "[{\"min_value\":0,\"discount_perc\":50,\"discount_amount\":0}]", 0, "1,2", 0));
            // Offer 20 takes 50% off from 0 between 08:00 and 11:00. At 09:xx it must show as the
            // cart's offer and appear among the deals.
            addToCart(main, 1);
            main.findViewById(R.id.fab).performClick();
            idle();
            assertEquals("Πρωινή έκπτωση", text(main.getWindow().getDecorView(), R.id.offer_title));
            main.onNavigationItemSelected(main.menu.findItem(R.id.menu_deals));
            idle();
            ListView deals = list(R.id.listview);
            assertTrue(java.util.stream.IntStream.range(0, deals.getCount())
                    .anyMatch(i -> ((gr.selratro.crescento.CMLists.ListOfferItem) deals.getItemAtPosition(i)).id == 20));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void attributePricesOnAProductAndItsCartLine() {
        MainActivity main = startApp();
        // A cart line of 2 opened again shows the cost of both.
        main.replaceFragment(AddToCart.newInstance(-1, null, 1));
        idle();
        currentFragment().getView().findViewById(R.id.add).performClick();
        currentFragment().getView().findViewById(R.id.addToCart).performClick();
        idle();
        main.findViewById(R.id.fab).performClick();
        idle();
        tap(list(R.id.listview), 0);
        assertTrue(currentFragment() instanceof AddToCart);
        assertEquals("2", text(currentFragment().getView(), R.id.amount));
        assertEquals(euro(17.0), text(currentFragment().getView(), R.id.cost));
        // Back without "Update" leaves the line's size and ingredients as they were.
        View editor = currentFragment().getView();
        View lineSize = ((LinearLayout) editor.findViewById(R.id.attribute_list)).findViewWithTag("Μέγεθος");
        ((Spinner) lineSize.findViewById(R.id.value)).setSelection(1);
        editor.findViewById(R.id.ingredient_row).performClick();
        idle();
        View decor = main.getWindow().getDecorView();
        rowWithText(decor, "Μοτσαρέλα").findViewById(R.id.selected_ingredient).performClick();
        views(decor, v -> v.getId() == R.id.save && v.isShown()).get(0).performClick();
        idle();
        main.onBackPressed();
        idle();
        assertTrue(currentFragment() instanceof Cart);
        String details = text(list(R.id.listview).getChildAt(0), R.id.description);
        assertTrue(details, details.contains("Μεσαία") && details.contains("Μοτσαρέλα"));
        tap(list(R.id.listview), 0);

        // A "-" option replaces the "-" option chosen before it.
        android.database.sqlite.SQLiteDatabase db = new gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStorage(main).getWritableDatabase();
        db.execSQL("UPDATE product_attributes SET attribute_values = ? WHERE id = 2", new Object[]{
                "[{\"key\":\"thin\",\"mode\":\"-\",\"value\":\"0.30\"},{\"key\":\"thick\",\"mode\":\"-\",\"value\":\"0.50\"}]"});
        // A fixed option below the base price gives its difference back when another is chosen.
        db.execSQL("UPDATE product_attributes SET attribute_values = ? WHERE id = 3", new Object[]{
                "[{\"key\":\"medium\",\"mode\":\"fixed\",\"value\":\"8.90\"},{\"key\":\"large\",\"mode\":\"fixed\",\"value\":\"13.40\"}]"});
        db.close();
        main.replaceFragment(AddToCart.newInstance(-1, null, 1));
        idle();
        View screen = currentFragment().getView();
        // With the "-" rows, product 1 shows 8.50 - 0.30 = 8.20 for thin. Choosing thick gives
        // 8.50 - 0.50 = 8.00, not 7.70, so the earlier deduction is undone.
        assertEquals(euro(8.2), text(screen, R.id.price));
        View dough = ((LinearLayout) screen.findViewById(R.id.attribute_list)).findViewWithTag("Ζύμη");
        ((Spinner) dough.findViewById(R.id.value)).setSelection(1);
        idle();
        assertEquals(euro(8.0), text(screen, R.id.price));

        main.replaceFragment(AddToCart.newInstance(-1, null, 2));
        idle();
        screen = currentFragment().getView();
        // Product 2 costs 10.90 alone in the cart (as the order test below shows), yet shows the
        // fixed medium price 8.90. Choosing large gives 13.40, not 13.40 - 2.00.
        assertEquals(euro(8.9), text(screen, R.id.price));
        View size = ((LinearLayout) screen.findViewById(R.id.attribute_list)).findViewWithTag("Μέγεθος");
        ((Spinner) size.findViewById(R.id.value)).setSelection(1);
        idle();
        assertEquals(euro(13.4), text(screen, R.id.price));
    }

    @Test
    public void theShopsCatalogAndBasketStyleStayOnALaterStart() {
        startApp();
        // Destroys the activity and resets the statics a new process would start with. The stored
        // preferences must then bring back the list catalog and the type 1 basket drawable.
        controller.pause().stop().destroy();
        // A new process: the data and the preferences stay, the statics start over.
        MainActivity.menuController = "HorizontalListCategories";
        MainActivity.basketType = 0;
        MainActivity.catalog_frag = null;
        MainActivity main = startApp();
        assertTrue(String.valueOf(currentFragment()), currentFragment() instanceof ListCategories);
        assertEquals(R.drawable.toolbar_basket_type1,
                shadowOf(main.findViewById(R.id.fab).getBackground()).getCreatedFromResId());
    }

    @Test
    public void anOrderNamesOnlyTheOffersOfItsCart() {
        MainActivity main = startApp();
        // Three of product 2 come to 32.70, over 30, so the 10% offer shows. Removing two leaves
        // 10.90, and the order sent then must not mention the 10%.
        logIn();
        for (int i = 0; i < 3; i++)
            addToCart(main, 2);
        main.findViewById(R.id.fab).performClick();
        idle();
        View decor = main.getWindow().getDecorView();
        assertEquals("Έκπτωση 10% άνω των 30€", text(decor, R.id.offer_title));
        View line = list(R.id.listview).getChildAt(0);
        line.findViewById(R.id.remove).performClick();
        line.findViewById(R.id.remove).performClick();
        idle();
        assertEquals(euro(10.9), text(decor, R.id.cost));
        String order = orderTakeaway(main);
        assertFalse(order, order.contains("10%"));
    }

    @Test
    public void theTableCatalogOpensACategorysProducts() {
        MainActivity main = startApp();
        // Tapping the Σαλάτες row opens its product list under that header, with the Caesar salad
        // at row 1.
        main.replaceFragment(TableCategories.newInstance());
        idle();
        rowWithText(currentFragment().getView(), "Σαλάτες").performClick();
        idle();
        assertTrue(currentFragment() instanceof ListProducts);
        assertEquals("Σαλάτες", text(currentFragment().getView(), R.id.listheader));
        waitFor(() -> list(R.id.listview).getItemAtPosition(1) instanceof ListProductItem);
        assertEquals("Σαλάτα του Καίσαρα", text(list(R.id.listview).getChildAt(1), R.id.title));
    }

    @Test
    public void theCartsPointsSliderKeepsToTheCartAsItIsNow() {
        // The login answer carries 20 points. With points enabled at checkout and two pizzas
        // (17.00), the slider range is 20 + 17 = 37.
        MainActivity main = startApp();
        CMApiClient2.loginCustomer("maria@example.gr", "1234", "");
        waitFor(() -> Constants.loyaltyInfo != null && Constants.loyaltyInfo.points == 20);
        // With this order's points in use, a larger cart gives a larger range (20 + 17.00 x 1).
        addToCart(main, 1);
        main.findViewById(R.id.fab).performClick();
        idle();
        ((CheckBox) main.findViewById(R.id.use_checkout)).performClick();
        addToCart(main, 1);
        main.findViewById(R.id.fab).performClick();
        idle();
        DiscreteSeekBar slider = (DiscreteSeekBar) main.findViewById(R.id.use_points);
        assertEquals(37, slider.getMax());

        // At 2.00 a point, the range stops at the cost after the 10% offer: 30.60 / 2 = 15 points.
        android.database.sqlite.SQLiteDatabase db = new gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStorage(main).getWritableDatabase();
        db.execSQL("UPDATE settings SET value = ? WHERE name = ?", new Object[]{"2", "points_to_amount"});
        db.close();
        addToCart(main, 1);
        addToCart(main, 1);
        main.findViewById(R.id.fab).performClick();
        idle();
        View decor = main.getWindow().getDecorView();
        slider = (DiscreteSeekBar) main.findViewById(R.id.use_points);
        assertEquals(15, slider.getMax());
        slider.setProgress(15);
        assertEquals(euro(0.6), text(decor, R.id.new_cost));

        // Three pizzas out: the 30 points chosen are cut to the 4 that 8.50 takes, and so is the cost.
        View line = list(R.id.listview).getChildAt(0);
        for (int i = 0; i < 3; i++)
            line.findViewById(R.id.remove).performClick();
        main.onBackPressed();
        idle();
        main.findViewById(R.id.fab).performClick();
        idle();
        decor = main.getWindow().getDecorView();
        assertEquals(euro(0.5), text(decor, R.id.cost));
        assertEquals(4, Constants.loyaltyInfo.points_used, 0);
        assertEquals(0.5, Constants.loyaltyInfo.current_cost, 1e-9);
    }
}
