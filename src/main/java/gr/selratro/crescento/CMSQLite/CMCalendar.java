/*
 * Plain calendar entry record, with public fields and no methods.
 */
package gr.selratro.crescento.CMSQLite;

public class CMCalendar {
    
    public int id;
    public String caldate;
    public String starting;
    public int status;
}
