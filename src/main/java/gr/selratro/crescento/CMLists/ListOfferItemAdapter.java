/*
 * Binds offer entries to recycled list rows. Each row shows either a remote photo loaded through
 * Universal Image Loader or a text body with title, description and an optional "not running"
 * notice. The holder is kept on the row's tag, so view lookups and font setup happen only when a
 * row is first inflated.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

public class ListOfferItemAdapter extends ArrayAdapter<ListOfferItem> {

    Context context;
    LayoutInflater inflater;
    int layoutResourceId;
    ArrayList<ListOfferItem> data = null;
    /**
     * Loaded images are cached in memory and on disk, and the app logo is shown when the URL is
     * empty or the load fails.
     */
    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .showImageOnFail(R.drawable.logo)
            .showImageForEmptyUri(R.drawable.logo)
            .build();

    static int position = 0;

    public ListOfferItemAdapter(Context context, int layoutResourceId,
                                ArrayList<ListOfferItem> data, LayoutInflater inflater) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ListOfferItemHolder holder = null;

        // A null convertView means there is no row to recycle. The row is inflated with attach set
        // to false because the ListView adds it itself.
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListOfferItemHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.description = (TextView) row.findViewById(R.id.description);
            holder.image = (ImageView) row.findViewById(R.id.offer_image);
            holder.offer_body = (LinearLayout) row.findViewById(R.id.offer_body);
            holder.offer_no_run = (TextView) row.findViewById(R.id.offer_no_run);

            RobotoFont.setRobotoFontBold(context, holder.title);
            RobotoFont.setRobotoFont(context, holder.description);
            row.setTag(holder);

        } else {
            holder = (ListOfferItemHolder) row.getTag();
        }
        // A recycled row keeps the visibility from its previous item, so the notice is hidden
        // first. It is shown again only for an inactive text-only offer.
        holder.offer_no_run.setVisibility(View.GONE);

        ListOfferItem item = data.get(position);

        // A non-empty photo URL makes the row image-only and leaves title and description
        // untouched. For example, photo "" takes the text branch instead.
        if (item.photo.length() > 0) {
            holder.image.setVisibility(View.VISIBLE);
            holder.offer_body.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(item.photo, holder.image, options);
        } else {

            holder.title.setText(item.title);
            holder.description.setText(item.description);

            // An empty description is hidden rather than left as an empty view under the title.
            if (item.description.length() > 0) holder.description.setVisibility(View.VISIBLE);
            else holder.description.setVisibility(View.GONE);

            holder.description.setText(item.description);

            holder.image.setVisibility(View.GONE);
            holder.offer_body.setVisibility(View.VISIBLE);

            // viewinactive is 1 only for an offer kept in the list outside its run time.
            // ListOffers.offersDateTimeRun resets it to 0 for running offers.
            if (item.viewinactive == 1) {
                holder.offer_no_run.setVisibility(View.VISIBLE);
                holder.offer_no_run.setText(this.getContext().getString(R.string.no_run_offer));
            }

        }


        return row;

    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    static class ListOfferItemHolder {
        public TextView title;
        public TextView description;
        public ImageView image;
        public LinearLayout offer_body;
        public TextView offer_no_run;


    }
}
