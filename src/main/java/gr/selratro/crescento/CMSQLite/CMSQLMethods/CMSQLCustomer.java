/*
 * Reads and writes customer rows whose sixteen columns mirror the customer fields one to one. One
 * helper builds the row for both insert-or-replace and update, so both write paths store the same
 * columns. The reader maps cursor positions back to fields in the same order. Updates match on the
 * customer's id and report whether any row changed.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMCustomer;

import java.util.ArrayList;

/**
 * Data access for the customers table, which holds the logged-in customer under the server id.
 * Each method opens its own database handle and closes it before returning.
 */
public class CMSQLCustomer extends CMSQLStorage {
    public CMSQLCustomer(Context context) { super(context); }

    private static final String TABLE_CUSTOMERS = "customers";

    private static final String KEY_ID = "id";
    /**
     * Each name's index is both the key used by values() and the cursor position read in
     * getCustomers, so the two stay in step only while this order is kept.
     */
    private static final String[] COLUMNS = {KEY_ID, "first", "last", "phone", "email", "customer_type", "invoice_company",
            "invoice_activity", "vatregno", "invoice_doy", "invoice_address", "invoice_zipcode", "invoice_area",
            "invoice_phone", "invoice_notes", "pin"};

    /**
     * All sixteen fields are written, including id, so an update also rewrites id with the same
     * value it matches on.
     */
    private static ContentValues values(CMCustomer customer) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], customer.id);
        values.put(COLUMNS[1], customer.first);
        values.put(COLUMNS[2], customer.last);
        values.put(COLUMNS[3], customer.phone);
        values.put(COLUMNS[4], customer.email);
        values.put(COLUMNS[5], customer.customer_type);
        values.put(COLUMNS[6], customer.invoice_company);
        values.put(COLUMNS[7], customer.invoice_activity);
        values.put(COLUMNS[8], customer.vatregno);
        values.put(COLUMNS[9], customer.invoice_doy);
        values.put(COLUMNS[10], customer.invoice_address);
        values.put(COLUMNS[11], customer.invoice_zipcode);
        values.put(COLUMNS[12], customer.invoice_area);
        values.put(COLUMNS[13], customer.invoice_phone);
        values.put(COLUMNS[14], customer.invoice_notes);
        values.put(COLUMNS[15], customer.pin);
        return values;
    }

    /**
     * A customer logging in again replaces the stored row with the same id.
     */
    public boolean addCustomer(CMCustomer customer) {
        return replace(TABLE_CUSTOMERS, values(customer));
    }

    /**
     * Unlike addCustomer, this never creates a row: if no row has the id, db.update returns 0 and
     * the method returns false.
     */
    public boolean updateCustomer(CMCustomer customer) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a string; for example, 42 becomes "42".
        int rows = db.update(TABLE_CUSTOMERS, values(customer), KEY_ID + " = ?", new String[]{Integer.toString(customer.id)});
        db.close();
        close();
        return rows > 0;
    }

    /**
     * Every stored customer in id order; an empty list when none is stored. The arguments are not
     * used.
     */
    public ArrayList<CMCustomer> getCustomers(String order, String sort, int minid, int maxid) {
        ArrayList<CMCustomer> customers = new ArrayList<CMCustomer>();
        SQLiteDatabase db = this.getReadableDatabase();
        // A null selection reads every row, and ordering by id returns them in ascending id order.
        Cursor cursor = db.query(TABLE_CUSTOMERS, COLUMNS, null, null, null, null, KEY_ID);
        if (cursor.moveToFirst()) {
            do {
                CMCustomer customer = new CMCustomer();
                customer.id = cursor.getInt(0);
                customer.first = cursor.getString(1);
                customer.last = cursor.getString(2);
                customer.phone = cursor.getString(3);
                customer.email = cursor.getString(4);
                // customer_type is the only field besides id that is read as an int; the others
                // are text.
                customer.customer_type = cursor.getInt(5);
                customer.invoice_company = cursor.getString(6);
                customer.invoice_activity = cursor.getString(7);
                customer.vatregno = cursor.getString(8);
                customer.invoice_doy = cursor.getString(9);
                customer.invoice_address = cursor.getString(10);
                customer.invoice_zipcode = cursor.getString(11);
                customer.invoice_area = cursor.getString(12);
                customer.invoice_phone = cursor.getString(13);
                customer.invoice_notes = cursor.getString(14);
                customer.pin = cursor.getString(15);
                customers.add(customer);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return customers;
    }
}
