/*
 * Stores catalog products in the local SQLite products table and reads them back as CMProduct
 * objects, joining product_availability so most lookups return only products with an availability
 * row whose quantity is zero or more. addAllProduct loads a batch in one transaction. The
 * single-product lookups take the first match, while the category and search lookups are scoped to
 * Constants.STOREID. getProductsOfList reads straight from products without the availability join.
 * getProducts returns its cursor to the caller instead of building objects.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CMSQLProduct extends CMSQLStorage {

    private static final String TABLE_PRODUCTS = "products";

    private static final String KEY_ID = "id";
    /**
     * Sort column for the lookups that use it; getProductsOfCategory and getProducts spell
     * "ordering" inline.
     */
    private static final String KEY_ORDERING = "ordering";

    public CMSQLProduct(Context context) { super(context); }

    /**
     * Inserts all products in one transaction, reusing one compiled eleven-placeholder statement
     * that is rebound for each product. Returns false only for a null list; an empty list commits
     * nothing new and returns true.
     */
    public  boolean addAllProduct(List<CMProduct> products) {
        boolean success = true;
        if (products == null) {
            success = false;
        } else {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            String sql = "INSERT INTO " + TABLE_PRODUCTS +" (id, category,title,price,short_description,allow_notes,ordering,published,photo,offer_item,tag) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            SQLiteStatement statement = db.compileStatement(sql);

            for (CMProduct product : products) {
                // Bind the product's fields to the insert query columns
                statement.bindLong(1, product.id);
                // getProductsOfCategory treats this category value as a comma-separated list of
                // category ids.
                statement.bindString(2, product.categories);
                statement.bindString(3, product.title);
                statement.bindDouble(4, product.price);
                statement.bindString(5, product.short_description);
                statement.bindLong(6, product.allow_notes);
                statement.bindLong(7, product.ordering);
                statement.bindLong(8, product.published);
                statement.bindString(9, product.photo);
                statement.bindLong(10, product.offer_item);
                String tag = product.tag;
                // bindString rejects null, so a missing tag is stored as an empty string; the
                // other string fields get no such default and must be set.
                if (tag == null) {
                    tag = "";
                }
                statement.bindString(11, tag);
                statement.executeInsert();
                statement.clearBindings();
            }
            statement.close();
            // Marking success before endTransaction commits the batch; without it every insert is
            // rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            close();
        }
        return success;
    }

    /**
     * Swaps the argument order: getProductByInt takes the store first and the product id second.
     */
    public CMProduct getProductByID(Integer product_id,Integer storeid) {
        return getProductByInt(storeid,product_id);
    }

    /**
     * Returns the product only if this store has an availability row for it with quantity zero or
     * more, otherwise null. Both the store and the id are bound as parameters, and only the first
     * row by ordering is used.
     */
    public CMProduct getProductByInt(int storeid,int value) {
        SQLiteDatabase db = this.getReadableDatabase();
        final String MY_QUERY = "SELECT a.* , b.quantity FROM `products` a INNER JOIN product_availability b WHERE a.id = b.productid " +
                "AND b.storeid =  ? " +
                "AND a.id = ? " +
                "AND b.quantity>=0 " +
                " ORDER BY " + KEY_ORDERING + ";";
        CMProduct product;
        Log.d("CM Delivery APi", "Query:" + MY_QUERY + " storeid " + storeid);
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{Integer.toString(storeid),Integer.toString(value)});
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            close();
            return null;
        } else {
            product = new CMProduct();
            product.id = Integer.parseInt(cursor.getString(0));
            product.categories = cursor.getString(1);
            product.title = cursor.getString(2);
            product.price = Double.parseDouble(cursor.getString(3));
            product.short_description = cursor.getString(4);
            product.allow_notes = Integer.parseInt(cursor.getString(5));
            product.ordering = Integer.parseInt(cursor.getString(6));
            product.published = Integer.parseInt(cursor.getString(11));
            product.photo = cursor.getString(8);
            product.offer_item = cursor.getInt(9);
            product.tag = cursor.getString(10);
            cursor.close();
            db.close();
            close();
            return product;
        }
    }

    /**
     * Same lookup without a store condition, so a product listed in several stores' availability
     * matches once per row and only the first row is used.
     */
    public CMProduct getProductByInt(int value) {
        SQLiteDatabase db = this.getReadableDatabase();
        CMProduct product;
        final String MY_QUERY = "SELECT a.* , b.quantity FROM `products` a INNER JOIN product_availability b WHERE a.id = b.productid " +
                "AND a.id = ? " +
                "AND b.quantity>=0 " +
                " ORDER BY " + KEY_ORDERING + ";";
        Cursor cursor = db.rawQuery(MY_QUERY, new String[]{Integer.toString(value)});
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            close();
            return null;
        } else {
            product = new CMProduct();
            product.id = Integer.parseInt(cursor.getString(0));
            product.categories = cursor.getString(1);
            product.title = cursor.getString(2);
            product.price = Double.parseDouble(cursor.getString(3));
            product.short_description = cursor.getString(4);
            product.allow_notes = Integer.parseInt(cursor.getString(5));
            product.ordering = Integer.parseInt(cursor.getString(6));
            product.published = Integer.parseInt(cursor.getString(11));
            product.photo = cursor.getString(8);
            product.offer_item = cursor.getInt(9);
            product.tag = cursor.getString(10);
            cursor.close();
            db.close();
            close();
            return product;
        }

    }
    
    /**
     * Returns matching products sorted by the ordering column, and an empty list when none match.
     * Each id of the comma-separated list is bound as its own parameter. offer_item is not read
     * here.
     */
    public ArrayList<CMProduct> getProductsOfList(String products_list) {
        ArrayList<CMProduct> products = new ArrayList<CMProduct>();
        // Each id gets its own placeholder: "3,7,9" gives three ids and IN (?,?,?), with the ids
        // array passed straight as the bind arguments.
        String[] ids = products_list.split(",");
        String existingdrinks_products = "SELECT * FROM " + TABLE_PRODUCTS + " WHERE " + KEY_ID + " in ("
                + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ") ORDER BY " + KEY_ORDERING;

        CMProduct product;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(existingdrinks_products, ids);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                product = new CMProduct();
                product.id = Integer.parseInt(cursor.getString(0));
                product.categories = cursor.getString(1);
                product.title = cursor.getString(2);
                product.price = Double.parseDouble(cursor.getString(3));
                product.short_description = cursor.getString(4);
                product.allow_notes = Integer.parseInt(cursor.getString(5));
                product.ordering = Integer.parseInt(cursor.getString(6));
                product.published = Integer.parseInt(cursor.getString(7));

                product.photo = cursor.getString(8);
                product.tag = cursor.getString(10);
                Log.d("CM Delivery APi","GetProduct : " + product.id + " " + product.title);

                products.add(product);
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        close();
        return products;
    }

    /**
     * Matches the category as a whole comma-separated entry: category "3,15,7" is wrapped to
     * ",3,15,7,", which matches 15 through '%,15,%' but not 5, because ",5," does not occur. Offer
     * items are excluded, and only this store's rows with quantity zero or more are returned,
     * sorted by ordering.
     */
    public ArrayList<CMProduct> getProductsOfCategory(int category_id) {
        ArrayList<CMProduct> products = new ArrayList<CMProduct>();
        Log.d("CM Delivery APi","Category ID: " + category_id);
        final String MY_QUERY = "SELECT  a.*,b.quantity FROM products a  " +
                "INNER JOIN product_availability b ON  (',' || a.category || ',') " +
                "LIKE '%," + category_id + ",%'  " +
                "AND a.offer_item = 0 " +
                "AND a.id = b.productid " +
                "AND b.storeid = '" + Constants.STOREID + "' " +
                "AND b.quantity>=0 ORDER BY ordering";
        Log.d("CM Delivery APi","Query: " + MY_QUERY);
        CMProduct product;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(MY_QUERY, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                product = new CMProduct();
                product.id = Integer.parseInt(cursor.getString(0));
                product.categories = cursor.getString(1);
                product.title = cursor.getString(2);
                product.price = Double.parseDouble(cursor.getString(3));
                product.short_description = cursor.getString(4);
                product.allow_notes = Integer.parseInt(cursor.getString(5));
                product.ordering = Integer.parseInt(cursor.getString(6));
                product.published = Integer.parseInt(cursor.getString(11));
                product.photo = cursor.getString(8);
                product.offer_item = cursor.getInt(9);
                product.tag = cursor.getString(10);
                products.add(product);
            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        close();
        return products;
    }

    private String replaceTonous(String search_key) {                                   // Replace accented Greek letters with plain ones
        return search_key.replace("\u03cc","\u03bf")
                .replace("\u03ac","\u03b1")
                .replace("\u03ad","\u03b5")
                .replace("\u03ae","\u03b7")
                .replace("\u03af","\u03b9")
                .replace("\u03ce","\u03c9")
                .replace("\u03cd","\u03c5")
                .replace("\u038c","\u039f")
                .replace("\u0386","\u0391")
                .replace("\u0388","\u0395")
                .replace("\u0389","\u0397")
                .replace("\u038a","\u0399")
                .replace("\u038f","\u03a9")
                .replace("\u038e","\u03a5")
                .toLowerCase();
    }

    /**
     * Returns a cursor of _id and title for non-offer products in this store whose title contains
     * search_key, positioned on the first row. _id is the column name Android's CursorAdapter
     * requires. The caller owns the cursor and must close it.
     */
    public Cursor getProducts(String search_key) {
        String products_query =
                "SELECT  a.id as _id ,a.title FROM products a  INNER JOIN product_availability b ON " +
                        "a.offer_item = 0 " +
                        "AND a.id = b.productid " +
                        "AND b.storeid = '" + Constants.STOREID + "' " +
                        "AND b.quantity>=0 " +
                        "AND a.title LIKE ? " +
                        "ORDER BY ordering";
        Log.d("CM Delivery APi","Query: " + products_query);
        SQLiteDatabase db = this.getReadableDatabase();
        // search_key is bound inside %...%, so it matches anywhere in the title, and any % or _ in
        // the key also acts as a LIKE wildcard.
        Cursor cursor = db.rawQuery(products_query, new String[]{"%" + search_key + "%"});
        cursor.moveToFirst();
        db.close();
        return cursor;
    }
}
