/*
 * Drives the running app through drawer taps, fragment replacements and widget clicks, then checks
 * screens, started intents, dialogs and database rows. The helpers share AppTest's controller: tap
 * presses a drawer item and idles, text reads a TextView in the current fragment, sql writes
 * directly to the app's SQLite file, and restart destroys and relaunches the activity so that
 * changed settings take effect. Several tests read static state the app sets, such as
 * Constants.STOREID, MainActivity.opened_type and detailedOrders. openingHoursRules bypasses the
 * screens and calls checkStoreOpen with hand-built hour maps.
 */
package gr.selratro.crescento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import gr.selratro.crescento.CMLists.ListCategories;
import gr.selratro.crescento.CMLists.ListFavorites;
import gr.selratro.crescento.CMLists.ListLoyaltyGifts;
import gr.selratro.crescento.CMLists.ListLoyaltyTransactions;
import gr.selratro.crescento.CMLists.ListStores;
import gr.selratro.crescento.CMLists.ListWorkingHours;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLLoyaltygifts;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStorage;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLoyaltytransaction;
import gr.selratro.crescento.CMSQLite.CMWorkingHour;

/**
 * The navigation menu's and home page's other jobs: static pages and the sticky message, stores and
 * their map, working hours, store choice, messages, loyalty history and gifts, reload, About and
 * rating, social links, the update prompt.
 */
public class StoresTest extends AppTest {

    /** Taps a navigation menu item as the drawer does, and lets the app settle. */
    private void tap(MainActivity main, int itemId) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Checking visibility first keeps a test from firing an action that the user could not
        // reach in the drawer.
        assertTrue("menu item shown", nav.getMenu().findItem(itemId).isVisible());
        // performIdentifierAction runs the menu's selection listener the way a real tap would;
        // flag 0 asks for no special behaviour.
        nav.getMenu().performIdentifierAction(itemId, 0);
        // Idling lets posted work and fragment transactions finish before the caller inspects the
        // screen.
        idle();
    }

    private String text(int id) {
        // This needs the current fragment's view to exist, so callers idle before reading.
        return ((TextView) currentFragment().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void staticPageShowsItsTitleAndHtml() {
        MainActivity main = startApp();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertEquals("Όροι χρήσης", nav.getMenu().findItem(R.id.menu_static_page2).getTitle().toString());
        tap(main, R.id.menu_static_page2);
        assertTrue(currentFragment() instanceof WebViewFrag);
        assertEquals("Όροι χρήσης", text(R.id.header));
        WebView web = (WebView) currentFragment().getView().findViewById(R.id.webview);
        // getLastLoadData returns the HTML the WebView last received, so this checks the page as
        // handed over, not as rendered.
        assertEquals("<h3>Όροι χρήσης</h3><p>Οι τιμές περιλαμβάνουν ΦΠΑ.</p>", shadowOf(web).getLastLoadData().data);
        // The same page again adds no Back step; another page does.
        int entries = main.getSupportFragmentManager().getBackStackEntryCount();
        tap(main, R.id.menu_static_page2);
        assertEquals(entries, main.getSupportFragmentManager().getBackStackEntryCount());
        tap(main, R.id.menu_sticky_message);
        assertEquals(entries + 1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(main.getString(R.string.stickymessage), text(R.id.header));
        // Back twice leaves the home page alone on the screen, with no copy of the page left under it.
        main.onBackPressed();
        main.onBackPressed();
        idle();
        // A single child shows that the container holds only the home page's view.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.fragment_container)).getChildCount());
    }

    @Test
    public void storesListCallsAndShowsTheStoreOnItsMap() {
        MainActivity main = startApp();
        tap(main, R.id.menu_store);
        assertTrue(currentFragment() instanceof ListStores);
        ListView list = (ListView) currentFragment().getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ερμού 20", ((TextView) row.findViewById(R.id.address)).getText().toString());
        // Clearing recorded intents makes the next getNextStartedActivity return the one started
        // by this click.
        shadowOf(main).clearNextStartedActivities();
        row.findViewById(R.id.phone2_button).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:6900000101", call.getDataString());
        row.findViewById(R.id.email_button).performClick();
        assertEquals("mailto:syntagma@example.gr", shadowOf(main).getNextStartedActivity().getDataString());
        // The row reused for the second store calls and mails that store.
        View reused = list.getAdapter().getView(1, row, list);
        reused.findViewById(R.id.phone1_button).performClick();
        assertEquals("tel:2100000002", shadowOf(main).getNextStartedActivity().getDataString());
        reused.findViewById(R.id.email_button).performClick();
        assertEquals("mailto:kifisia@example.gr", shadowOf(main).getNextStartedActivity().getDataString());
        // The second store has no second phone and no third: those rows are hidden.
        View second = list.getAdapter().getView(1, null, list);
        // The check is on the label's parent, so the whole phone row must be hidden, not just its
        // label.
        assertEquals(View.GONE, ((View) second.findViewById(R.id.phone2_label).getParent()).getVisibility());

        second.findViewById(R.id.findus).performClick();
        idle();
        assertTrue(currentFragment() instanceof Store);
        // The store page hosts the map as a child fragment, first in its child manager.
        SupportMapFragment mapFragment = (SupportMapFragment) currentFragment().getChildFragmentManager().getFragments().get(0);
        // A one-element array lets the lambda hand back the map, since a captured local must be
        // effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        // Idling delivers the async callback, so map[0] is set before use.
        idle();
        assertEquals(1, map[0].getMarkers().size());
        MarkerOptions marker = map[0].getMarkers().get(0);
        assertEquals("Κασσαβέτη 5", marker.getTitle());
        assertEquals(38.0736, marker.getPosition().latitude, 1e-9);
        assertEquals(23.811, marker.getPosition().longitude, 1e-9);
        assertEquals(38.0736, map[0].getCamera().target.latitude, 1e-9);
        // The map carries one polygon of four points, and the longitude of its second point is
        // checked.
        assertEquals(1, map[0].getPolygons().size());
        assertEquals(4, map[0].getPolygons().get(0).getPoints().size());
        assertEquals(23.83, map[0].getPolygons().get(0).getPoints().get(1).longitude, 1e-9);
        // Shown again by Back from another page, the store page holds one map, and the activity none.
        tap(main, R.id.menu_static_page2);
        main.onBackPressed();
        idle();
        assertTrue(currentFragment() instanceof Store);
        assertEquals(1, currentFragment().getChildFragmentManager().getFragments().size());
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof SupportMapFragment);
    }

    @Test
    public void workingHoursAndTheClosedLabel() {
        MainActivity main = startApp();
        // The seed's hours are 00:00 - 00:00 every day: open all day.
        assertEquals(View.GONE, main.findViewById(R.id.open).getVisibility());
        // Delivery hours that start in an hour; no takeaway hours at all.
        Calendar later = Calendar.getInstance();
        // Two one-hour steps give a slot from one to two hours ahead, so the store is closed now;
        // at 14:20 the slot is 15:20 - 16:20.
        later.add(Calendar.HOUR_OF_DAY, 1);
        String from = new SimpleDateFormat("HH:mm").format(later.getTime());
        later.add(Calendar.HOUR_OF_DAY, 1);
        String to = new SimpleDateFormat("HH:mm").format(later.getTime());
        // Every day's delivery rows get the same slot.
        sql("UPDATE working SET from_time = ?, to_time = ? WHERE type = 0", from, to);
        sql("DELETE FROM working WHERE type = 1");
        tap(main, R.id.menu_working_hours);
        assertTrue(currentFragment() instanceof ListWorkingHours);
        // After the hours page opens, the label shows the closed text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.open).getVisibility());
        assertEquals(main.getString(R.string.store_closed), text(R.id.open));
        ListView list = (ListView) currentFragment().getView().findViewById(R.id.listview);
        // One row per weekday, Monday first.
        assertEquals(7, list.getAdapter().getCount());
        View monday = list.getAdapter().getView(0, null, list);
        assertEquals(main.getString(R.string.monday), ((TextView) monday.findViewById(R.id.day)).getText().toString());
        assertEquals(from + " - " + to, ((TextView) monday.findViewById(R.id.hours)).getText().toString());
        // The takeaway radio rebuilds the list for type 1 rows, so the ListView is looked up
        // again.
        currentFragment().getView().findViewById(R.id.radio_takeaway).performClick();
        list = (ListView) currentFragment().getView().findViewById(R.id.listview);
        View takeaway = list.getAdapter().getView(0, null, list);
        // A day without rows reads as closed.
        assertEquals(main.getString(R.string.closed), ((TextView) takeaway.findViewById(R.id.hours)).getText().toString());
        // The label opens the hours too.
        main.findViewById(R.id.open).performClick();
        idle();
        assertTrue(currentFragment() instanceof ListWorkingHours);
    }

    /** Opens the list and goes Back while its query waits on the busy database; what its worker threw. */
    private Throwable leftBeforeItLoads(MainActivity main, Fragment list) {
        // The handler runs on the worker thread, so it can only pass its result out through this
        // array.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A default handler catches exceptions from the list's background worker; the previous
        // handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            main.replaceFragment(list);
            // beginTransaction takes an exclusive lock, so the list's query on its own connection
            // waits until endTransaction.
            SQLiteDatabase db = new CMSQLStorage(main).getWritableDatabase();
            db.beginTransaction();
            // Running pending transactions creates the list's view and starts its load while the
            // lock is still held.
            main.getSupportFragmentManager().executePendingTransactions();
            // The view is kept so that its adapter can still be checked after the fragment is
            // gone.
            ListView view = (ListView) list.getView().findViewById(R.id.listview);
            main.onBackPressed();
            // The lock is released only after Back has detached the fragment, so the query
            // finishes for a fragment with no activity.
            waitFor(() -> list.getActivity() == null);
            db.endTransaction();
            db.close();
            // Polling stops at whichever comes first: a thrown exception or an adapter being set.
            waitFor(() -> crash[0] != null || view.getAdapter() != null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // null means the late result was handled without throwing.
        return crash[0];
    }

    @Test
    public void listsLeftBeforeTheyLoad() {
        MainActivity main = startApp();
        assertNull(leftBeforeItLoads(main, ListCategories.newInstance()));
        assertNull(leftBeforeItLoads(main, ListFavorites.newInstance()));
    }

    @Test
    public void eachSearchClosesTheResultsBeforeIt() {
        MainActivity main = startApp();
        main.replaceFragment(retail_home.newInstance());
        idle();
        SearchView search = (SearchView) currentFragment().getView().findViewById(R.id.search_view);
        ListView results = (ListView) currentFragment().getView().findViewById(R.id.search_items);
        // Typing without submitting fills the results list with a cursor, which is kept here to
        // check that it gets closed.
        search.setQuery("Πί", false);
        Cursor first = ((CursorAdapter) results.getAdapter()).getCursor();
        search.setQuery("Πίτσα", true);
        // The next query's results must close the previous cursor; "Πίτσα" then matches two items.
        assertTrue(first.isClosed());
        assertEquals(2, results.getAdapter().getCount());
    }

    /** The app opened again once the shop lets its customers pick the store: the store dialog it shows. */
    private AlertDialog storeDialog() {
        // The first launch creates the database, so the settings row exists to update; the restart
        // lets the new value take effect.
        startApp();
        sql("UPDATE settings SET value = ? WHERE name = ?", "3", "routine_method");
        restart();
        // getLatestDialog returns the most recently created dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void storeChosenInTheDialogThenInTheSpinner() {
        AlertDialog dialog = storeDialog();
        MainActivity main = controller.get();
        // Back leaves the dialog open, so a store has to be picked.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        ListView stores = dialog.getListView();
        assertEquals(2, stores.getAdapter().getCount());
        // Position 1 is the second store, with id 2.
        shadowOf(stores).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, Constants.STOREID);
        // The choice lands both in the static STOREID and in the preferences under storeselected.
        assertEquals(2, main.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE).getInt("storeselected", -1));
        assertEquals("Κατάστημα Κηφισιάς", ShadowToast.getTextOfLatestToast());

        tap(main, R.id.menu_working_hours);
        Spinner spinner = (Spinner) currentFragment().getView().findViewById(R.id.value);
        assertEquals(View.VISIBLE, ((View) spinner.getParent()).getVisibility());
        // The spinner starts at position 1, matching the store chosen in the dialog.
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        idle();
        // Selecting position 0 switches back to store 1, both in Constants and in the preferences.
        assertEquals(1, Constants.STOREID);
        assertEquals(1, main.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE).getInt("storeselected", -1));
    }

    @Test
    public void okOnTheStoreDialogTakesTheStoreShownTicked() {
        // OK is pressed without ticking anything.
        storeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        tap(controller.get(), R.id.menu_working_hours);
        Spinner spinner = (Spinner) currentFragment().getView().findViewById(R.id.value);
        spinner.setSelection(1);
        idle();
        // Position 1 must resolve to store 2 after the dialog's OK.
        assertEquals(2, Constants.STOREID);
    }

    @Test
    public void messageListed() {
        MainActivity main = startApp();
        tap(main, R.id.menu_messages);
        ListView list = (ListView) currentFragment().getView().findViewById(R.id.listview);
        // With no messages the list shows one placeholder row carrying the empty text.
        assertEquals(main.getString(R.string.empty_message),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
        // A message as the push notification leaves it.
        sql("INSERT INTO messages (id, title, body, date) VALUES (?, ?, ?, ?)", 7, "Προσφορά", "Δύο πίτσες με 15 €", "2026-12-01 12:00");
        // Leaving and reopening rebuilds the list from the table, so the inserted row appears.
        main.onBackPressed();
        idle();
        tap(main, R.id.menu_messages);
        list = (ListView) currentFragment().getView().findViewById(R.id.listview);
        // The placeholder row is gone once a real message exists.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Προσφορά", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Δύο πίτσες με 15 €", ((TextView) row.findViewById(R.id.body)).getText().toString());
        assertEquals("2026-12-01 12:00", ((TextView) row.findViewById(R.id.date)).getText().toString());
    }

    /** Logs the seed's first customer in (20 points from her one order) and waits for her loyalty data. */
    private MainActivity loggedIn() {
        MainActivity main = startApp();
        tap(main, R.id.menu_profil);
        ((EditText) currentFragment().getView().findViewById(R.id.email)).setText("maria@example.gr");
        ((EditText) currentFragment().getView().findViewById(R.id.pin)).setText("1234");
        currentFragment().getView().findViewById(R.id.login_button).performClick();
        // Login finishes in the background; waiting on the loyalty info and both tables keeps the
        // tests from racing the download.
        waitFor(() -> Constants.loyaltyInfo != null
                && new CMSQLoyaltytransaction(main).getTransactions().size() > 0
                && new CMSQLLoyaltygifts(main).getLoyaltygifts().size() > 0);
        return main;
    }

    @Test
    public void loyaltyHistory() {
        MainActivity main = loggedIn();
        tap(main, R.id.menu_transactions);
        assertTrue(currentFragment() instanceof ListLoyaltyTransactions);
        // Swapping a comma for a dot keeps the check working in locales with a decimal comma.
        assertEquals("Οι πόντοι σας: 20.00", text(R.id.my_points).replace(',', '.'));
        // Only the first word of the level text is compared.
        assertEquals("Bronze", text(R.id.my_level).split(" ")[0]);
        RecyclerView history = (RecyclerView) currentFragment().getView().findViewById(R.id.transactions);
        assertEquals(1, history.getAdapter().getItemCount());
        // findViewByPosition returns only rows that are already laid out.
        View row = history.getLayoutManager().findViewByPosition(0);
        assertTrue(((TextView) row.findViewById(R.id.points_date)).getText().toString().endsWith(" - Παραγγελία #1"));
        assertEquals("20.00", ((TextView) row.findViewById(R.id.points)).getText().toString().replace(',', '.'));
    }

    @Test
    public void giftFromTheCartsGiftListGoesIntoTheCart() {
        MainActivity main = loggedIn();
        // A cola in the cart, as the product list adds it.
        main.replaceFragment(AddToCart.newInstance(-1, null, 5));
        idle();
        // Adding puts the product into MainActivity.detailedOrders.
        currentFragment().getView().findViewById(R.id.addToCart).performClick();
        idle();
        main.findViewById(R.id.fab).performClick();
        idle();
        assertTrue(currentFragment() instanceof Cart);
        // The gift button is found by its visible text, searching the cart's view tree.
        clickButtonWithText(currentFragment().getView(), main.getString(R.string.add_loyalty_gift));
        idle();
        assertTrue(currentFragment() instanceof ListLoyaltyGifts);
        RecyclerView gifts = (RecyclerView) currentFragment().getView().findViewById(R.id.gifts);
        assertEquals(2, gifts.getAdapter().getItemCount());
        View brownie = gifts.getLayoutManager().findViewByPosition(0);
        assertEquals("Μπράουνι", ((TextView) brownie.findViewById(R.id.gift_title)).getText().toString());
        // The gift's cart button opens the product page for that gift.
        brownie.findViewById(R.id.cart).performClick();
        idle();
        assertTrue(currentFragment() instanceof AddToCart);
        currentFragment().getView().findViewById(R.id.addToCart).performClick();
        idle();
        // The cart now holds the cola and the gift.
        assertEquals(2, MainActivity.detailedOrders.size());
        DetailedOrder gift = null;
        for (DetailedOrder line : MainActivity.detailedOrders)
            if (line.product_id == 8) gift = line;
        // If no line has product 8, gift is still null and this line throws NullPointerException
        // instead of failing the assertion.
        assertEquals(8, gift.product_id);
        assertTrue(gift.loyaltiitem);
        assertEquals(15.0, gift.loyaltypoints, 1e-9);
        // The gift's points are spoken for: the list's balance and the brownie's button show it.
        assertTrue(currentFragment() instanceof ListLoyaltyGifts);
        // Reserving the gift leaves 20 - 15 = 5 points.
        assertEquals("Υπόλοιπο πόντων: 5.00", text(R.id.my_points).replace(',', '.'));
        gifts = (RecyclerView) currentFragment().getView().findViewById(R.id.gifts);
        // The brownie's 15 points exceed the 5 left, so its button is disabled.
        assertFalse(gifts.getLayoutManager().findViewByPosition(0).findViewById(R.id.cart).isEnabled());
    }

    @Test
    public void reloadFetchesTheDataAgain() {
        MainActivity main = startApp();
        // The table is emptied so that only a fresh download can refill it.
        sql("DELETE FROM stores");
        tap(main, R.id.menu_reload);
        SharedPreferences pref = main.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        // Polls the preferences until the updated flag reads true.
        waitFor(() -> pref.getBoolean("updated", false));
        idle();
        tap(main, R.id.menu_store);
        ListView list = (ListView) currentFragment().getView().findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
    }

    private static boolean clickButtonWithText(View view, String text) {
        // Only a shown button with exactly this text is clicked, and the result is whatever
        // performClick returns.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text) && view.isShown())
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickButtonWithText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    private static void sql(String statement, Object... args) {
        // Each call opens a new helper on the application context and closes it, so writes reach
        // the app's database file directly; args bind to the ? placeholders.
        SQLiteDatabase db = new CMSQLStorage(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL(statement, args);
        db.close();
    }

    /** The app opened again, as the customer does after closing it. */
    private MainActivity restart() {
        // Pause, stop and destroy run in lifecycle order before startApp launches a new activity,
        // so startup code runs again.
        controller.pause().stop().destroy();
        return startApp();
    }

    @Test
    public void stickyMessageAsHomePageAndAtCheckout() {
        startApp();
        // Two settings change at once: the home page becomes the sticky message, and the message
        // is also shown at checkout.
        sql("UPDATE settings SET value = ? WHERE name = ?", "sticky", "app_home_page");
        sql("UPDATE settings SET value = ? WHERE name = ?", "1", "app_sticky_message_oncheckout");
        MainActivity main = restart();
        assertTrue(currentFragment() instanceof WebViewFrag);
        assertEquals(main.getString(R.string.stickymessage), text(R.id.header));
        main.replaceFragment(AddToCart.newInstance(-1, null, 5));
        idle();
        currentFragment().getView().findViewById(R.id.addToCart).performClick();
        main.findViewById(R.id.fab).performClick();
        idle();
        // Completing a takeaway order shows the sticky page at this point.
        currentFragment().getView().findViewById(R.id.complete_order_takeway).performClick();
        idle();
        assertTrue(currentFragment() instanceof WebViewFrag);
        WebView web = (WebView) currentFragment().getView().findViewById(R.id.webview);
        // Only the start of the page, its heading, is compared.
        assertTrue(shadowOf(web).getLastLoadData().data.startsWith("<h3>Καλώς ήρθατε!</h3>"));
    }

    @Test
    public void aboutShowsTheVersionAndRatesTheApp() {
        MainActivity main = startApp();
        tap(main, R.id.menu_about);
        assertTrue(currentFragment() instanceof About);
        assertEquals("Έκδοση 1.0", text(R.id.version));
        shadowOf(main).clearNextStartedActivities();
        // The rate button starts a view intent with a market URI built from the package name.
        currentFragment().getView().findViewById(R.id.rate_app).performClick();
        assertEquals("market://details?id=gr.selratro.crescento", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void remindMeInTenDaysWaitsBeforeAskingAgain() {
        MainActivity main = startApp();
        sql("UPDATE settings SET value = ? WHERE name = ?", "1", "rate_system");
        SharedPreferences pref = main.getSharedPreferences("DELIVERYAPI", 0);
        // An old show date lets the days check allow the dialog to be shown.
        pref.edit().putString("rate_show_date", "01/01/2020").commit();
        RateFeature rate = new RateFeature(main).configure();
        rate.showRateDialog(pref);
        idle();
        // Closing the rating dialog leads to the reminder dialog.
        main.findViewById(R.id.close_rate).performClick();
        idle();
        AlertDialog remind = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.lets_remember_it),
                ((TextView) remind.findViewById(android.R.id.message)).getText().toString());
        remind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the reminder is accepted, checkDaysforRate reports false, so the dialog is not due
        // again yet.
        assertTrue(!rate.checkDaysforRate(pref));
    }

    @Test
    public void socialLinkOpensItsPage() {
        MainActivity main = startApp();
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertEquals("Facebook", nav.getMenu().findItem(R.id.menu_social_media1).getTitle().toString());
        // The third social link is hidden with the seeded settings.
        assertTrue(!nav.getMenu().findItem(R.id.menu_social_media3).isVisible());
        shadowOf(main).clearNextStartedActivities();
        tap(main, R.id.menu_social_media1);
        Intent page = shadowOf(main).getNextStartedActivity();
        // The link opens its page through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/example", page.getDataString());
    }

    @Test
    public void newerVersionPromptsForTheUpdate() {
        startApp();
        // The shop's version is above the installed one, which makes startup show the update
        // prompt.
        sql("UPDATE settings SET value = ? WHERE name = ?", "1.1", "current_android_version");
        MainActivity main = restart();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.update_version_required_no),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(main).clearNextStartedActivities();
        // The positive button opens the app's store listing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=gr.selratro.crescento", shadowOf(main).getNextStartedActivity().getDataString());
        // 1.10 installed is newer than the shop's 1.9: no prompt.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionName = "1.10";
        // Versions compare part by part as numbers: 10 > 9, although "1.10" sorts before "1.9" as
        // text.
        sql("UPDATE settings SET value = ? WHERE name = ?", "1.9", "current_android_version");
        restart();
        // The same dialog instance as before means the restart created no new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    private static HashMap<Integer, ArrayList<CMWorkingHour>> hours(int key, int type, String from, String to) {
        HashMap<Integer, ArrayList<CMWorkingHour>> lists = new HashMap<>();
        // Day is (key - 1) % 7 + 1, so keys 1, 10 and 17 give days 1, 3 and 3, and key 7 gives day
        // 7.
        lists.put(key, new ArrayList<>(Arrays.asList(new CMWorkingHour(1, 1, type, (key - 1) % 7 + 1, from, to, 1, 1))));
        return lists;
    }

    private static int openedType(HashMap<Integer, ArrayList<CMWorkingHour>> lists, String time, int day, int type, boolean lastrowOnly) {
        // checkStoreOpen reports through the static opened_type, so resetting it to -1 makes "no
        // open slot found" read as -1.
        MainActivity.opened_type = -1;
        MainActivity.checkStoreOpen(lists, time, day, type, lastrowOnly);
        return MainActivity.opened_type;
    }

    @Test
    public void openingHoursRules() {
        // Both ends of a slot count; outside it the store is closed.
        assertEquals(0, openedType(hours(1, 0, "09:00", "17:00"), "17:00", 1, 0, false));
        // 17:01 is one minute past the end of the slot.
        assertEquals(-1, openedType(hours(1, 0, "09:00", "17:00"), "17:01", 1, 0, false));
        // Takeaway on Wednesday is key 1*7+3; without it the shared hours (key 3+14) apply.
        assertEquals(1, openedType(hours(10, 1, "09:00", "17:00"), "12:00", 3, 1, false));
        // With only the shared row, a takeaway query reports that row's type, 2.
        assertEquals(2, openedType(hours(17, 2, "09:00", "17:00"), "12:00", 3, 1, false));
        // A slot past midnight is open before midnight, and after it through the day before's last slot.
        assertEquals(0, openedType(hours(1, 0, "22:00", "02:00"), "23:15", 1, 0, false));
        // lastrowOnly checks only the last slot of the given day as a carry-over past midnight:
        // 01:30 falls before its 02:00 end, and 03:00 falls after it.
        assertEquals(0, openedType(hours(7, 0, "22:00", "02:00"), "01:30", 7, 0, true));
        assertEquals(-1, openedType(hours(7, 0, "22:00", "02:00"), "03:00", 7, 0, true));
        // Delivery and takeaway both open makes type 2.
        MainActivity.opened_type = 0;
        // Delivery is already open (0), so adding takeaway (1) returns true and sets 2.
        assertTrue(MainActivity.updateOpenedType(1));
        assertEquals(2, MainActivity.opened_type);
    }

    @Test
    public void calendarDayOverridesTheHours() {
        MainActivity main = startApp();
        // The dd/MM format matches the caldate column, and starting is that date at midnight.
        String today = new SimpleDateFormat("dd/MM").format(new Date());
        // Status 1 closes the store today, even though the seeded hours are open all day.
        sql("INSERT INTO calendar (id, caldate, starting, status) VALUES (?, ?, ?, ?)", 1, today, today + " 00:00", 1);
        tap(main, R.id.menu_working_hours);
        assertEquals(View.VISIBLE, main.findViewById(R.id.open).getVisibility());
        assertEquals(main.getString(R.string.store_closed), text(R.id.open));
        // Any other status opens the store that day whatever its hours.
        sql("UPDATE calendar SET status = ?", 0);
        // With every hour row deleted, anything that opens the store can only come from the
        // calendar.
        sql("DELETE FROM working");
        // Opening another page refreshes the label.
        tap(main, R.id.menu_store);
        assertEquals(View.GONE, main.findViewById(R.id.open).getVisibility());
        // 2 means delivery and takeaway are both open.
        assertEquals(2, MainActivity.opened_type);
    }
}
