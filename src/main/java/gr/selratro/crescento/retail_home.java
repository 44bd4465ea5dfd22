/*
 * Search fragment that wires a support SearchView to a SearchAdapter over a product Cursor. Every
 * non-empty query text, typed or submitted, is passed to CMSQLProduct.getProducts, and the result
 * replaces the adapter's cursor. Tapping a row opens AddToCart for that product through the
 * MainActivity held in MainActivity.con. The rest of onCreateView restyles the SearchView's
 * internal text field and icon and, after layout, expands it without focus.
 */
package gr.selratro.crescento;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import gr.selratro.crescento.CMLists.SearchAdapter;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;

/**
 * Product search. Typing or submitting a query loads matching products from the local table into
 * the list.
 */
public class retail_home extends BaseFragment {
    SearchAdapter customAdapter;
    CMSQLProduct cmsqlproduct;
    /**
     * The latest cursor handed to the adapter, replaced on each query.
     */
    Cursor cursor;
    public static retail_home newInstance() {
        Bundle args = new Bundle();
        retail_home fragment = new retail_home();
        fragment.setArguments(args);

        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass's return value is ignored, and view is set from the layout inflated
        // below.
        super.onCreateView(inflater, container, savedInstanceState);
        con = getActivity();
        view = inflater.inflate(R.layout.layout_search_view, container, false);
        cmsqlproduct = new CMSQLProduct(con);

            // getSearchableInfo returns the searchable configuration declared for this activity,
            // or null if there is none.
            final SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView search = (SearchView) view.findViewById(R.id.search_view);
        // Ties the SearchView to the activity's searchable configuration.
        search.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));

        // Reaches into the SearchView's internal views by their support library ids to restyle the
        // text field and the icon.
        EditText searchEditText = (EditText) search.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(ContextCompat.getColor(con, R.color.EditTextColor));
        searchEditText.setHintTextColor(ContextCompat.getColor(con, R.color.EditTextColor));
        searchEditText.setBackgroundColor(ContextCompat.getColor(con, R.color.EditTextBG));
        searchEditText.setHint(R.string.search_product);
        ImageView searchMagIcon = (ImageView) search.findViewById(R.id.search_mag_icon);
        searchMagIcon.setImageResource(R.drawable.ic_action_search_white);
        // A drawable loaded separately from the icon's image resource, then tinted and set as the
        // text field's left compound drawable.
        Drawable searchIcon = ContextCompat.getDrawable(getActivity(),R.drawable.ic_action_search_white);
        // Tints the icon to match the text colour.
        searchIcon.setColorFilter(ContextCompat.getColor(con, R.color.EditTextColor), PorterDuff.Mode.SRC_ATOP);
        // ImageView.setColorFilter(int) uses SRC_ATOP, the same mode as the drawable tint above.
        searchMagIcon.setColorFilter( ContextCompat.getColor(con, R.color.EditTextColor));
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, null, null);


        // The adapter starts with no cursor, so the list stays empty until the first non-empty
        // query.
        cursor = null;
        // Flags 0 turn off automatic requery and content observing, so the list changes only
        // through changeCursor.
        customAdapter = new  SearchAdapter(con, cursor, 0);
        ListView listView = (ListView) findViewById(R.id.search_items);
        listView.setAdapter(customAdapter);

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // An empty query leaves the previous results on screen.
                if (s.length() != 0) {
                    // Unlike the typed path, a null result from getProducts is passed on here,
                    // which empties the list.
                    cursor = cmsqlproduct.getProducts(s);
                    customAdapter.changeCursor(cursor);
                }
                // Returning false lets the SearchView run its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Clearing the text to empty also leaves the last results listed.
                if (s.length() != 0) {
                     cursor = cmsqlproduct.getProducts(s);
                    // A null result keeps the previous results in place; a new one closes them.
                    if (cursor != null) {
                        customAdapter.changeCursor(cursor);
                    }
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Logs the row id before opening AddToCart. Navigation goes through the static
                // MainActivity.con rather than getActivity(), so that field must hold the current
                // MainActivity.
                Log.d("CM Delivery APi", "ID: "+id);

                // The row id from the cursor adapter is used as the product id. Ids above the int
                // range would be truncated.
                int product_id = (int) id;
                ((MainActivity)MainActivity.con).replaceFragment(AddToCart.newInstance(-1, null, product_id ));
            }
        });

        // Posted so it runs after layout. Expanding the view requests focus, and clearing focus
        // keeps the keyboard from opening.
        view.post(new Runnable() {
            @Override
            public void run() {
                // setIconified(false) expands the field, the step that takes focus.
                search.setIconified(false);
                search.clearFocus();
            }
        });

        return view;

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
