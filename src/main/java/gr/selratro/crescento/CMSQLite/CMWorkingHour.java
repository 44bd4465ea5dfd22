/*
 * Holds one working-hour row for a store and day, and printWorkingHours writes it to the log.
 */
package gr.selratro.crescento.CMSQLite;

import android.util.Log;

public class CMWorkingHour {
    
    public int id;
    public int storeid;
    public int type;
    public int day;
    public String from_time;
    public String to_time;
    public int ordering;
    public int published;
    
    public CMWorkingHour() {
        
    }
    
    /**
     * from_hour and to_hour are stored in from_time and to_time. The other arguments follow field
     * order.
     */
    public CMWorkingHour(int id, int storeid, int type, int day, String from_hour, String to_hour, int ordering, int published) {
    	this.id = id;
    	this.storeid = storeid;
    	this.type = type;
    	this.day = day;
    	this.from_time = from_hour;
    	this.to_time = to_hour;
    	this.ordering = ordering;
    	this.published = published;
    }
    
    public void printWorkingHours() {
    	// Leaves out storeid and type, and ends with a trailing space.
    	String workinghour_print = this.id + " " + this.day + " " + this.from_time + " " +
    							this.to_time + " " + this.ordering + " " +
    							this.published + " ";

    	Log.d("CM Delivery APi", workinghour_print);
    }
}
