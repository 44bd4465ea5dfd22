/*
 * onCreateView adds one clickable title per category to the strip, tagged with the category id,
 * and chooses the category to start with. selectCategory records the choice, highlights the
 * matching title and loads that category's products into the list. Highlighting and the saved
 * selection both rely on the tag being equal to category.id.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMCategory;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCategory;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

/**
 * Catalog with the categories in a horizontal strip and the products of the selected one below.
 * MainActivity.horizontal_active_menu keeps the selected category id across reloads; -1 selects
 * the first category.
 */
public class HorizontalListCategories extends BaseFragment {

    Context con;
    /**
     * Kept so that later category clicks can pass it to ListProducts.loadProducts.
     */
    LayoutInflater inflater;
    ListView listview;
    LinearLayout strip;

    public static HorizontalListCategories newInstance() {
        Bundle args = new Bundle();
        HorizontalListCategories fragment = new HorizontalListCategories();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        this.inflater = inflater;
        view = inflater.inflate(R.layout.horizontal_categories, container, false);
        listview = (ListView) findViewById(R.id.listview);
        strip = (LinearLayout) findViewById(R.id.categories);

        ArrayList<CMCategory> list = new CMSQLCategory(con).getCategorys("", "", 0, 0);
        CMCategory selected = null;
        // The strip follows the order the categories come back from CMSQLCategory.
        for (final CMCategory category : list) {
            TextView title = (TextView) inflater.inflate(R.layout.horizontal_category_item, strip, false);
            title.setText(category.title);
            title.setTag(category.id);
            RobotoFont.setRobotoFontBold(con, title);
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectCategory(category);
                }
            });
            strip.addView(title);
            // Restores the category saved in horizontal_active_menu. With -1, or an id that no
            // longer exists, nothing matches and the first category is used.
            if (category.id == MainActivity.horizontal_active_menu)
                selected = category;
        }
        if (selected == null && list.size() > 0)
            selected = list.get(0);
        // With no categories, nothing is selected and the product list stays empty.
        if (selected != null)
            selectCategory(selected);

        // Passes the screen's store spinner to MainActivity.
        MainActivity.storesEnabled((Spinner) findViewById(R.id.value));
        return view;
    }

    private void selectCategory(CMCategory category) {
        // Saved first, so that a reload of this screen comes back to the same category.
        MainActivity.horizontal_active_menu = category.id;
        // Every title is repainted: only the one whose tag equals the id gets BasketBG, all the
        // others NoBG.
        for (int i = 0; i < strip.getChildCount(); i++) {
            View title = strip.getChildAt(i);
            title.setBackgroundColor(ContextCompat.getColor(con,
                    title.getTag().equals(category.id) ? R.color.BasketBG : R.color.NoBG));
        }
        // listProducts holds the list type as text; an empty value uses MainActivity.productsList.
        int listType = category.listProducts.equals("") ? MainActivity.productsList : Integer.parseInt(category.listProducts);
        ListProducts.loadProducts(getActivity(), listview, inflater, category.id, listType);
    }
}
