/*
 * Tracks stock per product and store in product_availability. One helper builds the row for both
 * single and batch writes. One query helper, sorted by id, backs both readers: a lookup of one
 * product in the store given by Constants.STOREID, and a list of a store's rows whose quantity is
 * not negative.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMProductAvailability;
import gr.selratro.crescento.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the product_availability table: one row per product and store. Each method
 * opens its own database handle and closes it before returning.
 */
public class CMSQLProductAvailability extends CMSQLStorage {
    public CMSQLProductAvailability(Context context) { super(context); }

    private static final String TABLE_AVAILABILITY = "product_availability";

    /**
     * The order here is the constructor argument order used in query: id, storeid, productid,
     * quantity, auto_update.
     */
    private static final String[] COLUMNS = {"id", "storeid", "productid", "quantity", "auto_update"};

    /**
     * Shared by both write paths, so single and batch inserts store the same five columns.
     */
    private static ContentValues values(CMProductAvailability availability) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], availability.id);
        values.put(COLUMNS[1], availability.storeid);
        values.put(COLUMNS[2], availability.productid);
        values.put(COLUMNS[3], availability.quantity);
        values.put(COLUMNS[4], availability.auto_update);
        return values;
    }

    public boolean addProductAvailability(CMProductAvailability availability) {
        return replace(TABLE_AVAILABILITY, values(availability));
    }

    /**
     * Inserts all rows in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllProductAvailabilities(List<CMProductAvailability> availabilities) {
        if (availabilities == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (CMProductAvailability availability : availabilities) rows.add(values(availability));
        return replaceAll(TABLE_AVAILABILITY, rows);
    }

    private ArrayList<CMProductAvailability> query(String selection, String[] args) {
        ArrayList<CMProductAvailability> availabilities = new ArrayList<CMProductAvailability>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorting by id means that when several rows match, getProductAvailabilityByStore returns
        // the one with the lowest id.
        Cursor cursor = db.query(TABLE_AVAILABILITY, COLUMNS, selection, args, null, null, "id");
        if (cursor.moveToFirst()) {
            do {
                availabilities.add(new CMProductAvailability(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2),
                        cursor.getInt(3), cursor.getInt(4)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return availabilities;
    }

    /**
     * The product's row in the current store (Constants.STOREID), or null.
     */
    public CMProductAvailability getProductAvailabilityByStore(int productId) {
        ArrayList<CMProductAvailability> rows = query("productid = ? AND storeid = ?",
                new String[]{Integer.toString(productId), Integer.toString(Constants.STOREID)});
        return rows.size() > 0 ? rows.get(0) : null;
    }

    /**
     * The rows of the products available in the store: quantity 0 or more, as the product
     * queries count it. An empty list when there are none.
     */
    public ArrayList<CMProductAvailability> getProductAvailability(int storeId) {
        // The store id is bound as text, for example 3 becomes "3"; a row with quantity -1 is left
        // out, while a row with 0 is kept.
        return query("storeid = ? AND quantity >= 0", new String[]{Integer.toString(storeId)});
    }
}
