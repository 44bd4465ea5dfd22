/*
 * Lists the user's favorite products, and a long press removes one. onCreateView inflates the
 * shared list layout, calls loadList and installs a long-press listener. The listener clears the
 * favorite through ListProductItemAdapter.setFavorite and reloads. loadList sets the header and
 * description, then reads favorites on a worker thread. It deletes favorites whose product no
 * longer parses. On the UI thread it attaches either a product adapter or an empty-message
 * adapter.
 */
package gr.selratro.crescento.CMLists;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMFavorite;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLFavorite;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

public class ListFavorites extends BaseFragment {

    LayoutInflater inflater;
    /**
     * Set in onCreateView before loadList. It is used for the database, for resources and as the
     * Activity for runOnUiThread.
     */
    Context con;
    private ListView listview;

    public static ListFavorites newInstance() {
        Bundle args = new Bundle();
        ListFavorites fragment = new ListFavorites();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        con = getActivity();
        this.inflater = inflater;
        view = inflater.inflate(R.layout.activity_list, container, false);
        listview = (ListView) findViewById(R.id.listview);
        // Long clicks are on from the start. loadList turns them off again when there is nothing
        // to show.
        listview.setLongClickable(true);
        loadList();
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                                                @Override
                                                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                                               int position, long id) {
                                                    // The cast holds only while the product adapter is
                                                    // attached. In the empty state rows are Strings, and
                                                    // loadList turns long clicks off.
                                                    ListProductItem item = (ListProductItem) parent
                                                            .getItemAtPosition(position);
                                                    Log.d("Favorite", "Remove favorite product with id: " + item.id);
                                                    ListProductItemAdapter.setFavorite(con, item.id, false);
                                                    // A full reload starts a new worker thread, so the
                                                    // removed product disappears once that load
                                                    // finishes.
                                                    loadList();
                                                    return true;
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
        TextView listdescription = (TextView) findViewById(R.id.listdescription);
        listdescription.setVisibility(View.VISIBLE);
        RobotoFont.setRobotoFontBold(con, listheader);
        RobotoFont.setRobotoFontMedium(con, listdescription);
        listheader.setText(getResources().getString(R.string.header_favoriteproducts));
        listdescription.setText(getResources().getString(R.string.header_favoriteproducts_desc));

        new Thread() {
            public void run() {
                // One helper serves both the read and the deletion of stale favorites below.
                CMSQLFavorite sqlfavorite = new CMSQLFavorite(con.getApplicationContext());
                ArrayList<CMFavorite> list = sqlfavorite.getFavorites("", "", 0, 0);
                // Each load fills its own list, so a reload after a long press shares no rows with
                // a load still running.
                final ArrayList<ListProductItem> data = new ArrayList<ListProductItem>();
                for (CMFavorite product : list) {
                    ListProductItem temp = new ListProductItem();
                    // A result of 0 means the product was found. Any other value is treated as a
                    // deleted product, and its favorite row is removed from the database. Example:
                    // three favorites where the second product is gone show two rows and leave two
                    // favorites stored.
                    if (temp.parseCMProduct(con, product.product_id) == 0) {
                        data.add(temp);
                    } else { // product has been deleted
                        sqlfavorite.deleteFavoriteByProductID(product.product_id);
                    }

                }

                ((Activity) con).runOnUiThread(new Runnable() {
                    public void run() {
                        // An empty result, including one where every favorite was stale, falls to
                        // the empty-message branch.
                        if (data.size() > 0) {
                            // The product adapter gets the application context and
                            // MainActivity.productsList. Its fav flag is set before it is
                            // attached.
                            ListProductItemAdapter adapter = new ListProductItemAdapter(con
                                    .getApplicationContext(), R.layout.product_item, data,
                                    inflater, MainActivity.productsList);
                            adapter.fav = true;
                            listview.setAdapter(adapter);
                        } else {
                            // With both clicks off, the single message row cannot reach the
                            // listener, which expects a product.
                            listview.setClickable(false);
                            listview.setLongClickable(false);
                            ArrayList<String> empty_data = new ArrayList<String>();
                            empty_data.add(con.getResources().getString(R.string.empty_favorites));

                            ListEmptyAdapter adapter = new ListEmptyAdapter(con, R.layout.empty_list,
                                    empty_data,
                                    inflater);
                            listview.setAdapter(adapter);
                        }
                    }
                });
            }
        }.start();
    }
}
