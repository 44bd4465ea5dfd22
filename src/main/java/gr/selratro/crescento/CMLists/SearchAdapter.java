/*
 * A CursorAdapter that inflates search_item rows and fills each row's title from the cursor's
 * title column.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

/**
 * Search results: one title per row from a cursor of _id and title.
 */
public class SearchAdapter extends CursorAdapter {

    public SearchAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The font is applied once, when the row is created; bindView only changes the text of
        // recycled rows.
        View row = LayoutInflater.from(context).inflate(R.layout.search_item, parent, false);
        RobotoFont.setRobotoFont(context, row.findViewById(R.id.title));
        return row;
    }

    /**
     * The title column is found by name on every bind, so any cursor with a title column works,
     * whatever its column order.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("title")));
    }
}
