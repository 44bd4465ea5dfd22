/*
 * Converts CMSetting objects to rows of the settings table and back, and runs the lookups on that
 * table. values builds a row for writing, and the add methods pass it to the base class's replace
 * or replaceAll. read turns the current cursor row back into an object, and both lookups call it.
 * The column order in COLUMNS must match the indexes read uses. Every public method closes both
 * the handle and the helper before it returns, so no open database is carried from one call to the
 * next.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the settings table. The model's group is stored in setting_group. Each method
 * opens its own database handle and closes it before returning.
 */
public class CMSQLSetting extends CMSQLStorage {
    public CMSQLSetting(Context context) { super(context); }

    private static final String TABLE_SETTINGS = "settings";

    private static final String KEY_ID = "id";
    private static final String KEY_GROUP = "setting_group";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    /**
     * Positions here are the indexes read relies on: 0 id, 1 group, 2 name, 3 value.
     */
    private static final String[] COLUMNS = {KEY_ID, KEY_GROUP, KEY_NAME, KEY_VALUE};

    /**
     * The row includes id, and id is the table's primary key, so replace overwrites a stored row
     * with that id instead of adding a second one.
     */
    private static ContentValues values(CMSetting setting) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, setting.id);
        values.put(KEY_GROUP, setting.group);
        values.put(KEY_NAME, setting.name);
        values.put(KEY_VALUE, setting.value);
        return values;
    }

    /**
     * Expects a cursor built from COLUMNS that already sits on a row; it reads by index and never
     * moves the cursor.
     */
    private static CMSetting read(Cursor cursor) {
        CMSetting setting = new CMSetting();
        setting.id = cursor.getInt(0);
        setting.group = cursor.getString(1);
        setting.name = cursor.getString(2);
        setting.value = cursor.getString(3);
        return setting;
    }

    /**
     * A setting sent again under the same id replaces the stored one.
     */
    public boolean addSetting(CMSetting setting) {
        // Returns false only when the insert reports -1.
        return replace(TABLE_SETTINGS, values(setting));
    }

    /**
     * Inserts all settings in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllSettings(List<CMSetting> settings) {
        if (settings == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (CMSetting setting : settings) rows.add(values(setting));
        // An empty list still opens and commits a transaction with nothing in it, and returns
        // true.
        return replaceAll(TABLE_SETTINGS, rows);
    }

    /**
     * Deletes only the rows whose setting_group is exactly "system"; rows of every other group
     * stay.
     */
    public void removeSystemSettings() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SETTINGS, KEY_GROUP + " = ?", new String[]{"system"});
        db.close();
        close();
    }

    /**
     * Looks the name up in every group. Returns null when no setting has this name.
     */
    public CMSetting getSettingByName(String name) {
        CMSetting setting = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordered by id, so when several groups hold the same name the row with the lowest id
        // wins; for example, ids 4 and 9 both named "x" give row 4.
        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, KEY_NAME + " = ?", new String[]{name}, null, null, KEY_ID);
        // On an empty result moveToFirst is false and setting stays null.
        if (cursor.moveToFirst()) {
            setting = read(cursor);
        }
        cursor.close();
        db.close();
        close();
        return setting;
    }

    /**
     * The setting's value, or defaultValue when no setting has this name.
     */
    public String getSettingByName(String name, String defaultValue) {
        CMSetting setting = getSettingByName(name);
        // Only a missing row falls back; a stored row whose value column is null still returns
        // null.
        return setting == null ? defaultValue : setting.value;
    }

    /**
     * field is concatenated into the WHERE clause as a column name; only the value is bound.
     * Returns the rows in id order, or null, not an empty list, when no row matches.
     */
    public ArrayList<CMSetting> getSettings(String field, String value) {
        ArrayList<CMSetting> settings = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SETTINGS, COLUMNS, field + " = ?", new String[]{value}, null, null, KEY_ID);
        if (cursor.moveToFirst()) {
            // The list is created only once a first row exists, which is why no match gives null.
            settings = new ArrayList<CMSetting>();
            do {
                settings.add(read(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return settings;
    }
}
