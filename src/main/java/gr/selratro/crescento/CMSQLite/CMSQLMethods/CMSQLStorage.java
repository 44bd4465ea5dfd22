/*
 * Owns the single database file and its schema. TABLES holds every table definition: onCreate
 * creates them all, and onUpgrade drops them and creates them again. The protected replace and
 * replaceAll helpers run the inserts that subclasses build. Each helper opens a handle, does its
 * work, and closes both the handle and the helper before returning, so no connection outlives a
 * call.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * The local database. Every CMSQL* class extends it and is its own helper over the same file, so
 * whichever opens the file first creates every table. Columns are typed, so the text values bound
 * by the queries match the integer columns.
 */
public class CMSQLStorage extends SQLiteOpenHelper {

    /**
     * All subclasses open this same name. Renaming it starts a new empty file rather than carrying
     * over the old one.
     */
    private static final String DATABASE_NAME = "cmdelivery.db";
    /**
     * When this is raised, SQLiteOpenHelper calls onUpgrade on a file stored under a lower number,
     * and onUpgrade empties every table listed below.
     */
    private static final int DATABASE_VERSION = 1;

    // Read by position: the order is the one the readers of CMSQLOrder and CMSQLOffer assume.
    protected static final String[] ORDERS_COLUMNS = {"id", "customer_data", "customer_comments", "products_data", "offers_data",
            "products_cost", "shipping_method_id", "payment_method_id", "status", "storeid"};
    /**
     * Same columns in the same order as the offers table definition below.
     */
    protected static final String[] OFFERS_COLUMNS = {"id", "title", "short_description", "long_description", "offer_type", "published",
            "offer_days", "offer_values", "photo", "required", "stores", "first_order", "viewinactive"};

    /**
     * Each entry has the form "name (columns)". onCreate puts CREATE TABLE IF NOT EXISTS in front
     * of it, and onUpgrade takes the text before the first space as the table name, so every entry
     * must start with the bare name followed by a space.
     */
    private static final String[] TABLES = {
            // Exactly these 11 columns in this order: the product joins read b.quantity at 11.
            "products (id INTEGER, category TEXT, title TEXT, price REAL, short_description TEXT, allow_notes INTEGER, " +
                    "ordering INTEGER, published INTEGER, photo TEXT, offer_item INTEGER, tag TEXT)",
            // No ordering column here, or the product joins' ORDER BY ordering becomes ambiguous.
            "product_availability (id INTEGER PRIMARY KEY, storeid INTEGER, productid INTEGER, quantity INTEGER, auto_update INTEGER)",
            "offers (id INTEGER, title TEXT, short_description TEXT, long_description TEXT, offer_type INTEGER, published INTEGER, " +
                    "offer_days TEXT, offer_values TEXT, photo TEXT, required INTEGER, stores TEXT, first_order INTEGER, viewinactive INTEGER)",
            "orders (id INTEGER PRIMARY KEY AUTOINCREMENT, customer_data TEXT, customer_comments TEXT, products_data TEXT, offers_data TEXT, " +
                    "products_cost REAL, shipping_method_id INTEGER, payment_method_id INTEGER, status INTEGER, storeid INTEGER)",
            "loyaltytransactions (id INTEGER, customerid INTEGER, points REAL, points_date TEXT, reason TEXT, expires_date TEXT, remain REAL)",
            "loyaltygifts (id INTEGER PRIMARY KEY, productid INTEGER, product_title TEXT, points REAL, ordering INTEGER, published INTEGER)",
            "settings (id INTEGER PRIMARY KEY, setting_group TEXT, name TEXT, value TEXT)",
            "stores (id INTEGER PRIMARY KEY, name TEXT, address TEXT, email TEXT, phone1_tag TEXT, phone1 TEXT, " +
                    "phone2_tag TEXT, phone2 TEXT, phone3_tag TEXT, phone3 TEXT, ordering INTEGER, lat REAL, longi REAL, map_areas TEXT)",
            "working (id INTEGER PRIMARY KEY, storeid INTEGER, type INTEGER, day INTEGER, from_time TEXT, to_time TEXT, ordering INTEGER, published INTEGER)",
            "categories (id INTEGER PRIMARY KEY, title TEXT, short_description TEXT, listProducts TEXT, ordering INTEGER, published INTEGER, photo TEXT)",
            "attributes (id INTEGER PRIMARY KEY, title TEXT, label TEXT, default_value TEXT, attribute_values TEXT, ordering INTEGER)",
            "product_attributes (id INTEGER PRIMARY KEY, product INTEGER, attribute INTEGER, default_value TEXT, ordering INTEGER, attribute_values TEXT)",
            "ingredients (id INTEGER PRIMARY KEY, title TEXT, photo TEXT, short_description TEXT, ordering INTEGER, published INTEGER)",
            "product_ingredients (id INTEGER PRIMARY KEY, productid INTEGER, ingredientid INTEGER, addition_cost REAL, removal_cost REAL, " +
                    "default_quantity INTEGER, max_quantity INTEGER, min_quantity INTEGER, ordering INTEGER)",
            "calendar (id INTEGER PRIMARY KEY, caldate TEXT, starting TEXT, status INTEGER)",
            "favorites (id INTEGER PRIMARY KEY, product_id INTEGER)",
            "customers (id INTEGER PRIMARY KEY, first TEXT, last TEXT, phone TEXT, email TEXT, customer_type INTEGER, invoice_company TEXT, " +
                    "invoice_activity TEXT, vatregno TEXT, invoice_doy TEXT, invoice_address TEXT, invoice_zipcode TEXT, invoice_area TEXT, " +
                    "invoice_phone TEXT, invoice_notes TEXT, pin TEXT)",
            "addresses (id INTEGER PRIMARY KEY, customer_id INTEGER, title TEXT, street TEXT, number TEXT, zipcode TEXT, area TEXT, floor TEXT, " +
                    "phone TEXT, notes TEXT, lat TEXT, longt TEXT, storeid INTEGER)",
            "messages (id INTEGER PRIMARY KEY, title TEXT, body TEXT, date TEXT)"
    };

    public CMSQLStorage(Context context) {
        // No cursor factory is passed, so queries return SQLite's default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * IF NOT EXISTS, because two helpers opening a new file at the same time both run this.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of these definitions refers to another table, so the order of creation does not
        // matter.
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    /**
     * The tables only cache the server's data, so an upgrade starts them again empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            // Takes the text before the first space; for example, "settings (id INTEGER ...)"
            // gives "settings".
            db.execSQL("DROP TABLE IF EXISTS " + table.substring(0, table.indexOf(' ')));
        }
        // Recreating after the drop leaves the same schema as a fresh install.
        onCreate(db);
    }

    /**
     * Inserts the row, replacing a stored one with the same key. False when the insert fails.
     */
    protected boolean replace(String table, ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        // insertWithOnConflict returns the new row id, or -1 on error. With CONFLICT_REPLACE, a
        // row that clashes on its primary key is deleted before the new one goes in. Tables with
        // no key, such as products, offers or loyaltytransactions, never clash, so writing the
        // same id twice leaves two rows.
        long result = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        // Closing the helper as well drops its cached reference, so the next call opens a fresh
        // handle.
        close();
        return result != -1;
    }

    /**
     * Inserts the rows in one transaction, each replacing a stored one with the same key.
     */
    protected boolean replaceAll(String table, List<ContentValues> rows) {
        SQLiteDatabase db = this.getWritableDatabase();
        // All inserts commit together in one transaction, which is much faster than committing
        // each one separately.
        db.beginTransaction();
        for (ContentValues values : rows) {
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        // Marks the transaction as successful; without this, endTransaction would roll back every
        // insert in the batch.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        close();
        return true;
    }

    /**
     * Deletes every row of the table and keeps the table, so the new rows can follow at once.
     */
    public void removeDataFromTable(String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row. table must be one of the names defined in TABLES.
        db.delete(table, null, null);
        db.close();
        close();
    }
}
