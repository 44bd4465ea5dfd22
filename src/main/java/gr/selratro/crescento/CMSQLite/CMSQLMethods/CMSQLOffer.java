/*
 * Stores offers in the local SQLite offers table and reads them back as CMOffer objects, using the
 * helper connection inherited from CMSQLStorage. Writes go through addOffer for one row or
 * addAllOffers for a batch inside one transaction. The readers map result columns by position, id
 * at 0 through viewinactive at 12, so every read path depends on that column order. The list
 * readers keep only offers that are published and whose comma-separated stores field contains
 * Constants.STOREID as a whole entry.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CMSQLOffer extends CMSQLStorage {
    public  CMSQLOffer(Context context) { super(context); }
    private static final String TABLE_OFFERS = "offers";

    /**
     * Column names used by addOffer and the lookups; addAllOffers spells the same names inline in
     * its SQL, so a renamed column has to be changed in both places.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SHORT = "short_description";
    private static final String KEY_LONG = "long_description";
    private static final String KEY_TYPE = "offer_type";
    private static final String KEY_PUBLISHED = "published";
    private static final String KEY_DAYS = "offer_days";
    private static final String KEY_VALUES = "offer_values";
    private static final String KEY_PHOTO = "photo";
    private static final String KEY_REQUIRED = "required";
    private static final String KEY_STORES = "stores";
    private static final String KEY_FIRST_ORDER = "first_order";

    private static final String KEY_VIEWINACTIVE = "viewinactive";

    /**
     * Inserts every offer in one transaction, reusing one compiled statement rebound for each row
     * instead of recompiling the SQL per offer. Returns false only for a null list; an empty list
     * commits an empty transaction and returns true.
     */
    public boolean addAllOffers(List<CMOffer> offers) {
        boolean success = true;
        if (offers == null) {
            success = false;
        } else {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            String sql = "INSERT INTO " + TABLE_OFFERS +" (id, title,short_description,long_description,offer_type,published,offer_days,offer_values,photo,required,stores,first_order,viewinactive) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // The thirteen placeholders follow the column list, and the bind indices below must
            // match that order.
            SQLiteStatement statement = db.compileStatement(sql);

            for (CMOffer offer : offers) {
                // Bind the offer's fields to the insert query columns
                statement.bindLong(1, offer.id);
                // bindString rejects null, so every string field of each offer must be set; a null
                // one throws before the transaction is marked successful.
                statement.bindString(2, offer.title);
                statement.bindString(3, offer.short_description);
                statement.bindString(4, offer.long_description);
                statement.bindLong(5, offer.offer_type);
                statement.bindLong(6, offer.published);
                statement.bindString(7, offer.offer_days);
                statement.bindString(8, offer.offer_values);
                statement.bindString(9, offer.photo);
                statement.bindLong(10, offer.required);
                statement.bindString(11, offer.stores);
                // first_order is bound exactly as given here, whereas addOffer first squashes it
                // to 0 or 1.
                statement.bindLong(12, offer.first_order);
                statement.bindLong(13, offer.viewinactive);
                statement.executeInsert();
                // Resets all thirteen bound values so the next offer starts from a clean
                // statement.
                statement.clearBindings();
            }
            statement.close();
            // Marking success before endTransaction is what commits the inserts; without it
            // endTransaction rolls every row back.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            close();
        }
        return success;
    }

    /**
     * Inserts one offer through ContentValues and returns false when SQLiteDatabase.insert reports
     * -1.
     */
    public boolean addOffer(CMOffer offer) {
        boolean success = true;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_ID, offer.id);
        values.put(KEY_TITLE, offer.title);
        values.put(KEY_SHORT, offer.short_description);
        values.put(KEY_LONG, offer.long_description);
        values.put(KEY_TYPE, offer.offer_type);
        values.put(KEY_PUBLISHED, offer.published);
        values.put(KEY_DAYS, offer.offer_days);
        values.put(KEY_VALUES, offer.offer_values);
        values.put(KEY_PHOTO, offer.photo);
        values.put(KEY_REQUIRED, offer.required);
        values.put(KEY_STORES, offer.stores);
        values.put(KEY_VIEWINACTIVE, offer.viewinactive);
        // Normalizes first_order to 0 or 1 on the caller's object as well as in the row: 5 becomes
        // 1, and 0 or -2 becomes 0.
        if (offer.first_order > 0 ) {
            offer.first_order = 1;
        } else {
            offer.first_order = 0;
        }
        values.put(KEY_FIRST_ORDER, offer.first_order);
        Long result = db.insert(TABLE_OFFERS, null, values);
        db.close();
        close();
        if (result == -1) success = false;
        return success;
    }

    /**
     * Counts every row, published or not and for any store; the single COUNT(*) cell is read as
     * text and parsed.
     */
    public int getCountOfOffers() {
        SQLiteDatabase db = this.getReadableDatabase();
        String countQuery = "Select Count(*) FROM " + TABLE_OFFERS;
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count1 = Integer.parseInt(cursor.getString(0));
        cursor.close();
        db.close();
        return count1;
    }

    /**
     * Looks up by the id column; a null catalog_id throws when unboxed to int.
     */
    public CMOffer getOfferByID(Integer catalog_id) {
        return getOfferByInt(KEY_ID, catalog_id);
    }

    /**
     * field is placed in the WHERE clause as a column name, so callers must pass a real column;
     * only the value is bound. Returns null when nothing matches, otherwise builds the offer from
     * the first matching row only, with no published or store filter.
     */
    public CMOffer getOfferByInt(String field,int offerid) {
        CMOffer offer = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_OFFERS,
                OFFERS_COLUMNS,
                field+" = ?",
                new String[] {Integer.toString(offerid)},
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            close();
            return offer;
        } else {
            offer = new CMOffer();
            // Numeric columns are read as text and parsed, so a null in any of them throws
            // NumberFormatException.
            offer.id = Integer.parseInt(cursor.getString(0));
            offer.title = cursor.getString(1);
            offer.short_description = cursor.getString(2);
            offer.long_description = cursor.getString(3);
            offer.offer_type = Integer.parseInt(cursor.getString(4));
            offer.published = Integer.parseInt(cursor.getString(5));
            offer.offer_days = cursor.getString(6);
            offer.offer_values = cursor.getString(7);
            offer.photo = cursor.getString(8);
            offer.required = Integer.parseInt(cursor.getString(9));
            offer.stores = cursor.getString(10);
            String first_orderl = cursor.getString(11);
            offer.first_order = Integer.parseInt(first_orderl);
            offer.viewinactive = Integer.parseInt(cursor.getString(12));
            cursor.close();
            db.close();
            close();
        }
        return offer;
    }

    /**
     * Returns null when the table has no offers of this type, but an empty list when such offers
     * exist and none pass the store and published filter, so callers must handle both.
     */
    public ArrayList<CMOffer> getOffersByType(int offer_type) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<CMOffer> offers = new ArrayList<CMOffer>();
        Cursor cursor = db.query(TABLE_OFFERS,
                OFFERS_COLUMNS,
                KEY_TYPE+" = ?",
                new String[] {Integer.toString(offer_type)},
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            db.close();
            close();
            return null;
        } else {

            do {
                CMOffer offer = new CMOffer();
                offer.id = Integer.parseInt(cursor.getString(0));
                offer.title = cursor.getString(1);
                offer.short_description = cursor.getString(2);
                offer.long_description = cursor.getString(3);
                offer.offer_type = Integer.parseInt(cursor.getString(4));
                offer.published = Integer.parseInt(cursor.getString(5));
                offer.offer_days = cursor.getString(6);
                offer.offer_values = cursor.getString(7);
                offer.photo = cursor.getString(8);
                offer.required = Integer.parseInt(cursor.getString(9));
                offer.stores = cursor.getString(10);
                String all_vals = offer.stores;
                String first_orderl = cursor.getString(11);
                offer.first_order = Integer.parseInt(first_orderl);
                // Whole entries are compared: with STOREID 4, stores "2,4,9" keeps the offer while
                // "14,40" does not, since neither "14" nor "40" equals "4".
                List<String> items = Arrays.asList(all_vals.split(","));
                String viewinactive = cursor.getString(12);
                offer.viewinactive = Integer.parseInt(viewinactive);
                if (items.contains("" + Constants.STOREID) && offer.published>0) {
                    offers.add(offer);
                }
            } while (cursor.moveToNext());
            cursor.close();
            db.close();
            close();
        }
        return offers;
    }

    /**
     * Reads offers with id greater than minid. When maxid is non-zero, at most maxid - minid rows
     * are read: minid 10 and maxid 30 read up to 20 rows with id above 10. That limit applies
     * before the store and published filter, so fewer offers may come back.
     */
    public ArrayList<CMOffer> getOffers(String order,String sort, int minid, int maxid) {
        ArrayList<CMOffer> offers = new ArrayList<CMOffer>();
        String sLimit = null;
        if (maxid != 0) {
            sLimit = (maxid - minid) + "";
        }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_OFFERS,
                OFFERS_COLUMNS,
                KEY_ID+" > ?",
                new String[] {Integer.toString(minid)},
                null,
                null,
                null,
                sLimit);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                CMOffer offer = new CMOffer();
                offer.id = Integer.parseInt(cursor.getString(0));
                offer.title = cursor.getString(1);
                offer.short_description = cursor.getString(2);
                offer.long_description = cursor.getString(3);
                offer.offer_type = Integer.parseInt(cursor.getString(4));
                offer.published = Integer.parseInt(cursor.getString(5));
                offer.offer_days = cursor.getString(6);
                offer.offer_values = cursor.getString(7);
                offer.photo = cursor.getString(8);
                offer.required = Integer.parseInt(cursor.getString(9));
                offer.stores = cursor.getString(10);
                List<String> items = Arrays.asList(offer.stores.split(","));
                String first_orderl = cursor.getString(11);
                // Unlike the other readers, a null first_order is treated as 0 instead of failing
                // the parse.
                if (first_orderl == null) {
                    first_orderl = "0";
                }
                offer.first_order = Integer.parseInt(first_orderl);
                String viewinactive = cursor.getString(12);
                offer.viewinactive = Integer.parseInt(viewinactive);
                if (items.contains("" + Constants.STOREID) && offer.published>0) {
                    offers.add(offer);
                }

            } while (cursor.moveToNext());
        }
        db.close();
        cursor.close();
        close();
        return offers;
    }

}
