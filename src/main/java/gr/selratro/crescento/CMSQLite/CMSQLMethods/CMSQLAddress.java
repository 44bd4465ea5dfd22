/*
 * Maps CMAddress objects to ContentValues and cursor rows using the COLUMNS order, which values()
 * and read() both rely on by index. Writes replace, update or delete rows keyed on id. Reads query
 * every column, ordered by id.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMAddress;

import java.util.ArrayList;

/**
 * Data access for the addresses table: the customer's addresses under their server ids, and
 * addresses kept before login (customer_id 0 or less). Each method opens its own database handle
 * and closes it before returning.
 */
public class CMSQLAddress extends CMSQLStorage {
    public CMSQLAddress(Context context) { super(context); }

    private static final String TABLE_ADDRESSES = "addresses";

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    /**
     * read() uses positions 0 to 12 of this array, so adding or reordering a column means changing
     * both values() and read().
     */
    private static final String[] COLUMNS = {KEY_ID, "customer_id", KEY_TITLE, "street", "number", "zipcode", "area", "floor",
            "phone", "notes", "lat", "longt", "storeid"};

    /**
     * The id is left out, so inserts get a new id unless addAddress puts one in, and updates never
     * change it.
     */
    private static ContentValues values(CMAddress address) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[1], address.customer_id);
        values.put(COLUMNS[2], address.title);
        values.put(COLUMNS[3], address.street);
        values.put(COLUMNS[4], address.number);
        values.put(COLUMNS[5], address.zipcode);
        values.put(COLUMNS[6], address.area);
        values.put(COLUMNS[7], address.floor);
        values.put(COLUMNS[8], address.phone);
        values.put(COLUMNS[9], address.notes);
        values.put(COLUMNS[10], address.lat);
        values.put(COLUMNS[11], address.longt);
        values.put(COLUMNS[12], address.storeid);
        return values;
    }

    private static CMAddress read(Cursor cursor) {
        CMAddress address = new CMAddress();
        address.id = cursor.getInt(0);
        address.customer_id = cursor.getInt(1);
        address.title = cursor.getString(2);
        address.street = cursor.getString(3);
        address.number = cursor.getString(4);
        address.zipcode = cursor.getString(5);
        address.area = cursor.getString(6);
        address.floor = cursor.getString(7);
        address.phone = cursor.getString(8);
        address.notes = cursor.getString(9);
        address.lat = cursor.getString(10);
        address.longt = cursor.getString(11);
        address.storeid = cursor.getInt(12);
        return address;
    }

    /**
     * An address with a server id replaces any stored one with that id. An address without an
     * id (0, kept before login) gets a new local id.
     */
    public boolean addAddress(CMAddress address) {
        ContentValues values = values(address);
        if (address.id > 0) {
            values.put(KEY_ID, address.id);
        }
        return replace(TABLE_ADDRESSES, values);
    }

    public boolean updateAddress(CMAddress address) {
        SQLiteDatabase db = this.getWritableDatabase();
        // All columns but id are overwritten, customer_id included; the method returns false when
        // no row has this id.
        int rows = db.update(TABLE_ADDRESSES, values(address), KEY_ID + " = ?", new String[]{Integer.toString(address.id)});
        db.close();
        close();
        return rows > 0;
    }

    public boolean deleteAddressByID(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns false when no row had this id.
        int rows = db.delete(TABLE_ADDRESSES, KEY_ID + " = ?", new String[]{Integer.toString(id)});
        db.close();
        close();
        return rows > 0;
    }

    /**
     * Every address, also those kept before login, in id order. An empty list when there are none.
     * The arguments are not used.
     */
    public ArrayList<CMAddress> getAddresses(String order, String sort, int minid, int maxid) {
        ArrayList<CMAddress> addresses = new ArrayList<CMAddress>();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no selection, so addresses of every customer_id come back together.
        Cursor cursor = db.query(TABLE_ADDRESSES, COLUMNS, null, null, null, null, KEY_ID);
        if (cursor.moveToFirst()) {
            do {
                addresses.add(read(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return addresses;
    }

    /**
     * The first address with this title, or null.
     */
    public CMAddress getAddressByTitle(String title) {
        CMAddress address = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordered by id, so among several addresses with the same title the lowest id is returned.
        Cursor cursor = db.query(TABLE_ADDRESSES, COLUMNS, KEY_TITLE + " = ?", new String[]{title}, null, null, KEY_ID);
        if (cursor.moveToFirst()) {
            address = read(cursor);
        }
        cursor.close();
        db.close();
        close();
        return address;
    }
}
