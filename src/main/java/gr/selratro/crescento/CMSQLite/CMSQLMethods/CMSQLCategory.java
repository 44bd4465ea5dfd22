/*
 * Converts categories to and from rows of the categories table. One helper builds the row values
 * for both single and batch writes, and one query helper serves every read, sorting rows by
 * ordering then id. The public readers narrow that shared query with a selection: published
 * categories for listing, or a title lookup that keeps only the first match.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the categories table. Each method opens its own database handle and closes it
 * before returning.
 */
public class CMSQLCategory extends CMSQLStorage {
    public CMSQLCategory(Context context) { super(context); }

    private static final String TABLE_CATEGORIES = "categories";

    /**
     * Positions here match the constructor arguments used in query: id, title, short_description,
     * listProducts, ordering, published, photo.
     */
    private static final String[] COLUMNS = {"id", "title", "short_description", "listProducts", "ordering", "published", "photo"};

    /**
     * Shared by addCategory and addAllCategories, so both write paths store the same seven
     * columns.
     */
    private static ContentValues values(CMCategory category) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], category.id);
        values.put(COLUMNS[1], category.title);
        values.put(COLUMNS[2], category.short_description);
        // Readers call listProducts.equals(""), so a category without a list layout keeps "".
        values.put(COLUMNS[3], category.listProducts == null ? "" : category.listProducts);
        values.put(COLUMNS[4], category.ordering);
        values.put(COLUMNS[5], category.published);
        values.put(COLUMNS[6], category.photo);
        return values;
    }

    public boolean addCategory(CMCategory category) {
        return replace(TABLE_CATEGORIES, values(category));
    }

    /**
     * Inserts all categories in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllCategories(List<CMCategory> categories) {
        if (categories == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        // Each category goes through values(), so the null-to-empty listProducts rule holds for
        // batch writes too.
        for (CMCategory category : categories) rows.add(values(category));
        return replaceAll(TABLE_CATEGORIES, rows);
    }

    /**
     * Sorting by ordering then id gives a fixed order when two categories share an ordering value;
     * a null selection would read the whole table.
     */
    private ArrayList<CMCategory> query(String selection, String[] args) {
        ArrayList<CMCategory> categories = new ArrayList<CMCategory>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CATEGORIES, COLUMNS, selection, args, null, null, "ordering, id");
        if (cursor.moveToFirst()) {
            do {
                categories.add(new CMCategory(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getInt(4), cursor.getInt(5), cursor.getString(6)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return categories;
    }

    /**
     * The published categories in display (ordering) order; an empty list when there are none.
     * The arguments are not used.
     */
    public ArrayList<CMCategory> getCategorys(String order, String sort, int minid, int maxid) {
        // The condition published > 0 leaves out rows with 0 and any negative value.
        return query("published > 0", null);
    }

    /**
     * The first category with this title, or null.
     */
    public CMCategory getCategoryByTitle(String title) {
        ArrayList<CMCategory> rows = query("title = ?", new String[]{title});
        // Because of the shared sort, when several rows share a title the one with the lowest
        // ordering is returned.
        return rows.size() > 0 ? rows.get(0) : null;
    }
}
