/*
 * Adapter that shows a list of plain strings, one per row, in the R.id.title TextView of the given
 * layout. The list screens use it for their one-line empty message. Rows are recycled. A new row
 * gets a holder, has its font set once and stores the holder as its tag. A reused row gets its
 * holder back from the tag.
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

public class ListEmptyAdapter extends ArrayAdapter<String> {

    Context context;
    int layoutResourceId;
    ArrayList<String> data = null;
    static int position = 0;
    LayoutInflater inflater;

    public ListEmptyAdapter(Context context, int layoutResourceId, ArrayList<String> data,
                            LayoutInflater inflater) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListEmptyItemHolder holder = null;

        // A view is inflated and its font applied only when the ListView has no row to recycle.
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListEmptyItemHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            RobotoFont.setRobotoFont(context, holder.title);

            row.setTag(holder);
        } else {
            holder = (ListEmptyItemHolder) row.getTag();
        }
        // position must be below data's size; the base ArrayAdapter reports that same list's size
        // as the row count.
        String title = data.get(position);
        holder.title.setText(title);
        return row;
    }

    static class ListEmptyItemHolder {

        public TextView title;
    }
}
