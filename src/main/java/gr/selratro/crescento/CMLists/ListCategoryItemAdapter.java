/*
 * Binds ListCategoryItem rows through a holder kept in the row's tag, so the view lookups and
 * fonts run once per inflated row. Each bind sets the title and description text and decides
 * whether the description shows.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

/**
 * Shows each category's title and, when it has one, its description.
 */
public class ListCategoryItemAdapter extends ArrayAdapter<ListCategoryItem> {

    Context context;
    LayoutInflater inflater;
    int layoutResourceId;
    ArrayList<ListCategoryItem> data = null;

    public ListCategoryItemAdapter(Context context, int layoutResourceId,
                                   ArrayList<ListCategoryItem> data, LayoutInflater inflater) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListCategoryItemHolder holder = null;

        // A new row gets its holder and fonts here; a recycled row reuses the holder stored in its
        // tag.
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListCategoryItemHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.description = (TextView) row.findViewById(R.id.description);
            RobotoFont.setRobotoFontBold(context, holder.title);
            RobotoFont.setRobotoFont(context, holder.description);
            row.setTag(holder);
        } else {
            holder = (ListCategoryItemHolder) row.getTag();
        }

        ListCategoryItem item = data.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Visibility is set on both branches because a recycled row may still carry the state of
        // the category it showed before; GONE also frees the space, so title-only rows are
        // shorter.
        if (item.description != null && item.description.length() > 0)
            holder.description.setVisibility(View.VISIBLE);
        else
            holder.description.setVisibility(View.GONE);
        return row;
    }

    /**
     * Caches the two TextViews of one row so getView can skip findViewById after the first
     * inflate.
     */
    static class ListCategoryItemHolder {
        public TextView title;
        public TextView description;
    }
}
