/*
 * Reads the messages table only, returning every message's id, title, body and date with the
 * highest id first; nothing here writes to it.
 */
package gr.selratro.crescento.CMSQLite.CMSQLMethods;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gr.selratro.crescento.CMSQLite.CMMessage;

import java.util.ArrayList;

/**
 * Data access for the messages table. Each method opens its own database handle and closes it
 * before returning.
 */
public class CMSQLMessage extends CMSQLStorage {
    public CMSQLMessage(Context context) { super(context); }

    private static final String TABLE_MESSAGES = "messages";

    /**
     * Every message, newest (highest id) first; an empty list when there are none. The arguments
     * are not used.
     */
    public ArrayList<CMMessage> getMessages(String order, String sort, int minid, int maxid) {
        ArrayList<CMMessage> messages = new ArrayList<CMMessage>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The four columns are read back by position 0 to 3 below, so this array and the getters
        // must change together.
        Cursor cursor = db.query(TABLE_MESSAGES, new String[]{"id", "title", "body", "date"}, null, null, null, null, "id DESC");
        // An empty table skips the loop and returns the empty list.
        if (cursor.moveToFirst()) {
            do {
                CMMessage message = new CMMessage();
                message.id = cursor.getInt(0);
                message.title = cursor.getString(1);
                message.body = cursor.getString(2);
                // date is read as the stored text, with no parsing.
                message.date = cursor.getString(3);
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        close();
        return messages;
    }
}
