/*
 * Shows every category from the local database as a table with two categories per row, each cell
 * holding a title and an image loaded through Universal Image Loader. onCreateView inflates the
 * layout and reads the category list. For each pair it inflates a row, sizes the images and cells
 * from the screen width, and attaches click handlers. A handler looks the category up again by its
 * displayed title and asks MainActivity to switch to that category's product list. The fields con,
 * container and table are set in onCreateView, and the click handlers and UI-thread runnables use
 * them afterwards.
 */
package gr.selratro.crescento.CMTables;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMDeviceInfo;
import gr.selratro.crescento.CMLists.ListProducts;
import gr.selratro.crescento.CMSQLite.CMCategory;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLCategory;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStorage;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

/**
 * A class that handles the grid view of categories.
 */
public class TableCategories extends BaseFragment {

    /**
     * The Current context.
     */
    public  Context con;
    /**
     * The Container.
     */
    public View container;
    /**
     * The Inflater.
     */
    public LayoutInflater inflater;
    /**
     * The Table.
     */
    public TableLayout table;

    /**
     * Holds the category for the first cell of the row being built and is reassigned on every
     * pass. The click handlers do not read it; they take the title from the clicked view instead.
     */
    CMCategory item1 ;

    /**
     * New instance tablecategories.
     *
     * @return the Table of categories
     */
    public static TableCategories newInstance() {
        // The bundle stays empty, so the fragment is created without arguments.
        Bundle args = new Bundle();

        TableCategories fragment = new TableCategories();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //get information about the context.
        con=getActivity();

        // container briefly holds the parent ViewGroup. It is then replaced by the inflated
        // categories layout, which is what the method returns.
        this.container=container;
        this.inflater=inflater;

        //image settings.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .showImageOnFail(R.drawable.logo)
                .showImageForEmptyUri(R.drawable.logo)
                .build();

        //get the layout file.
        this.container = inflater.inflate(R.layout.categories_table, container, false);

        RobotoFont.setRobotoFontBold(con,this.container.findViewById(R.id.header));

        // Kept in a field because the runnables posted below add rows to it later.
        table = (TableLayout) this.container.findViewById(R.id.table);

        //layout parameters of the row.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

        //get the categories.
        CMSQLStorage db = new CMSQLStorage(con);
        CMSQLCategory sqlcategory = new CMSQLCategory(con);
        ArrayList<CMCategory> list=sqlcategory.getCategorys("", "", 0, 0);

        // With zero categories the loop never runs, so no rows are added and the spinner setup at
        // the bottom of the loop is never reached.
        int size=list.size();

        //i is the index of the first item of the row, two items per row.
        // row_count is the index of the row in the table.
        for(int i=0,row_count=0;i<size;i=i+2,row_count++){

            Log.d("CM Delivery APi","I:"+i+" size:"+size);
         //get items for columns/rows
            item1 = list.get(i);

            //inflate layout
            final TableRow row = (TableRow)inflater.inflate(R.layout.categories_table_row, null);
            // Row ids are the 0-based row index.
            row.setId(row_count);
            row.setLayoutParams(lp);

            //set the first category title
            final TextView temp = (TextView) row.findViewById(R.id.category1_title);
            temp.setText(item1.title);
            RobotoFont.setRobotoFontBold(con,temp);

            final ImageView image=(ImageView) row.findViewById(R.id.category1_image);
            String photo1 = item1.photo;

            if (image != null) {
                ImageLoader.getInstance().displayImage(photo1, image,options);
                // The image width is half the screen width minus 30, and the height is three
                // quarters of that, using integer division. For example, a 1080 px screen gives
                // 540 - 30 = 510 wide and 510 * 3 / 4 = 382 high, with 382.5 truncated.
                int _width= ((new CMDeviceInfo(con).getScreenWidth())/2)-30;
                int _height=(_width*3)/4;

                Log.d("TABLECATEGORIES","Width: "+_width+" Height: "+_height);

                LinearLayout.LayoutParams imageView = new LinearLayout.LayoutParams(_width, _height);
                image.setLayoutParams(imageView);

            }

            LinearLayout linearLayout = (LinearLayout)row.findViewById(R.id.item1);
            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();

            // The cell height is half the screen width minus 10, truncated to int; a 1080 px
            // screen gives 530.
            double width = new CMDeviceInfo(con).getScreenWidth();
            width=0.5*width-10;

            layoutParams.height=(int)width;
            linearLayout.setLayoutParams(layoutParams);

            // The category is found again by the title shown in the cell, so the title text works
            // as the lookup key. An empty listProducts falls back to MainActivity.productsList;
            // otherwise it is parsed as an int, so "3" opens list 3. The background colour is
            // changed after the fragment replacement has been requested.
            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String title=((TextView)v.findViewById(R.id.category1_title)).getText().toString();

                    CMSQLCategory storage=new CMSQLCategory(con);
                    CMCategory category=storage.getCategoryByTitle(title);

                    ((MainActivity)MainActivity.con).replaceFragment(ListProducts.newInstance(category.id,category.listProducts.equals("")?MainActivity.productsList:Integer.parseInt(category.listProducts)));
                    v.setBackgroundColor(ContextCompat.getColor(con, R.color.BasketBG));
                }
            });

            // The second cell is filled only when an item exists at i + 1. For example, with 5
            // categories the rows start at i = 0, 2 and 4. The last row has only a first item, so
            // its second cell gets the NoBG colour and no click listener.
            if ((i+1)<size){
                CMCategory item2 = list.get(i + 1);
                final TextView temp1 = (TextView) row.findViewById(R.id.category2_title);
                temp1.setText(item2.title);
                RobotoFont.setRobotoFontBold(con,temp1);

                final ImageView image1=(ImageView)row.findViewById(R.id.category2_image);
                String photo2 = item2.photo;

                if (image1 != null) {
                    ImageLoader.getInstance().displayImage(photo2, image1,options);

                    int _width= ((new CMDeviceInfo(con).getScreenWidth())/2)-30;
                    int _height=(_width*3)/4;

                    Log.d("TABLECATEGORIES","Width: "+_width+" Height: "+_height);

                    LinearLayout.LayoutParams imageView = new LinearLayout.LayoutParams(_width, _height);
                    image1.setLayoutParams(imageView);
                }

                LinearLayout linearLayout2 = (LinearLayout)row.findViewById(R.id.item2);
                layoutParams = linearLayout2.getLayoutParams();

                width = new CMDeviceInfo(con).getScreenWidth();
                width=0.5*width-10;

                layoutParams.height=(int)width;
                linearLayout2.setLayoutParams(layoutParams);

                // Works the same way as the first cell's handler, but reads the second cell's
                // title view.
                linearLayout2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String title=((TextView)v.findViewById(R.id.category2_title)).getText().toString();
                        CMSQLCategory sqlcategory = new CMSQLCategory(con);
                        CMCategory category=sqlcategory.getCategoryByTitle(title);


                        ((MainActivity)MainActivity.con).replaceFragment(ListProducts.newInstance(category.id,category.listProducts.equals("")?MainActivity.productsList:Integer.parseInt(category.listProducts)));
                        v.setBackgroundColor(ContextCompat.getColor(con, R.color.BasketBG));
                    }
                });
            }else{
                LinearLayout linearLayout2 = (LinearLayout)row.findViewById(R.id.item2);
                linearLayout2.setBackgroundColor(ContextCompat.getColor(con, R.color.NoBG));
            }

            row.setClickable(true);
            // Copies row_count into a final local because the anonymous Runnable can only capture
            // effectively final variables.
            final int current_row=row_count;
            // Adding rows is posted to the UI thread in loop order, so each row is inserted at an
            // index equal to the rows already present. Both columns are made stretchable on every
            // post so the two cells share the width.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    table.addView(row, current_row);
                    table.setColumnStretchable(0, true);
                    table.setColumnStretchable(1, true);
                }
            });

            // The spinner is looked up in the inflated fragment layout and passed to
            // MainActivity.storesEnabled. This happens once per row, not once per view.
            Spinner spinner = (Spinner) this.container.findViewById(R.id.value);
            MainActivity.storesEnabled(spinner);

        }
        return this.container;
    }
}
