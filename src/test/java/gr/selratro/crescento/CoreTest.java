/*
 * Checks the cart's rules, the Parcel round trip of cart lines and the startup download, on the
 * app as AppTest starts it. The line and offerLine helpers build cart lines,
 * MainActivity.addDetailedOrder adds them, and the assertions then read the static detailedOrders
 * list and badge that every test shares. The Parcel test needs no activity: it writes a Bundle,
 * rewinds the Parcel and reads the Bundle back. The download tests steer the Loader and
 * MainActivity through the "updated" flag in the DELIVERYAPI preferences, count downloads through
 * servicesRun, and check the local tables after each run.
 */
package gr.selratro.crescento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLLoyaltygifts;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLSetting;

/**
 * The rules the cart and the start rest on: a cart line's identity and merging, a line through the
 * Parcel it travels in between screens, and the download that runs only when the data is missing.
 */
public class CoreTest extends AppTest {

    /**
     * Builds a cart line in which every part that can tell two lines apart is a parameter:
     * product, notes, the "Μέγεθος" option and the cheese quantity. Price is fixed at 8.5, so two
     * calls that differ only in amount describe the same choice.
     */
    private static DetailedOrder line(int product, int amount, String notes, String option, int cheese) {
        DetailedOrder order = new DetailedOrder();
        order.product_id = product;
        order.amount = amount;
        order.price = 8.5;
        order.notes = notes;
        // The option fills two entries of the attribute list, so a different option changes the
        // list in both places.
        order.Attribute_values.put("Μέγεθος",
                new ArrayList<>(Arrays.asList("Μέγεθος", option, option, "+", "1.0", "3")));
        order.ingredientsData = new IngredientsData();
        order.ingredientsData.ingredients = new ArrayList<>();
        // The one ingredient keeps default_qnt at 1 while quantity follows the parameter; a cheese
        // of 2 against 1 is the only difference in the ingredient case of the merge test.
        IngredientData ingredient = new IngredientData();
        ingredient.id = 4;
        ingredient.title = "Τυρί";
        ingredient.default_qnt = 1;
        ingredient.quantity = cheese;
        ingredient.add_cost = 0.5;
        order.ingredientsData.ingredients.add(ingredient);
        return order;
    }

    /**
     * An offer line has no product and a set whose line list is empty, so its set id is the only
     * thing that tells one offer line from another.
     */
    private static DetailedOrder offerLine(int offerId) {
        DetailedOrder order = new DetailedOrder();
        order.amount = 1;
        order.set = new DetailedOrderSet(new ArrayList<DetailedOrder>());
        order.set.id = offerId;
        return order;
    }

    @Test
    public void cartMergesOnlyLinesOfTheSameChoice() {
        MainActivity main = startApp();
        // The stored line has amount 1 and the next one asks for 2, so a merge must leave a single
        // line of amount 3.
        main.addDetailedOrder(line(1, 1, "", "large", 1), false);
        DetailedOrder same = line(1, 2, "", "large", 1);
        // The comparison must hold even though the amounts differ (1 against 2): amount is not
        // part of a line's identity.
        assertTrue(MainActivity.detailedOrders.get(0).compareToDetailedOrder(same));
        main.addDetailedOrder(same, false);
        assertEquals("the same choice adds to the line", 1, MainActivity.detailedOrders.size());
        assertEquals(3, MainActivity.detailedOrders.get(0).amount);

        // The second argument true marks the line as restored, so it is neither merged nor added
        // again, and the amount stays at 3 rather than 4.
        main.addDetailedOrder(line(1, 1, "", "large", 1), true);
        assertEquals("a restored line is not counted twice", 3, MainActivity.detailedOrders.get(0).amount);

        main.addDetailedOrder(line(1, 1, "χωρίς ρίγανη", "large", 1), false);
        main.addDetailedOrder(line(1, 1, "", "small", 1), false);
        main.addDetailedOrder(line(1, 1, "", "large", 2), false);
        main.addDetailedOrder(line(2, 1, "", "large", 1), false);
        // The two gifts share the same choice and still stay apart. The count of 9 is the first
        // line, three variants (notes, option, cheese), product 2, two gifts and two offers.
        for (int i = 0; i < 2; i++) {
            DetailedOrder gift = line(1, 1, "", "large", 1);
            gift.loyaltiitem = true;
            main.addDetailedOrder(gift, false);
        }
        main.addDetailedOrder(offerLine(1), false);
        main.addDetailedOrder(offerLine(2), false);
        assertEquals("notes, option, ingredient, product, loyalty gift and offer each make a line",
                9, MainActivity.detailedOrders.size());
        // The line added last, offer 2, is at index 0.
        assertEquals("new lines go first", 2, MainActivity.detailedOrders.get(0).set.id);
        // The badge adds up the amounts: 3 on the merged line plus 1 on each of the eight others
        // makes 11.
        assertEquals("the badge counts every piece", "11", MainActivity.badge.getText().toString());

        // Gathers the distinct line ids; nine distinct ids for nine lines means no two lines share
        // an id.
        ArrayList<Integer> ids = new ArrayList<>();
        for (DetailedOrder order : MainActivity.detailedOrders)
            if (!ids.contains(order.id))
                ids.add(order.id);
        assertEquals("each line has its own id", 9, ids.size());
    }

    @Test
    public void lineSurvivesTheParcelBetweenScreens() {
        DetailedOrder order = line(1, 2, "καλοψημένη", "large", 3);
        order.extra_price = 1.5;
        order.loyaltypoints = 40;
        DetailedOrderSet set = new DetailedOrderSet();
        // The null entry checks that an empty slot in a set survives the round trip, not only
        // filled ones.
        set.detailedOrders = new ArrayList<>(Arrays.asList(line(3, 1, "", "small", 0), null));
        set.title = "Μενού";
        set.products = "Σαλάτα";
        set.items = new String[]{"3,4"};
        set.gifts = new String[]{"8"};
        set.prices = new double[]{9.0};
        set.offer = new CMOffer(5, "Μενού", "", "", 5, 1, "", "", "", 0, "1", 0);

        Bundle args = new Bundle();
        args.putParcelable("product", order);
        args.putParcelable("set", set);
        // Writing the Bundle into a Parcel and reading it back with this class's loader runs each
        // Parcelable through its own write and create code.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(args);
        // Rewinds to the start of the Parcel; without this, readBundle would start reading after
        // the written data.
        parcel.setDataPosition(0);
        Bundle back = parcel.readBundle(getClass().getClassLoader());
        parcel.recycle();

        DetailedOrder copy = back.getParcelable("product");
        assertEquals(order.id, copy.id);
        assertEquals(2, copy.amount);
        assertEquals(8.5, copy.price, 0);
        assertEquals(1.5, copy.extra_price, 0);
        assertEquals(40, copy.loyaltypoints, 0);
        assertEquals("καλοψημένη", copy.notes);
        assertEquals(order.Attribute_values, copy.Attribute_values);
        assertEquals(3, copy.ingredientsData.ingredients.get(0).quantity);
        assertEquals(0.5, copy.ingredientsData.ingredients.get(0).add_cost, 0);
        // The copy must still pass the cart's identity check, so a line that comes back from
        // another screen merges with its original.
        assertTrue(order.compareToDetailedOrder(copy));

        DetailedOrderSet setCopy = back.getParcelable("set");
        assertEquals(set.id, setCopy.id);
        // The null slot counts towards the size of 2.
        assertEquals(2, setCopy.detailedOrders.size());
        assertEquals(3, setCopy.detailedOrders.get(0).product_id);
        assertNull("an empty slot stays empty", setCopy.detailedOrders.get(1));
        assertEquals("8", setCopy.gifts[0]);
        assertEquals(9.0, setCopy.prices[0], 0);
        assertEquals(5, setCopy.offer.id);
        assertEquals(5, setCopy.offer.offer_type);
    }

    @Test
    public void downloadRunsOnlyWhenTheDataIsMissing() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences pref = app.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        // With "updated" set to true, the Loader must find the data present.
        pref.edit().putBoolean("updated", true).commit();
        // setup() takes the Loader through create, start and resume, so its decision has been made
        // before the asserts run.
        ActivityController<Loader> loader = Robolectric.buildActivity(Loader.class).setup();
        assertNull("data there: no download", shadowOf(loader.get()).getNextStartedService());
        Intent next = shadowOf(loader.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The Loader hands over to MainActivity and finishes itself, so it stays out of the back
        // stack.
        assertTrue(loader.get().isFinishing());

        // Clearing the flag before the next start makes the download run; afterwards the flag is
        // true again and product 1 is in the local table.
        pref.edit().putBoolean("updated", false).commit();
        MainActivity main = startApp();
        assertEquals("data missing: the download runs", 1, servicesRun);
        assertTrue(pref.getBoolean("updated", false));
        assertNotNull(new CMSQLProduct(main).getProductByID(1, Constants.STOREID));

        // Reload from the menu clears the flag and downloads again with the dialog over MainActivity.
        Fragment home = currentFragment();
        main.reloadData(true);
        // reloadData clears the flag at once, before the download runs.
        assertFalse(pref.getBoolean("updated", true));
        // Waits for the flag to become true again, the sign that the second download has finished.
        waitFor(() -> pref.getBoolean("updated", false));
        assertEquals(2, servicesRun);
        idle();
        assertNull("the download dialog is gone", CMBaseActivity.dialogFrag);
        assertNull(main.getFragmentManager().findFragmentByTag("download"));
        // The same fragment object is still added, so the reload redraws the page without
        // replacing it.
        assertTrue("the page is redrawn in place", home == currentFragment() && home.isAdded());
    }

    @Test
    public void aReloadAnsweredWithErrorsKeepsTheData() {
        MainActivity main = startApp();
        // This first fetch runs on the served API version and fills two loyalty gifts, which later
        // serve as the data that must survive.
        CMApiClient2.getLoyaltyGifts(main);
        waitFor(() -> new CMSQLLoyaltygifts(main).getLoyaltygifts().size() == 2);

        // An API version the server does not serve: each download is answered 404.
        CMApiClient2.version = "v0";
        // From here on every call fails, yet the flag still turns true, and the product, the
        // system_live setting and both gifts remain.
        CMApiClient2.getLoyaltyGifts(main);
        SharedPreferences pref = main.getSharedPreferences("DELIVERYAPI", Context.MODE_PRIVATE);
        main.reloadData(true);
        waitFor(() -> pref.getBoolean("updated", false));
        idle();
        assertNotNull(new CMSQLProduct(main).getProductByID(1, Constants.STOREID));
        assertNotNull(new CMSQLSetting(main).getSettingByName("system_live"));
        assertEquals(2, new CMSQLLoyaltygifts(main).getLoyaltygifts().size());
    }
}
