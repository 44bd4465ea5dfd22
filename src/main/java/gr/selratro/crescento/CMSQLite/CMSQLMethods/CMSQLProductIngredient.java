/*
 * Links products to ingredients in product_ingredients, with addition and removal costs and
 * quantity bounds for each link. A batch writer maps all nine fields and hands the rows to the
 * inherited replaceAll. One query helper, sorted by ordering then id, builds each link and backs
 * both readers: one returns all of a product's ingredients, the other a single product and
 * ingredient pair.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMProductIngredient;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the product_ingredients table. Each method opens its own database handle and
 * closes it before returning.
 */
public class CMSQLProductIngredient extends CMSQLStorage {
    public CMSQLProductIngredient(Context context) { super(context); }

    private static final String TABLE_PRODUCT_INGREDIENTS = "product_ingredients";

    /**
     * Indices here are the cursor positions read in query: the costs at 3 and 4 are doubles, while
     * the quantity fields at 5 to 7 and ordering at 8 are ints.
     */
    private static final String[] COLUMNS = {"id", "productid", "ingredientid", "addition_cost", "removal_cost",
            "default_quantity", "max_quantity", "min_quantity", "ordering"};

    /**
     * Inserts all rows in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllProductIngredient(List<CMProductIngredient> productIngredients) {
        if (productIngredients == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        for (CMProductIngredient productIngredient : productIngredients) {
            ContentValues values = new ContentValues();
            values.put(COLUMNS[0], productIngredient.id);
            values.put(COLUMNS[1], productIngredient.productid);
            values.put(COLUMNS[2], productIngredient.ingredientid);
            // Costs keep their fractions; for example, an addition cost of 0.5 is written and read
            // back as 0.5 through getDouble.
            values.put(COLUMNS[3], productIngredient.addition_cost);
            values.put(COLUMNS[4], productIngredient.removal_cost);
            // The default, max and min quantities are stored as given; nothing here checks that
            // min <= default <= max.
            values.put(COLUMNS[5], productIngredient.default_quantity);
            values.put(COLUMNS[6], productIngredient.max_quantity);
            values.put(COLUMNS[7], productIngredient.min_quantity);
            values.put(COLUMNS[8], productIngredient.ordering);
            rows.add(values);
        }
        return replaceAll(TABLE_PRODUCT_INGREDIENTS, rows);
    }

    /**
     * Shared by both readers, so results always come ordered by ordering, then by id.
     */
    private ArrayList<CMProductIngredient> query(String selection, String[] args) {
        ArrayList<CMProductIngredient> productIngredients = new ArrayList<CMProductIngredient>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_PRODUCT_INGREDIENTS, COLUMNS, selection, args, null, null, "ordering, id");
        if (cursor.moveToFirst()) {
            do {
                CMProductIngredient productIngredient = new CMProductIngredient();
                productIngredient.id = cursor.getInt(0);
                productIngredient.productid = cursor.getInt(1);
                productIngredient.ingredientid = cursor.getInt(2);
                productIngredient.addition_cost = cursor.getDouble(3);
                productIngredient.removal_cost = cursor.getDouble(4);
                productIngredient.default_quantity = cursor.getInt(5);
                productIngredient.max_quantity = cursor.getInt(6);
                productIngredient.min_quantity = cursor.getInt(7);
                productIngredient.ordering = cursor.getInt(8);
                productIngredients.add(productIngredient);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return productIngredients;
    }

    /**
     * The product's ingredients in ordering order; an empty list when it has none.
     */
    public ArrayList<CMProductIngredient> getProduct_Ingredients(int productId) {
        // For example, productId 4 binds "4" against productid and returns every link of that
        // product.
        return query("productid = ?", new String[]{Integer.toString(productId)});
    }

    /**
     * The product's row for this ingredient, or null.
     */
    public CMProductIngredient getProductIngredient(int productId, int ingredientId) {
        // Bound in selection order: the product id first, the ingredient id second.
        ArrayList<CMProductIngredient> rows = query("productid = ? AND ingredientid = ?",
                new String[]{Integer.toString(productId), Integer.toString(ingredientId)});
        // With several matching rows, the shared sort makes the one with the lowest ordering the
        // result.
        return rows.size() > 0 ? rows.get(0) : null;
    }
}
