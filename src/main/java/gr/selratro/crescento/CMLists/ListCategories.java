/*
 * Shows the product categories in a list and opens a category's products when a row is tapped.
 * onCreateView inflates the shared list layout, calls loadList, then sets the click listener.
 * loadList sets the header and reads every category on a worker thread. It wraps each category in
 * a ListCategoryItem and posts the adapter back to the UI thread. On a tap, the main activity
 * swaps in ListProducts for the tapped category id.
 */
package gr.selratro.crescento.CMLists;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMCategory;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCategory;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

public class ListCategories extends BaseFragment {

    LayoutInflater inflater;
    /**
     * One row per category, in database order. It is filled on the loading thread and handed to
     * the adapter.
     */
    private ArrayList<ListCategoryItem> data;

    /**
     * Categories grouped two per entry, so it holds half as many entries as data, rounded up.
     */
    private ArrayList<LandListCategoryItem> land_data;
    private boolean flag = false;
    private ListView listview;

    public Context con;


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static ListCategories newInstance() {
        Bundle args = new Bundle();
        ListCategories fragment = new ListCategories();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.inflater = inflater;
        // loadList uses this both as the Context for the database read and as the Activity that
        // posts back to the UI thread, so it must be set before loadList runs.
        con = getActivity();
        view = inflater.inflate(R.layout.activity_list, container, false);
        listview = (ListView) findViewById(R.id.listview);
        loadList();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, final View view,
                                                                    int position, long id) {
                                                // An empty listProducts string falls back to
                                                // MainActivity.productsList. Any other value goes
                                                // through Integer.parseInt, which throws
                                                // NumberFormatException if the text is not a whole
                                                // number.
                                                ListCategoryItem item = (ListCategoryItem) parent
                                                        .getItemAtPosition(position);
                                                ((MainActivity) MainActivity.con).replaceFragment(ListProducts
                                                        .newInstance(item.id,
                                                        (item.listProducts.equals("") ? MainActivity.productsList
                                                                : Integer.parseInt(item.listProducts))));
                                            }
                                        }
        );
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void loadList() {
        TextView listheader = (TextView) findViewById(R.id.listheader);
        RobotoFont.setRobotoFontBold(con, listheader);
        listheader.setText(getResources().getString(R.string.header_categories));

        new Thread() {
            public void run() {
                // The database read runs on this worker thread, not on the UI thread.
                ArrayList<CMCategory> list = new CMSQLCategory(con.getApplicationContext()).getCategorys("", "", 0, 0);
                data = new ArrayList<ListCategoryItem>();
                land_data = new ArrayList<LandListCategoryItem>();
                int list_size = list.size();
                for (int i = 0; i < list_size; i++) {
                    ListCategoryItem temp = new ListCategoryItem();
                    LandListCategoryItem land_temp = new LandListCategoryItem();

                    // Even indices start a pair. With five categories: i=0 pairs 0 and 1, i=2
                    // pairs 2 and 3, and i=4 pairs 4 with null. land_data ends with three entries
                    // while data has five.
                    if (i % 2 == 0) {
                        if (i + 1 < list.size()) {
                            land_temp.parseCMCategory(list.get(i), list.get(i + 1));
                        } else {
                            land_temp.parseCMCategory(list.get(i), null);
                        }
                        land_data.add(land_temp);
                    }
                    temp.parseCMCategory(list.get(i));
                    data.add(temp);
                }

                ((Activity) con).runOnUiThread(new Runnable() {
                    public void run() {
                        // The adapter is built and attached here, on the UI thread, because
                        // setAdapter changes the ListView.
                        ListCategoryItemAdapter adapter = new ListCategoryItemAdapter(con,
                                R.layout.category_item, data, inflater);
                        listview.setAdapter(adapter);
                    }
                });
            }
        }.start();
    }
}
