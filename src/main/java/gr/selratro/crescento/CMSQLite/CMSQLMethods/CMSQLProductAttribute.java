/*
 * Links products to attributes through rows of product_attributes, each with its own default
 * value, value list and ordering. A batch writer hands all rows to the inherited replaceAll. One
 * query helper, sorted by ordering then id, backs both readers, which narrow it to one product or
 * to one product and attribute pair.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMProductAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the product_attributes table. Each method opens its own database handle and
 * closes it before returning.
 */
public class CMSQLProductAttribute extends CMSQLStorage {
    public CMSQLProductAttribute(Context context) { super(context); }

    private static final String TABLE_PRODUCT_ATTRIBUTES = "product_attributes";

    /**
     * attribute_values sits last here, at index 5, while default_value is at index 3; the put keys
     * and cursor getters below follow these indices, not the column order used for the attributes
     * table.
     */
    private static final String[] COLUMNS = {"id", "product", "attribute", "default_value", "ordering", "attribute_values"};

    /**
     * Inserts all rows in one transaction. A null list returns false without touching the
     * database.
     */
    public boolean addAllProductAttribute(List<CMProductAttribute> productAttributes) {
        if (productAttributes == null) return false;
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        // Each element becomes one row, in list order, and all conversion finishes before the
        // database is used.
        for (CMProductAttribute productAttribute : productAttributes) {
            ContentValues values = new ContentValues();
            values.put(COLUMNS[0], productAttribute.id);
            values.put(COLUMNS[1], productAttribute.product);
            values.put(COLUMNS[2], productAttribute.attribute);
            values.put(COLUMNS[3], productAttribute.default_value);
            values.put(COLUMNS[4], productAttribute.ordering);
            values.put(COLUMNS[5], productAttribute.attribute_values);
            rows.add(values);
        }
        return replaceAll(TABLE_PRODUCT_ATTRIBUTES, rows);
    }

    /**
     * Shared by both readers, so every result is sorted by ordering, and by id when ordering
     * values are equal.
     */
    private ArrayList<CMProductAttribute> query(String selection, String[] args) {
        ArrayList<CMProductAttribute> productAttributes = new ArrayList<CMProductAttribute>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_PRODUCT_ATTRIBUTES, COLUMNS, selection, args, null, null, "ordering, id");
        if (cursor.moveToFirst()) {
            do {
                CMProductAttribute productAttribute = new CMProductAttribute();
                productAttribute.id = cursor.getInt(0);
                productAttribute.product = cursor.getInt(1);
                productAttribute.attribute = cursor.getInt(2);
                productAttribute.default_value = cursor.getString(3);
                productAttribute.ordering = cursor.getInt(4);
                productAttribute.attribute_values = cursor.getString(5);
                productAttributes.add(productAttribute);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return productAttributes;
    }

    /**
     * The product's attributes in ordering order; an empty list when it has none.
     */
    public ArrayList<CMProductAttribute> getProduct_Attributes(int productId) {
        // For example, productId 12 selects the rows whose product column equals "12".
        return query("product = ?", new String[]{Integer.toString(productId)});
    }

    /**
     * The product's row for this attribute, or null.
     */
    public CMProductAttribute getProductAttribute(int productId, int attributeId) {
        // The two ids are bound in selection order: product first, then attribute.
        ArrayList<CMProductAttribute> rows = query("product = ? AND attribute = ?",
                new String[]{Integer.toString(productId), Integer.toString(attributeId)});
        // If the pair appears more than once, the shared sort makes the row with the lowest
        // ordering win.
        return rows.size() > 0 ? rows.get(0) : null;
    }
}
