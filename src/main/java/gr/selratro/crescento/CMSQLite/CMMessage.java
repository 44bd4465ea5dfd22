/*
 * A plain holder for one message row's id, title, body and date.
 */
package gr.selratro.crescento.CMSQLite;

/**
 * Message row; date is kept as the stored string.
 */
public class CMMessage {
    public int id;
    public String title;
    public String body;
    public String date;
}
