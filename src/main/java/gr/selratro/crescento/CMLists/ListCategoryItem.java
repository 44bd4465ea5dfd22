/*
 * Holds the fields of one category row, copied from a CMCategory.
 */
package gr.selratro.crescento.CMLists;

import gr.selratro.crescento.CMSQLite.CMCategory;

public class ListCategoryItem {

    public int id;
    public String title, description;
    public String listProducts;

    public void parseCMCategory(CMCategory category) {

        this.id = category.id;
        this.title = category.title;
        // The row's description takes the category's short description.
        this.description = category.short_description;
        this.listProducts = category.listProducts;
    }
}
