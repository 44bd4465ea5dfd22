/*
 * Stores CMWorkingHour rows and reads back the published ones for the store in Constants.STOREID,
 * grouped by a number made from each row's type and day. Writes go through the base class's
 * replace and replaceAll. Reading builds each object from the cursor by column index and files it
 * under its key. Constants.STOREID is read when the query runs, so it must already hold the
 * current store when getWorkingHours is called.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMWorkingHour;
import gr.selratro.crescento.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data access for the working table. Each method opens its own database handle and closes it
 * before returning.
 */
public class CMSQLWorkingHour extends CMSQLStorage {
    public CMSQLWorkingHour(Context context) { super(context); }

    private static final String TABLE_WORKING = "working";

    /**
     * values and the constructor call in getWorkingHours both rely on this index order.
     */
    private static final String[] COLUMNS = {"id", "storeid", "type", "day", "from_time", "to_time", "ordering", "published"};

    private static ContentValues values(CMWorkingHour workingHour) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], workingHour.id);
        values.put(COLUMNS[1], workingHour.storeid);
        values.put(COLUMNS[2], workingHour.type);
        values.put(COLUMNS[3], workingHour.day);
        values.put(COLUMNS[4], workingHour.from_time);
        values.put(COLUMNS[5], workingHour.to_time);
        values.put(COLUMNS[6], workingHour.ordering);
        values.put(COLUMNS[7], workingHour.published);
        return values;
    }

    public boolean addWorkingHour(CMWorkingHour workingHour) {
        return replace(TABLE_WORKING, values(workingHour));
    }

    /**
     * Inserts all rows in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllWorking(List<CMWorkingHour> workingHours) {
        // An empty list commits a transaction with nothing in it and returns true.
        if (workingHours == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (CMWorkingHour workingHour : workingHours) rows.add(values(workingHour));
        return replaceAll(TABLE_WORKING, rows);
    }

    /**
     * The published hours of the current store, keyed type*7+day (day 1 is Monday): type 0
     * delivery gives keys 1-7, type 1 takeaway 8-14, type 2 (both) 15-21. Each list is in time
     * order, so its last element is the day's last slot. An empty map when the store has none.
     */
    public HashMap<Integer, ArrayList<CMWorkingHour>> getWorkingHours() {
        HashMap<Integer, ArrayList<CMWorkingHour>> lists = new HashMap<Integer, ArrayList<CMWorkingHour>>();
        SQLiteDatabase db = this.getReadableDatabase();
        // published > 0 leaves out rows whose published is 0 or negative.
        Cursor cursor = db.query(TABLE_WORKING, COLUMNS, "storeid = ? AND published > 0",
                new String[]{Integer.toString(Constants.STOREID)}, null, null, "type, day, from_time, ordering");
        if (cursor.moveToFirst()) {
            do {
                CMWorkingHour workingHour = new CMWorkingHour(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3),
                        cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7));
                // For example, type 1 on day 3 gives 1*7+3 = 10.
                int key = workingHour.type * 7 + workingHour.day;
                // The first row for a key creates its list. The sort order means each list fills
                // in time order.
                if (!lists.containsKey(key)) {
                    lists.put(key, new ArrayList<CMWorkingHour>());
                }
                lists.get(key).add(workingHour);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return lists;
    }
}
