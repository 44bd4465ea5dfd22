/*
 * Holds one message row's id, title, body and date, copied from a CMMessage.
 */
package gr.selratro.crescento.CMLists;

import gr.selratro.crescento.CMSQLite.CMMessage;

public class ListMessageItem {

    public int id;
    public String title, body, date;

    public void parseCMMessage(CMMessage message) {

        this.id = message.id;
        this.title = message.title;
        this.body = message.body;
        this.date = message.date;
    }
}
