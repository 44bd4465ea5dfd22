/*
 * One row item of the landscape list, built by converting each category through ListCategoryItem.
 */
package gr.selratro.crescento.CMLists;

import gr.selratro.crescento.CMSQLite.CMCategory;

/**
 * Two categories side by side for the landscape list. second stays null when the first one is the
 * last category.
 */
public class LandListCategoryItem {

    public ListCategoryItem first, second;

    /**
     * category1 must not be null; with a null category2, second is left as it was, which is null
     * on a new item.
     */
    public void parseCMCategory(CMCategory category1, CMCategory category2) {
        first = new ListCategoryItem();
        first.parseCMCategory(category1);
        if (category2 != null) {
            second = new ListCategoryItem();
            second.parseCMCategory(category2);
        }
    }
}
