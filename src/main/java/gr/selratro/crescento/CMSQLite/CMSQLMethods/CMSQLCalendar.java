/*
 * Stores and reads calendar rows, each a day entry with a start and a status. addCalendar writes a
 * single row through the inherited replace. getCalendarsToday fetches every row whose caldate
 * equals the given string and maps the columns back by their COLUMNS position.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMCalendar;

import java.util.ArrayList;

/**
 * Data access for the calendar table, the days whose opening differs from the weekly hours. Each
 * method opens its own database handle and closes it before returning.
 */
public class CMSQLCalendar extends CMSQLStorage {
    public CMSQLCalendar(Context context) { super(context); }

    private static final String TABLE_CALENDAR = "calendar";

    /**
     * Array positions double as the cursor indices read in getCalendarsToday: 0 id, 1 caldate, 2
     * starting, 3 status.
     */
    private static final String[] COLUMNS = {"id", "caldate", "starting", "status"};

    /**
     * Puts each field of the calendar under its column and hands the row to the inherited replace;
     * a null calendar throws before any database call.
     */
    public boolean addCalendar(CMCalendar calendar) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], calendar.id);
        values.put(COLUMNS[1], calendar.caldate);
        values.put(COLUMNS[2], calendar.starting);
        values.put(COLUMNS[3], calendar.status);
        return replace(TABLE_CALENDAR, values);
    }

    /**
     * The entries of the given day, matched as stored ("dd/MM"). An empty list when there are none.
     */
    public ArrayList<CMCalendar> getCalendarsToday(String today) {
        ArrayList<CMCalendar> calendars = new ArrayList<CMCalendar>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Matching is plain string equality, so the caller's text must match the stored text
        // exactly; "05/03" does not match "5/3". Results come ordered by id.
        Cursor cursor = db.query(TABLE_CALENDAR, COLUMNS, "caldate = ?", new String[]{today}, null, null, "id");
        // The do/while after moveToFirst reads every row, and an empty result skips the loop and
        // returns the empty list.
        if (cursor.moveToFirst()) {
            do {
                CMCalendar calendar = new CMCalendar();
                calendar.id = cursor.getInt(0);
                calendar.caldate = cursor.getString(1);
                calendar.starting = cursor.getString(2);
                calendar.status = cursor.getInt(3);
                calendars.add(calendar);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return calendars;
    }
}
