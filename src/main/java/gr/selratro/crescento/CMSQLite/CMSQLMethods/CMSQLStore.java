/*
 * Converts CMStore objects to rows of the stores table and back, writes them through the base
 * class's replace and replaceAll, and reads them back sorted by ordering and then id. values and
 * read both work by index through COLUMNS, so that array alone decides which field goes to which
 * column. The private getStoreBy serves both single-store lookups, and getStores reads the whole
 * table.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the stores table. Each method opens its own database handle and closes it
 * before returning.
 */
public class CMSQLStore extends CMSQLStorage {
    public CMSQLStore(Context context) { super(context); }

    private static final String TABLE_STORES = "stores";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_ORDERING = "ordering";
    /**
     * values and read use these positions as indexes; adding a column in the middle shifts every
     * later field in both methods.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_NAME, "address", "email", "phone1_tag", "phone1",
            "phone2_tag", "phone2", "phone3_tag", "phone3", KEY_ORDERING, "lat", "longi", "map_areas"};

    private static ContentValues values(CMStore store) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], store.id);
        values.put(COLUMNS[1], store.name);
        values.put(COLUMNS[2], store.address);
        values.put(COLUMNS[3], store.email);
        values.put(COLUMNS[4], store.phone1_tag);
        values.put(COLUMNS[5], store.phone1);
        values.put(COLUMNS[6], store.phone2_tag);
        values.put(COLUMNS[7], store.phone2);
        values.put(COLUMNS[8], store.phone3_tag);
        values.put(COLUMNS[9], store.phone3);
        values.put(COLUMNS[10], store.ordering);
        values.put(COLUMNS[11], store.lat);
        values.put(COLUMNS[12], store.longi);
        // The map reads map_areas with equals, so a store without areas keeps "".
        values.put(COLUMNS[13], store.map_areas == null ? "" : store.map_areas);
        return values;
    }

    private static CMStore read(Cursor cursor) {
        CMStore store = new CMStore();
        store.id = cursor.getInt(0);
        store.name = cursor.getString(1);
        store.address = cursor.getString(2);
        store.email = cursor.getString(3);
        store.phone1_tag = cursor.getString(4);
        store.phone1 = cursor.getString(5);
        store.phone2_tag = cursor.getString(6);
        store.phone2 = cursor.getString(7);
        store.phone3_tag = cursor.getString(8);
        store.phone3 = cursor.getString(9);
        store.ordering = cursor.getInt(10);
        store.lat = cursor.getDouble(11);
        store.longi = cursor.getDouble(12);
        store.map_areas = cursor.getString(13);
        return store;
    }

    public boolean addStore(CMStore store) {
        // Because id is the primary key, a store with the same id replaces the stored one.
        return replace(TABLE_STORES, values(store));
    }

    /**
     * Inserts all stores in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllStores(List<CMStore> stores) {
        if (stores == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (CMStore store : stores) rows.add(values(store));
        // An empty list commits a transaction with nothing in it and still returns true.
        return replaceAll(TABLE_STORES, rows);
    }

    /**
     * field goes into the SQL text as a column name, while value is bound as a parameter.
     */
    private CMStore getStoreBy(String field, String value) {
        CMStore store = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // When several rows match, the lowest ordering wins, and id breaks ties. For example, two
        // stores named "A" with ordering 2 and 1 return the one with ordering 1.
        Cursor cursor = db.query(TABLE_STORES, COLUMNS, field + " = ?", new String[]{value}, null, null, KEY_ORDERING + ", " + KEY_ID);
        if (cursor.moveToFirst()) {
            store = read(cursor);
        }
        cursor.close();
        db.close();
        close();
        return store;
    }

    /**
     * Returns null when no store has this id.
     */
    public CMStore getStoreByID(int id) {
        // Query parameters are strings here, hence the conversion of the id.
        return getStoreBy(KEY_ID, Integer.toString(id));
    }

    /**
     * The first store with this name, or null.
     */
    public CMStore getStoreByName(String name) {
        return getStoreBy(KEY_NAME, name);
    }

    /**
     * Every store, in a fixed order (ordering, then id): list positions are saved as the chosen
     * store and the first store is the default one. An empty list when there are none.
     */
    public ArrayList<CMStore> getStores() {
        // The list is created before the query, so no rows gives an empty list, never null.
        ArrayList<CMStore> stores = new ArrayList<CMStore>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_STORES, COLUMNS, null, null, null, null, KEY_ORDERING + ", " + KEY_ID);
        if (cursor.moveToFirst()) {
            do {
                stores.add(read(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return stores;
    }
}
