/*
 * Exercises the SQLite helper classes under CMSQLMethods against the app's own database. Some
 * tests check what the start-up reload and the legacy CMApiClient leave behind, and others insert
 * their own rows. The builders offer and product fill the columns a test ignores, and titles and
 * ids reduce result lists to values one assertEquals can compare. Several readers filter by the
 * static Constants.STOREID, so tests set it before reading store data. All helpers share one
 * database, which is why a test can create a fresh helper for each call.
 */
package gr.selratro.crescento.CMSQLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import gr.selratro.crescento.AppTest;
import gr.selratro.crescento.CMApiClient;
import gr.selratro.crescento.Constants;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.*;

/**
 * The local database: what the two clients' downloads leave in it, and the rules the screens read
 * it by (store and published filters, null versus empty, order of rows, the status-0 draft order).
 */
public class CMSQLiteTest extends AppTest {

    /**
     * The Robolectric application context that every helper opens the database through.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Only id, type, published flag and store list vary; the title is "offer" plus the id, and the
     * two trailing numbers are 0.
     */
    private static CMOffer offer(int id, int type, int published, String stores) {
        return new CMOffer(id, "offer" + id, "short", "long", type, published, "photo", "[]", "[]", 0, stores, 0);
    }

    /**
     * Every product costs 2.5; only id, category list, ordering and the offer-item flag vary,
     * which is all the availability test needs to tell rows apart.
     */
    private static CMProduct product(int id, String categories, int ordering, int offerItem) {
        return new CMProduct(id, categories, "product" + id, 2.5, "short", null, 1, ordering, 1, "photo", offerItem);
    }

    /**
     * Reduces categories to their titles so a whole ordering is checked in one comparison.
     */
    private static List<String> titles(List<CMCategory> categories) {
        List<String> titles = new ArrayList<>();
        for (CMCategory category : categories) titles.add(category.title);
        return titles;
    }

    /**
     * Reduces products to their ids, keeping the order the helper returned.
     */
    private static List<Integer> ids(List<CMProduct> products) {
        List<Integer> ids = new ArrayList<>();
        for (CMProduct product : products) ids.add(product.id);
        return ids;
    }

    /**
     * After startApp the download must have filled settings, stores, categories, offers and
     * working hours. The hours map is keyed by type × 7 + day (see the working-hours test), so 7 +
     * 3 is type 1, day 3.
     */
    @Test
    public void theReloadAtStartFillsTheTablesTheScreensReadAndPausingKeepsOneDraftOrder() {
        startApp();
        CMSQLSetting settings = new CMSQLSetting(app);
        assertEquals("0", settings.getSettingByName("system_live").value);
        ArrayList<CMSetting> pages = settings.getSettings("setting_group", "app_static_page");
        assertEquals(Arrays.asList("Το κατάστημα", "Όροι χρήσης", "Επικοινωνία"),
                Arrays.asList(pages.get(0).name, pages.get(1).name, pages.get(2).name));
        ArrayList<CMStore> stores = new CMSQLStore(app).getStores();
        assertEquals("Κατάστημα Συντάγματος", stores.get(0).name);
        assertEquals("Κατάστημα Κηφισιάς", stores.get(1).name);
        assertEquals(Arrays.asList("Πίτσες", "Σαλάτες", "Αναψυκτικά", "Γλυκά"), titles(new CMSQLCategory(app).getCategorys("", "", 0, 0)));
        assertEquals(7, new CMSQLOffer(app).getOffers("", "", 0, 0).size());
        assertEquals("00:00", new CMSQLWorkingHour(app).getWorkingHours().get(7 + 3).get(0).from_time);

        // With store 2 selected, category 2 still lists product 4 but with published 0, since
        // published comes from that store's stock rather than removing the row. Category 4 shows
        // only product 7 because offer items are kept out, and offer type 7 is empty because its
        // coupon lists store 1 only.
        Constants.STOREID = 2;
        CMSQLProduct products = new CMSQLProduct(app);
        ArrayList<CMProduct> salads = products.getProductsOfCategory(2);
        assertEquals(Arrays.asList(3, 4), ids(salads));
        assertEquals(0, salads.get(1).published);             // none left in this store
        assertEquals(Arrays.asList(7), ids(products.getProductsOfCategory(4)));  // the offer item stays out
        assertTrue(new CMSQLOffer(app).getOffersByType(7).isEmpty());           // the coupon is store 1's
        // Takes product 1's first attribute link and finds both the attribute and the link again
        // by id, so the link table and the attribute table agree.
        CMProductAttribute attribute = new CMSQLProductAttribute(app).getProduct_Attributes(1).get(0);
        assertNotNull(new CMSQLAttribute(app).getAttributeByID(attribute.attribute));
        assertNotNull(new CMSQLProductAttribute(app).getProductAttribute(1, attribute.attribute));

        // Pausing twice around a resume must still leave exactly one status-0 draft: the count is
        // 1, yet getOrders, which skips drafts, returns nothing.
        controller.pause();
        controller.resume();
        controller.pause();
        CMSQLOrder orders = new CMSQLOrder(app);
        assertNotNull(orders.getOrderByInt("status", 0));
        assertEquals(1, orders.getCountOfOrders());
        assertTrue(orders.getOrders("", "", 0, 0).isEmpty());
    }

    /**
     * Product ids of the local favorites, in the order getFavorites returns them.
     */
    private List<Integer> favoriteProducts() {
        List<Integer> ids = new ArrayList<>();
        for (CMFavorite favorite : new CMSQLFavorite(app).getFavorites("", "", 0, 0)) ids.add(favorite.product_id);
        return ids;
    }

    /**
     * The legacy client replaces rather than merges: the local favorite for product 6 and the
     * local order must be gone once the customer's rows arrive. downLoadJSON returns before the
     * rows land, so each check polls with waitFor.
     */
    @Test
    public void theLegacyClientReplacesTheFavoritesAndOrdersWithTheCustomersOwn() {
        new CMSQLFavorite(app).addFavorite(new CMFavorite(0, 6));
        new CMSQLOrder(app).addOrder(new CMOrder("{}", "old", "[]", "", 3, 1, 1, 1, 2));
        new CMApiClient(app).downLoadJSON("favorites", "favorites", "customer=1");
        waitFor(() -> favoriteProducts().equals(Arrays.asList(3)));
        new CMApiClient(app).downLoadJSON("orders", "order", "customer=1");
        waitFor(() -> new CMSQLOrder(app).getOrderByInt("storeid", 1) != null);
        ArrayList<CMOrder> orders = new CMSQLOrder(app).getOrders("", "", 0, 0);
        assertEquals(1, orders.size());
        assertEquals(1, orders.get(0).status);
        assertEquals(20.0, orders.get(0).products_cost, 0);
    }

    /**
     * Offers 1 and 2 differ only in stores, and "11,12" must not match store 1, so store lists are
     * matched by whole id, not by substring. Offer 3 is unpublished and offer 4 belongs to store
     * 2.
     */
    @Test
    public void offersByTypeAreNullWithoutRowsAndFilteredByStoreAndPublished() {
        new CMSQLOffer(app).addAllOffers(Arrays.asList(offer(1, 4, 1, "1,2"), offer(2, 4, 1, "11,12"),
                offer(3, 4, 0, "1"), offer(4, 5, 1, "2")));
        Constants.STOREID = 1;
        CMSQLOffer offers = new CMSQLOffer(app);
        assertEquals(1, offers.getOffersByType(4).size());
        assertEquals(1, offers.getOffersByType(4).get(0).id);
        // A type with no rows at all gives null, while type 5, whose only row is filtered out,
        // gives an empty list; callers must handle both.
        assertNull(offers.getOffersByType(7));
        assertTrue(offers.getOffersByType(5).isEmpty());
        // getOffers applies the same store and published filter and leaves only offer 1, but
        // getOfferByID ignores it, so offer 2 is still found.
        assertEquals(1, offers.getOffers("", "", 0, 0).size());
        assertEquals("11,12", offers.getOfferByID(2).stores);
        assertNull(offers.getOfferByID(99));
    }

    /**
     * Going by the assertions below, the availability rows stock products 1–4 and 6 in store 1 and
     * product 5 only in store 2. Product 2 has quantity 0 and product 6 has -1.
     */
    @Test
    public void productsJoinTheCurrentStoresAvailability() {
        new CMSQLProduct(app).addAllProduct(Arrays.asList(product(1, "3,14", 2, 0), product(2, "14", 1, 0),
                product(3, "4", 0, 0), product(4, "14", 0, 1), product(5, "14", 0, 0), product(6, "14", 0, 0)));
        new CMSQLProductAvailability(app).addAllProductAvailabilities(Arrays.asList(
                new CMProductAvailability(11, 1, 1, 5, 0), new CMProductAvailability(12, 1, 2, 0, 0),
                new CMProductAvailability(13, 1, 3, 5, 0), new CMProductAvailability(14, 1, 4, 5, 0),
                new CMProductAvailability(15, 2, 5, 5, 0), new CMProductAvailability(16, 1, 6, -1, 0)));
        Constants.STOREID = 1;
        CMSQLProduct products = new CMSQLProduct(app);
        // Category 14 in store 1 yields only products 2 and 1. Product 4 is an offer item, product
        // 5 is stocked elsewhere, and product 6's -1 drops it, while product 2's quantity 0 keeps
        // it with published 0. Rows follow ordering (1, then 2), and published carries the stock,
        // 5 for product 1.
        ArrayList<CMProduct> category = products.getProductsOfCategory(14);
        assertEquals(2, category.size());
        assertEquals(2, category.get(0).id);                  // ordering 1 before ordering 2
        assertEquals(0, category.get(0).published);           // quantity 0: shown as not available
        assertEquals(1, category.get(1).id);
        assertEquals(5, category.get(1).published);
        assertEquals("3,14", category.get(1).categories);
        assertEquals("", category.get(1).tag);
        // getProductByID takes the store as an argument instead of reading Constants.STOREID.
        assertNull(products.getProductByID(5, 1));
        assertNotNull(products.getProductByID(5, 2));
        // A list lookup also sorts by ordering (product 4 has 0, product 2 has 1, product 1 has 2)
        // and, unlike the category lookup, keeps the offer item.
        ArrayList<CMProduct> listed = products.getProductsOfList("1,2,4");
        assertEquals(Arrays.asList(4, 2, 1), ids(listed));
        assertEquals("", listed.get(0).tag);                  // not its offer_item flag

        // getProductAvailabilityByStore reads Constants.STOREID, so product 5 is null in store 1
        // and row 15 once store 2 is chosen. getProductAvailability(1) leaves out product 6 at -1.
        CMSQLProductAvailability availability = new CMSQLProductAvailability(app);
        assertNull(availability.getProductAvailabilityByStore(5));
        assertEquals(12, availability.getProductAvailabilityByStore(2).id);
        List<Integer> available = new ArrayList<>();
        for (CMProductAvailability row : availability.getProductAvailability(1)) available.add(row.productid);
        assertEquals(Arrays.asList(1, 2, 3, 4), available);
        Constants.STOREID = 2;
        assertEquals(15, availability.getProductAvailabilityByStore(5).id);
    }

    /**
     * The draft sits between two sent orders to show that getOrders skips status 0 and lists the
     * rest newest first: "second" before "first".
     */
    @Test
    public void ordersListTheSentOnesNewestFirstAndKeepTheDraftApart() {
        CMSQLOrder orders = new CMSQLOrder(app);
        orders.addOrder(new CMOrder("{}", "first", "[]", "", 10.5, 1, 1, 1, 1));
        CMOrder draft = new CMOrder();
        draft.status = 0;
        draft.products_data = "[{\"product_id\":3}]";
        orders.addOrder(draft);
        orders.addOrder(new CMOrder("{}", "second", "[]", "", 7, 1, 2, 1, 2));

        ArrayList<CMOrder> sent = orders.getOrders("", "", 0, 0);
        assertEquals(2, sent.size());
        assertEquals("second", sent.get(0).customer_comments);
        assertEquals(2, sent.get(0).storeid);
        assertEquals(10.5, sent.get(1).products_cost, 0);
        // The draft is reached only through getOrderByInt on status. Its unset customer_data reads
        // back as null, not empty, and deleting by its id makes the lookup null again.
        CMOrder stored = orders.getOrderByInt("status", 0);
        assertEquals("[{\"product_id\":3}]", stored.products_data);
        assertNull(stored.customer_data);
        assertTrue(orders.deleteOrderByID(stored.id));
        assertNull(orders.getOrderByInt("status", 0));

        // Once the table is emptied, the same draft object can be added again.
        orders.removeDataFromTable("orders");
        assertEquals(0, orders.getCountOfOrders());
        assertTrue(orders.addOrder(draft));
    }

    /**
     * addAllSettings(null) reports false without inserting. The page rows go in out of id order,
     * yet getSettings must still return id 1 before id 3.
     */
    @Test
    public void settingsAreFoundByNameInAnyGroupAndListedByGroupInIdOrder() {
        CMSQLSetting settings = new CMSQLSetting(app);
        assertFalse(settings.addAllSettings(null));
        settings.addAllSettings(Arrays.asList(new CMSetting(3, "app_static_page", "Όροι", "app", "0", "terms"),
                new CMSetting(1, "app_static_page", "Σχετικά", "app", "0", "about"),
                new CMSetting(2, "system", "system_live", "app", "0", "0")));
        ArrayList<CMSetting> pages = settings.getSettings("setting_group", "app_static_page");
        assertEquals("about", pages.get(0).value);
        assertEquals("terms", pages.get(1).value);
        // A group with no rows gives null, not an empty list. The two-argument getSettingByName
        // returns the value string, or the given default when the name is missing.
        assertNull(settings.getSettings("setting_group", "sales"));
        assertEquals("0", settings.getSettingByName("system_live").value);
        assertEquals("system", settings.getSettingByName("system_live").group);
        assertNull(settings.getSettingByName("rate_system"));
        assertEquals("0.01", settings.getSettingByName("points_to_amount", "0.01"));

        // Re-adding id 1 replaces that row, so the group still has 2 rows. removeSystemSettings
        // then drops system_live but keeps the page rows.
        settings.addSetting(new CMSetting(1, "app_static_page", "Σχετικά", "app", "0", "about us"));
        settings.removeSystemSettings();
        assertNull(settings.getSettingByName("system_live"));
        assertEquals(2, settings.getSettings("setting_group", "app_static_page").size());
        assertEquals("about us", settings.getSettingByName("Σχετικά", ""));
    }

    /**
     * Rows 1 and 2 (third and fourth arguments 0 and 1) both land at key 1, and row 3 (2 and 3) at
     * 2 × 7 + 3 = 17. Row 4 is store 2's and row 5 has a last argument of 0; both stay out,
     * leaving 2 keys. The 09:00 row comes first although inserted second, so each list is in
     * start-time order.
     */
    @Test
    public void workingHoursAreTheCurrentStoresKeyedByTypeAndDayInTimeOrder() {
        new CMSQLWorkingHour(app).addAllWorking(Arrays.asList(
                new CMWorkingHour(1, 1, 0, 1, "17:00", "23:00", 0, 1),
                new CMWorkingHour(2, 1, 0, 1, "09:00", "14:00", 1, 1),
                new CMWorkingHour(3, 1, 2, 3, "10:00", "10:00", 0, 1),
                new CMWorkingHour(4, 2, 1, 1, "09:00", "14:00", 0, 1),
                new CMWorkingHour(5, 1, 1, 2, "09:00", "14:00", 0, 0)));
        Constants.STOREID = 1;
        HashMap<Integer, ArrayList<CMWorkingHour>> hours = new CMSQLWorkingHour(app).getWorkingHours();
        assertEquals(2, hours.size());
        assertEquals("09:00", hours.get(1).get(0).from_time);
        assertEquals("23:00", hours.get(1).get(1).to_time);
        assertEquals(1, hours.get(2 * 7 + 3).size());
        // A store with no hours gives an empty map, not null.
        Constants.STOREID = 3;
        assertTrue(new CMSQLWorkingHour(app).getWorkingHours().isEmpty());
    }

    /**
     * Category 3 has published 0 and is left out. The rest follow ordering, so Σαλάτες (1)
     * precedes Πίτσες (2), and Πίτσες' null product list reads back as "".
     */
    @Test
    public void catalogListsKeepPublishedRowsInDisplayOrderAndMissingLookupsAreNull() {
        assertFalse(new CMSQLCategory(app).addAllCategories(null));
        new CMSQLCategory(app).addAllCategories(Arrays.asList(new CMCategory(1, "Πίτσες", "", null, 2, 1, "p1"),
                new CMCategory(2, "Σαλάτες", "", "1", 1, 1, "p2"), new CMCategory(3, "Παλιά", "", "", 0, 0, "p3")));
        ArrayList<CMCategory> categories = new CMSQLCategory(app).getCategorys("", "", 0, 0);
        assertEquals(2, categories.size());
        assertEquals("Σαλάτες", categories.get(0).title);
        assertEquals("", categories.get(1).listProducts);
        assertEquals(1, new CMSQLCategory(app).getCategoryByTitle("Πίτσες").id);
        assertNull(new CMSQLCategory(app).getCategoryByTitle("Ποτά"));

        // Store 3 is listed before store 7 though added after it. A null map_areas reads back as
        // "", and the latitude string "37.9" comes back as a double.
        assertFalse(new CMSQLStore(app).addAllStores(null));
        assertTrue(new CMSQLStore(app).getStores().isEmpty());
        new CMSQLStore(app).addStore(new CMStore(7, "Κέντρο", "Οδός 1", "Αθήνα", "10000", "", "", "", "", "", "", "", 2, 1, "37.9", "23.7", null));
        new CMSQLStore(app).addStore(new CMStore(3, "Λιμάνι", "Οδός 2", "Πειραιάς", "18500", "", "", "", "", "", "", "", 1, 1, "37.94", "", "[]"));
        ArrayList<CMStore> stores = new CMSQLStore(app).getStores();
        assertEquals(3, stores.get(0).id);
        assertEquals("", stores.get(1).map_areas);
        assertEquals(37.9, new CMSQLStore(app).getStoreByName("Κέντρο").lat, 0);
        assertNull(new CMSQLStore(app).getStoreByID(99));

        // Every bulk insert refuses null. On empty tables, single-row lookups give null and
        // collection lookups give empty lists.
        assertFalse(new CMSQLAttribute(app).addAllAtrributes(null));
        assertNull(new CMSQLAttribute(app).getAttributeByID(1));
        assertFalse(new CMSQLIngredient(app).addAllIngredient(null));
        assertNull(new CMSQLIngredient(app).getIngredientByID(1));
        assertFalse(new CMSQLProductAttribute(app).addAllProductAttribute(null));
        assertTrue(new CMSQLProductAttribute(app).getProduct_Attributes(1).isEmpty());
        assertFalse(new CMSQLProductIngredient(app).addAllProductIngredient(null));
        assertTrue(new CMSQLProductIngredient(app).getProduct_Ingredients(1).isEmpty());
        assertFalse(new CMSQLLoyaltygifts(app).addAllLoyaltygifts(null));
        assertTrue(new CMSQLLoyaltygifts(app).getLoyaltygifts().isEmpty());
        assertTrue(new CMSQLMessage(app).getMessages("", "", 0, 0).isEmpty());
        assertTrue(new CMSQLCalendar(app).getCalendarsToday("25/12").isEmpty());
    }

    /**
     * Addresses added with id 0 must get distinct local ids, while an explicit id such as 57 is
     * kept. Deleting the first listed address leaves Γραφείο first.
     */
    @Test
    public void addressesKeptBeforeLoginGetTheirOwnLocalIds() {
        CMSQLAddress addresses = new CMSQLAddress(app);
        addresses.addAddress(new CMAddress(0, "Σπίτι", "Οδός", "10000", 0, 1, "1", "210", "", 1, "", 1, "", "", "", "", "1", 0));
        addresses.addAddress(new CMAddress(0, "Γραφείο", "Οδός", "10000", 0, 1, "2", "210", "", 1, "", 1, "", "", "", "", "2", 0));
        addresses.addAddress(new CMAddress(57, "Εξοχή", "Οδός", "19000", 4, 1, "3", "210", "", 1, "", 1, "", "", "", "", "0", 1));
        ArrayList<CMAddress> all = addresses.getAddresses("", "", 0, 0);
        assertEquals(3, all.size());
        assertTrue(all.get(0).id != all.get(1).id);
        assertEquals(57, addresses.getAddressByTitle("Εξοχή").id);
        assertNull(addresses.getAddressByTitle("Αλλού"));
        addresses.deleteAddressByID(all.get(0).id);
        assertEquals("Γραφείο", addresses.getAddresses("", "", 0, 0).get(0).title);
    }
}
