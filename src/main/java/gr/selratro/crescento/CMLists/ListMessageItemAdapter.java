/*
 * Binds ListMessageItem rows through a holder stored in the row's tag, so findViewById and the
 * three fonts run only when a row is first inflated. Every bind then sets the title, date and body
 * of the message at that position.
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
 * Shows each message's title, date and body. Rows are built with the inflater passed in.
 */
public class ListMessageItemAdapter extends ArrayAdapter<ListMessageItem> {

    Context context;
    LayoutInflater inflater;
    int layoutResourceId;
    ArrayList<ListMessageItem> data = null;

    public ListMessageItemAdapter(Context context, int layoutResourceId,
                                  ArrayList<ListMessageItem> data, LayoutInflater inflater) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListMessageItemHolder holder = null;

        // Only a freshly inflated row builds a holder; a recycled row's tag already holds one with
        // its fonts applied.
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListMessageItemHolder();
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.body = (TextView) row.findViewById(R.id.body);
            RobotoFont.setRobotoFontBold(context, holder.title);
            RobotoFont.setRobotoFontLight(context, holder.date);
            RobotoFont.setRobotoFont(context, holder.body);
            row.setTag(holder);
        } else {
            holder = (ListMessageItemHolder) row.getTag();
        }
        ListMessageItem item = data.get(position);
        // All three texts are set on every bind so a recycled row never keeps text from the
        // message it showed before.
        holder.title.setText(item.title);
        holder.date.setText(item.date);
        holder.body.setText(item.body);
        return row;
    }

    /**
     * The three TextViews of one message row, looked up once and kept in the row's tag.
     */
    static class ListMessageItemHolder {
        public TextView title;
        public TextView date;
        public TextView body;
    }
}
