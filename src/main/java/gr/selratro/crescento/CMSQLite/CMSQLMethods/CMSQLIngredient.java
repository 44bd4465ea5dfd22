/*
 * Saves and loads rows of the ingredients table. The batch writer turns each ingredient into a row
 * keyed by the COLUMNS names and passes the rows to the inherited replaceAll. The lookup reads one
 * row by id and builds the ingredient through its constructor, in COLUMNS order.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMIngredient;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the ingredients table. Each method opens its own database handle and closes it
 * before returning.
 */
public class CMSQLIngredient extends CMSQLStorage {
    public CMSQLIngredient(Context context) { super(context); }

    private static final String TABLE_INGREDIENTS = "ingredients";

    /**
     * The column order here must match both the put keys in addAllIngredient and the constructor
     * argument order in getIngredientByID: id, title, photo, short_description, ordering,
     * published.
     */
    private static final String[] COLUMNS = {"id", "title", "photo", "short_description", "ordering", "published"};

    /**
     * Inserts all ingredients in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllIngredient(List<CMIngredient> ingredients) {
        if (ingredients == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        // Rows are built in list order, all before any database call.
        for (CMIngredient ingredient : ingredients) {
            ContentValues values = new ContentValues();
            values.put(COLUMNS[0], ingredient.id);
            values.put(COLUMNS[1], ingredient.title);
            values.put(COLUMNS[2], ingredient.photo);
            values.put(COLUMNS[3], ingredient.short_description);
            values.put(COLUMNS[4], ingredient.ordering);
            values.put(COLUMNS[5], ingredient.published);
            rows.add(values);
        }
        return replaceAll(TABLE_INGREDIENTS, rows);
    }

    /**
     * Returns null when no ingredient has this id.
     */
    public CMIngredient getIngredientByID(int id) {
        CMIngredient ingredient = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // No sort order is given, and only the first row returned is used.
        Cursor cursor = db.query(TABLE_INGREDIENTS, COLUMNS, "id = ?", new String[]{Integer.toString(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            // ordering and published are read as ints; the other fields after id are read as text.
            ingredient = new CMIngredient(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getInt(5));
        }
        cursor.close();
        db.close();
        close();
        return ingredient;
    }
}
