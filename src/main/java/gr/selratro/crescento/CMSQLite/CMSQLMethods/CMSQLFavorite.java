/*
 * Keeps the user's favorite products as rows of id and product_id. Adding writes through the
 * inherited replace and leaves out the id when it is not positive. Reading returns all rows in id
 * order. Deletion goes by product, so every favorite of one product is removed at once.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMFavorite;

import java.util.ArrayList;

/**
 * Data access for the favorites table. Each method opens its own database handle and closes it
 * before returning.
 */
public class CMSQLFavorite extends CMSQLStorage {
    public CMSQLFavorite(Context context) { super(context); }

    private static final String TABLE_FAVORITES = "favorites";

    private static final String KEY_ID = "id";
    private static final String KEY_PRODUCT_ID = "product_id";

    /**
     * A favorite without a server id (0) gets a new local id.
     */
    public boolean addFavorite(CMFavorite favorite) {
        ContentValues values = new ContentValues();
        // A negative id is treated like 0 here: the id column is left out of the row.
        if (favorite.id > 0) {
            values.put(KEY_ID, favorite.id);
        }
        values.put(KEY_PRODUCT_ID, favorite.product_id);
        return replace(TABLE_FAVORITES, values);
    }

    /**
     * Every favorite in id order; an empty list when there are none. The arguments are not used.
     */
    public ArrayList<CMFavorite> getFavorites(String order, String sort, int minid, int maxid) {
        ArrayList<CMFavorite> favorites = new ArrayList<CMFavorite>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the two columns are read, in the order the CMFavorite constructor takes them: id,
        // then product id.
        Cursor cursor = db.query(TABLE_FAVORITES, new String[]{KEY_ID, KEY_PRODUCT_ID}, null, null, null, null, KEY_ID);
        if (cursor.moveToFirst()) {
            do {
                favorites.add(new CMFavorite(cursor.getInt(0), cursor.getInt(1)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return favorites;
    }

    /**
     * Removes the favorites of this product (by product_id, not by the favorite's id).
     */
    public boolean deleteFavoriteByProductID(int productId) {
        SQLiteDatabase db = this.getWritableDatabase();
        // delete returns the number of rows removed, so a product with no favorites gives 0 and
        // false, while several rows for one product are all removed.
        int rows = db.delete(TABLE_FAVORITES, KEY_PRODUCT_ID + " = ?", new String[]{Integer.toString(productId)});
        db.close();
        close();
        return rows > 0;
    }
}
