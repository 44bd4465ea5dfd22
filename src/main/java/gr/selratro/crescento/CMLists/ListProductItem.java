/*
 * Holds the fields a product row shows, copied from a CMProduct, with description taken from
 * short_description.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;

import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;

/**
 * Row model copied from a CMProduct.
 */
public class ListProductItem {

    public int id;
    public String title, description, photo;
    public double price;

    /**
     * Loads the product from any store. Returns 0 when it exists and -1 when it has been deleted.
     */
    public int parseCMProduct(Context context, int productid) {
        return parseCMProduct(new CMSQLProduct(context).getProductByInt(productid));
    }

    public int parseCMProduct(CMProduct product) {
        // On -1 no field is touched, so the item keeps id 0, null strings and price 0.
        if (product == null)
            return -1;
        this.id = product.id;
        this.title = product.title;
        this.description = product.short_description;
        this.photo = product.photo;
        this.price = product.price;
        return 0;
    }
}
