/*
 * RecyclerView adapter for loyalty gifts. Each row shows the gift's product title and point cost,
 * plus a button that opens AddToCart for that product as a gift. The constructor reads the screen
 * width once, and that width caps the widths of the title, points and button. Each bind works out
 * the user's spendable points from Constants.loyaltyInfo and enables the button only when they
 * cover the gift's cost. MainActivity.basketType decides whether the button gets a colored
 * background and padding.
 */
package gr.selratro.crescento.CMLists;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import gr.selratro.crescento.AddToCart;
import gr.selratro.crescento.CMSQLite.CMLoyaltygift;
import gr.selratro.crescento.Constants;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;

import java.util.ArrayList;

public class ListGiftAdapter extends RecyclerView.Adapter<ListGiftAdapter.ViewHolder> {
    /**
     * Screen size in pixels, read once in the constructor. The height is only logged.
     */
    private int width = 0;
    private int height = 0;
    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView points;
        public ImageButton addgift;

        /**
         * Looks up the three child views once per inflated row so binding does not search again.
         */
        public ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.gift_title);
            points = (TextView) view.findViewById(R.id.gift_points);
            addgift = (ImageButton) view.findViewById(R.id.cart);
        }
    }

    private ArrayList<CMLoyaltygift> mDataset;

    public ListGiftAdapter(ArrayList<CMLoyaltygift> myDataset) {
        mDataset = myDataset;

        // MainActivity.con must already be set when the adapter is created.
        DisplayMetrics dm = MainActivity.con.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        System.out.println("Width = " + width);

        height = dm.heightPixels;
        System.out.println("Height = " + height);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.loyalty_gift_item_new, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final CMLoyaltygift item = mDataset.get(position);

        holder.title.setText(item.product_title );
        // Integer percentages of the screen width. At 1080 px, the title gets 1080-216=864, the
        // points 1080-918=162 and the button 1080-1026=54.
        holder.title.setMaxWidth(width - width * 20 / 100);
        // Two decimals in the default locale, e.g. 150.0 becomes 150.00, or 150,00 where the comma
        // is the decimal mark.
        holder.points.setText(String.format("%.2f",item.points));
        holder.points.setMaxWidth(width - width * 85 / 100);
        holder.addgift.setMaxWidth(width - width * 95 / 100);

        holder.addgift.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // AddToCart holds these in static fields. They are reset before the gift screen is
                // created so it starts with no ingredient list or pending order.
                AddToCart.ingredient_list = null;
                AddToCart.tempOrder = null;

                ((MainActivity) MainActivity.con).replaceFragment(AddToCart
                        .newInstance(-1, null, item.productid, 0.0, true, item.points));
            }
        });

        final float scale = MainActivity.con.getResources().getDisplayMetrics().density;

        if (MainActivity.basketType == 0) {
            holder.addgift.setBackgroundColor(ContextCompat.getColor(MainActivity.con,R.color.BasketBG));
            // Converts 7dp to pixels with rounding down after adding 0.5. At density 3.0 that is
            // 21.5, so 21 px.
            int dpAsPixels = (int) (7 * scale + 0.5f);
            holder.addgift.setPadding(dpAsPixels,dpAsPixels,dpAsPixels,dpAsPixels);
        }

        // Needs Constants.loyaltyInfo to be non-null. Example: 500 points, 100 current gift points
        // and 50 used leave 350. With use_cart_points and 30 cart points, the total is 380.
        double my_current_points = Constants.loyaltyInfo.points - Constants.loyaltyInfo.current_gift_points -
                Constants.loyaltyInfo.points_used;

        if (Constants.loyaltyInfo.use_cart_points) {
            my_current_points = my_current_points + Constants.loyaltyInfo.current_cart_points;
        }

        // With 380 points, a 400-point gift is disabled and a 380-point gift stays enabled. Both
        // branches set the state so a recycled row does not keep the previous gift's state.
        if(my_current_points < item.points) {
            holder.addgift.setEnabled(false);
        }
        else {
            holder.addgift.setEnabled(true);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
