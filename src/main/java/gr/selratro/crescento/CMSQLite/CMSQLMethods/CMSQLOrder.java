/*
 * Writes customer orders to the local SQLite orders table and reads them back as CMOrder objects
 * through the connection inherited from CMSQLStorage. addOrder inserts a row, the getters rebuild
 * orders from result columns by position (id at 0 through storeid at 9), and two delete methods
 * remove rows, one matching the status column and one matching id. Each method opens the database
 * and closes both it and the helper before returning.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import gr.selratro.crescento.CMSQLite.CMOrder;

import java.util.ArrayList;

public class CMSQLOrder extends CMSQLStorage {
    public CMSQLOrder(Context context) { super(context); }

    private static final String TABLE_ORDERS = "orders";

    /**
     * Column names used with ContentValues and selections; getOrders names the orders table
     * literally in its raw SQL rather than through TABLE_ORDERS.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_CUST_DATA = "customer_data";
    private static final String KEY_CUST_COMMENT= "customer_comments";
    private static final String KEY_PROD_DATA = "products_data";
    private static final String KEY_OFFERS_DATA = "offers_data";
    private static final String KEY_COST = "products_cost";
    private static final String KEY_SHIPPING = "shipping_method_id";
    private static final String KEY_PAYMENT = "payment_method_id";
    private static final String KEY_STATUS = "status";
    private static final String KEY_STOREID = "storeid";

    /**
     * Inserts the order without an id value, leaving the id to the table, and returns true unless
     * insert reports -1. The order's toString output and the insert result are written to the
     * debug log.
     */
    public boolean addOrder(CMOrder order) {
        boolean success = false;
        Log.d("CM Delivery APi", "addOrder(" + order.toString() + ")");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_CUST_DATA, order.customer_data);
        values.put(KEY_CUST_COMMENT, order.customer_comments);
        values.put(KEY_PROD_DATA, order.products_data);
        values.put(KEY_OFFERS_DATA, order.offers_data);
        values.put(KEY_COST, order.products_cost);
        values.put(KEY_SHIPPING, order.shipping_method_id);
        values.put(KEY_PAYMENT, order.payment_method_id);
        values.put(KEY_STATUS, order.status);
        values.put(KEY_STOREID, order.storeid);
        // insert returns the new row id, or -1 when the row could not be added.
        Long result = db.insert(TABLE_ORDERS, null, values);
        Log.d("CM Delivery APi", "success : " + result);
        db.close();
        close();
        if (result != -1) success = true;
        return success;
    }

    /**
     * Counts every order regardless of status, whereas getOrders lists only those with status
     * above 0.
     */
    public int getCountOfOrders() {
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "Select Count(*) FROM " + TABLE_ORDERS;
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count1 = Integer.parseInt(cursor.getString(0));
        cursor.close();
        db.close();
        close();
        return count1;
    }

    /**
     * Looks up by the id column; a null id throws when unboxed to int.
     */
    public CMOrder getOrderByID(Integer id) {
        return getOrderByInt(KEY_ID, id);
    }

    /**
     * field goes into the WHERE clause as a column name, so callers must pass a real column; only
     * the value is bound. Returns null when no row matches, otherwise the first matching row only.
     */
    public CMOrder getOrderByInt(String field,int value) {
        CMOrder order = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ORDERS,
                ORDERS_COLUMNS,
                field+" = ?",
                new String[] {Integer.toString(value)},
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            close();
            return order;
        } else {
            order = new CMOrder();
            order.id = Integer.parseInt(cursor.getString(0));
            order.customer_data = cursor.getString(1);
            order.customer_comments = cursor.getString(2);
            order.products_data = cursor.getString(3);
            order.offers_data = cursor.getString(4);
            // The cost is parsed from its text form, so "12.5" becomes 12.5; a null cost or a null
            // integer column throws while parsing.
            order.products_cost = Double.parseDouble(cursor.getString(5));
            order.shipping_method_id = Integer.parseInt(cursor.getString(6));
            order.payment_method_id = Integer.parseInt(cursor.getString(7));
            order.status = Integer.parseInt(cursor.getString(8));
            order.storeid = Integer.parseInt(cursor.getString(9));
            cursor.close();
            db.close();
            close();
        }
        return order;
    }

    /**
     * Matches a literal title column rather than one of the KEY_ constants, and fills the same
     * fields as getOrderByInt except storeid, which is not read here.
     */
    public CMOrder getOrderByTitle(String title) {
        CMOrder order = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_ORDERS,
                ORDERS_COLUMNS,
                "title = ?",
                new String[] {title},
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            close();
            return order;
        } else {
            order = new CMOrder();
            order.id = Integer.parseInt(cursor.getString(0));
            order.customer_data = cursor.getString(1);
            order.customer_comments = cursor.getString(2);
            order.products_data = cursor.getString(3);
            order.offers_data = cursor.getString(4);
            order.products_cost = Double.parseDouble(cursor.getString(5));
            order.shipping_method_id = Integer.parseInt(cursor.getString(6));
            order.payment_method_id = Integer.parseInt(cursor.getString(7));
            order.status = Integer.parseInt(cursor.getString(8));
            cursor.close();
            db.close();
            close();
        }
        return order;
    }

    /**
     * The query is fixed: only orders with status above 0, ordered by id descending, and every
     * matching row is returned.
     */
    public ArrayList<CMOrder> getOrders(String order,String sort, int minid, int maxid) {
        ArrayList<CMOrder> catalogs = new ArrayList<CMOrder>();
        String query = "SELECT  * FROM orders WHERE " + KEY_STATUS + " > 0 ORDER BY " + KEY_ID + " DESC";
        if (order.equals("")) {}
        if (sort.equals("")) {}
        String sLimit = null;
        if (maxid != 0) {
            sLimit = (maxid - minid) + "";
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                CMOrder tmp_catalog = new CMOrder();
                tmp_catalog.id = Integer.parseInt(cursor.getString(0));
                tmp_catalog.customer_data = cursor.getString(1);
                tmp_catalog.customer_comments = cursor.getString(2);
                tmp_catalog.products_data = cursor.getString(3);
                tmp_catalog.offers_data = cursor.getString(4);
                tmp_catalog.products_cost = Double.parseDouble(cursor.getString(5));
                tmp_catalog.shipping_method_id = Integer.parseInt(cursor.getString(6));
                tmp_catalog.payment_method_id = Integer.parseInt(cursor.getString(7));
                tmp_catalog.status = Integer.parseInt(cursor.getString(8));
                tmp_catalog.storeid = Integer.parseInt(cursor.getString(9));
                catalogs.add(tmp_catalog);
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        close();
        return catalogs;
    }

    /**
     * Deletes every order whose status column equals the argument; returns true only when exactly
     * one row was removed, so clearing three orders with that status still returns false.
     */
    public boolean deleteOrderByInt(Integer catalog_id){
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        int i = db.delete(TABLE_ORDERS,
                KEY_STATUS + " = ?",
                new String[]{String.valueOf(catalog_id) });
        db.close();
        close();
        Log.d("CM Delivery APi", "deleteCatalogByCatalogID(" + Integer.toString(catalog_id) + ")");
        if (i == 1) result = true;
        return result;
    }

    /**
     * Deletes the order with this id; returns true when exactly one row was removed and false when
     * none matched.
     */
    public boolean deleteOrderByID(Integer order_id){
        boolean result = false;
        SQLiteDatabase db = this.getWritableDatabase();
        int i = db.delete(TABLE_ORDERS,
                KEY_ID + " = ?",
                new String[]{String.valueOf(order_id) });
        db.close();
        close();
        Log.d("CM Delivery APi", "deleteCatalogByCatalogID(" + Integer.toString(order_id) + ")");
        if (i == 1) result = true;
        return result;
    }

}
