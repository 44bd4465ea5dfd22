/*
 * Maps attribute objects to and from rows of the attributes table. Writing builds one
 * ContentValues per attribute and hands the whole batch to the inherited replaceAll. Reading
 * queries one row by id and copies the columns back by position. Both directions index COLUMNS, so
 * its order ties the writer to the cursor reads.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the attributes table. Each method opens its own database handle and closes it
 * before returning.
 */
public class CMSQLAttribute extends CMSQLStorage {
    public CMSQLAttribute(Context context) { super(context); }

    private static final String TABLE_ATTRIBUTES = "attributes";

    /**
     * Each name's index is also the cursor position read back in getAttributeByID, so reordering
     * or inserting a name shifts every getInt and getString index below.
     */
    private static final String[] COLUMNS = {"id", "title", "label", "default_value", "attribute_values", "ordering"};

    /**
     * Inserts all attributes in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllAtrributes(List<CMAttribute> attributes) {
        if (attributes == null) return false;
        // All rows are collected before any database call, so an empty list still reaches
        // replaceAll, with zero rows.
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (CMAttribute attribute : attributes) {
            ContentValues values = new ContentValues();
            values.put(COLUMNS[0], attribute.id);
            values.put(COLUMNS[1], attribute.title);
            values.put(COLUMNS[2], attribute.label);
            values.put(COLUMNS[3], attribute.default_value);
            values.put(COLUMNS[4], attribute.attribute_values);
            values.put(COLUMNS[5], attribute.ordering);
            rows.add(values);
        }
        return replaceAll(TABLE_ATTRIBUTES, rows);
    }

    /**
     * Returns null when no attribute has this id.
     */
    public CMAttribute getAttributeByID(int id) {
        CMAttribute attribute = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is bound as a string argument; for example, id 7 becomes "7" in the "id = ?"
        // selection.
        Cursor cursor = db.query(TABLE_ATTRIBUTES, COLUMNS, "id = ?", new String[]{Integer.toString(id)}, null, null, null);
        // moveToFirst is false on an empty result, which leaves attribute null; if several rows
        // matched, only the first would be read.
        if (cursor.moveToFirst()) {
            attribute = new CMAttribute();
            attribute.id = cursor.getInt(0);
            attribute.title = cursor.getString(1);
            attribute.label = cursor.getString(2);
            attribute.default_value = cursor.getString(3);
            attribute.attribute_values = cursor.getString(4);
            attribute.ordering = cursor.getInt(5);
        }
        // The cursor is closed before the handle it came from, and the inherited close() runs
        // last.
        cursor.close();
        db.close();
        close();
        return attribute;
    }
}
