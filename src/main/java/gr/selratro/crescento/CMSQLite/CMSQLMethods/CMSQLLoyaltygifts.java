/*
 * Stores the loyalty gifts and lists the published ones. The batch writer maps each gift's six
 * fields to columns and hands the rows to the inherited replaceAll. The reader filters on
 * published, sorts by ordering then id, and maps the columns back by position.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMLoyaltygift;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the loyaltygifts table, the gifts that loyalty points buy. Each method opens
 * its own database handle and closes it before returning.
 */
public class CMSQLLoyaltygifts extends CMSQLStorage {
    public CMSQLLoyaltygifts(Context context) { super(context); }

    private static final String TABLE_GIFTS = "loyaltygifts";

    /**
     * Positions here are the cursor indices read in getLoyaltygifts, so points sits at index 3 and
     * is read as a double.
     */
    private static final String[] COLUMNS = {"id", "productid", "product_title", "points", "ordering", "published"};

    /**
     * Inserts all gifts in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllLoyaltygifts(List<CMLoyaltygift> gifts) {
        if (gifts == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        // Every gift is converted before the database is touched, so the whole batch reaches
        // replaceAll at once.
        for (CMLoyaltygift gift : gifts) {
            ContentValues values = new ContentValues();
            values.put(COLUMNS[0], gift.id);
            values.put(COLUMNS[1], gift.productid);
            values.put(COLUMNS[2], gift.product_title);
            values.put(COLUMNS[3], gift.points);
            values.put(COLUMNS[4], gift.ordering);
            values.put(COLUMNS[5], gift.published);
            rows.add(values);
        }
        return replaceAll(TABLE_GIFTS, rows);
    }

    /**
     * The published gifts in ordering order; an empty list when there are none.
     */
    public ArrayList<CMLoyaltygift> getLoyaltygifts() {
        ArrayList<CMLoyaltygift> gifts = new ArrayList<CMLoyaltygift>();
        SQLiteDatabase db = this.getReadableDatabase();
        // published > 0 drops rows with 0 or a negative value, and the secondary sort on id orders
        // gifts that share an ordering value.
        Cursor cursor = db.query(TABLE_GIFTS, COLUMNS, "published > 0", null, null, null, "ordering, id");
        if (cursor.moveToFirst()) {
            do {
                CMLoyaltygift gift = new CMLoyaltygift();
                gift.id = cursor.getInt(0);
                gift.productid = cursor.getInt(1);
                gift.product_title = cursor.getString(2);
                // getDouble keeps fractional points; for example, a stored 12.5 comes back as 12.5
                // rather than 12.
                gift.points = cursor.getDouble(3);
                gift.ordering = cursor.getInt(4);
                gift.published = cursor.getInt(5);
                gifts.add(gift);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return gifts;
    }
}
