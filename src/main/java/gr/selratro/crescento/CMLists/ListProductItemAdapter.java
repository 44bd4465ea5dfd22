/*
 * Binds ListProductItem rows through a cached holder and keeps the favorite product ids in memory,
 * loaded once in the constructor. The star's click flips that set, saves the change through
 * setFavorite and redraws the star. Prices are checked against MainActivity.special_prices on
 * every bind. Photos are loaded with Universal Image Loader, cached in memory and on disk, with
 * the logo shown when the URI is empty or loading fails.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import gr.selratro.crescento.CMApiClient;
import gr.selratro.crescento.CMSQLite.CMFavorite;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLFavorite;
import gr.selratro.crescento.Constants;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Product rows with title, description, price (a special price when a type 4 offer runs), the
 * photo when listType is not 0, and a star that marks the product as favorite. In the favorites
 * list (fav) a product whose star is turned off leaves the list.
 */
public class ListProductItemAdapter extends ArrayAdapter<ListProductItem> {

    Context context;
    LayoutInflater inflater;
    int layoutResourceId;
    int listType;
    ArrayList<ListProductItem> data = null;
    /**
     * A snapshot of the favorites table taken when the adapter is built; changes made elsewhere
     * show only in a new adapter.
     */
    HashSet<Integer> favorites = new HashSet<>();
    /**
     * Set by the caller after construction; only when true does turning a star off also remove the
     * row.
     */
    public boolean fav = false;
    String euro = "\u20ac";
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .showImageOnFail(R.drawable.logo)
            .showImageForEmptyUri(R.drawable.logo)
            .build();

    public ListProductItemAdapter(Context context, int layoutResourceId,
                                  ArrayList<ListProductItem> data, LayoutInflater inflater, int listType) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater = inflater;
        this.listType = listType;
        for (CMFavorite favorite : new CMSQLFavorite(context).getFavorites("", "", 0, 0)) {
            favorites.add(favorite.product_id);
        }
    }

    /**
     * Saves or deletes the favorite locally at once and sends it to the server on a worker
     * thread, because updateFavorites waits for the reply. option 1 adds, 0 removes.
     */
    public static void setFavorite(final Context context, final int productid, final boolean favorite) {
        CMSQLFavorite sqlfavorite = new CMSQLFavorite(context);
        // Deleting before adding means a product has at most one favorite row here, even if it is
        // starred twice.
        sqlfavorite.deleteFavoriteByProductID(productid);
        if (favorite)
            sqlfavorite.addFavorite(new CMFavorite(0, productid));
        new Thread() {
            public void run() {
                // The server result is only logged; the local row and the in-memory set stay as
                // changed, whatever the reply.
                boolean sent = new CMApiClient(context).updateFavorites(productid, Constants.customerid, favorite ? 1 : 0, 2);
                Log.d("CM Delivery APi", "Favorite " + productid + " " + favorite + " sent: " + sent);
            }
        }.start();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListProductItemHolder holder = null;

        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListProductItemHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.description = (TextView) row.findViewById(R.id.description);
            holder.price = (TextView) row.findViewById(R.id.price);
            holder.image = (ImageView) row.findViewById(R.id.product_image);
            holder.favorite = (ImageButton) row.findViewById(R.id.favorite);
            RobotoFont.setRobotoFontBold(context, holder.title);
            RobotoFont.setRobotoFont(context, holder.description);
            RobotoFont.setRobotoFontMedium(context, holder.price);
            row.setTag(holder);
        } else {
            holder = (ListProductItemHolder) row.getTag();
        }

        final ListProductItem item = data.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);

        // A special price replaces the base price whenever the id has an entry; e.g. price 5.00
        // with newprice 4.00 prints "4.00€".
        double price = item.price;
        if (MainActivity.special_prices.containsKey(item.id))
            price = MainActivity.special_prices.get(item.id).newprice;
        holder.price.setText(String.format("%.2f%s", price, euro));

        // listType 0 never shows photos, even when the product has one.
        if (listType != 0 && item.photo != null && item.photo.length() > 0) {
            holder.image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(item.photo, holder.image, options);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // The star state comes from the shared set, not the row. The listener is set again on each
        // bind so it captures the item now shown.
        showFavorite(holder.favorite, favorites.contains(item.id));
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips membership: a starred product is unstarred and the reverse.
                boolean favorite = !favorites.contains(item.id);
                if (favorite)
                    favorites.add(item.id);
                else
                    favorites.remove(item.id);
                setFavorite(context, item.id, favorite);
                showFavorite((ImageButton) v, favorite);
                // ArrayAdapter.remove takes the item out of data as well and refreshes the list.
                if (fav && !favorite)
                    remove(item);
            }
        });
        return row;
    }

    /**
     * Both branches set the image and the tint because a recycled button may still carry the other
     * state.
     */
    private void showFavorite(ImageButton button, boolean favorite) {
        button.setSelected(favorite);
        if (favorite) {
            button.setImageResource(android.R.drawable.btn_star_big_on);
            button.setColorFilter(ContextCompat.getColor(context, R.color.FavoriteImageTint));
        } else {
            button.setImageResource(android.R.drawable.btn_star_big_off);
            button.clearColorFilter();
        }
    }

    static class ListProductItemHolder {
        public TextView title;
        public TextView description;
        public TextView price;
        public ImageView image;
        public ImageButton favorite;
    }
}
