/*
 * Holds one address record on top of the shared columns of CMGeneralTable. It is filled either
 * field by field after the no-argument constructor or all at once through the full constructor,
 * and printAddress writes most of it to the debug log.
 */
package gr.selratro.crescento.CMSQLite;

import android.util.Log;

public class CMAddress extends CMGeneralTable {

    public int customer_id;
    public String street;
    public String zipcode;
    public String area;
    public String floor;
    public String number;
    public String phone;
    
    public String notes;
    public String lat;
    public String longt;
    public int storeid;
    
    public CMAddress() {
    	super();
    }
    
    /**
     * Arguments come in a different order from the fields, and latitude and longtitude are stored
     * in lat and longt. The short_description, long_description, checked_out and checked_out_time
     * fields are not set, so they keep their defaults.
     */
    public CMAddress(int id, String title, String street, String zipcode, int customer_id,
    		int published, String number, String phone,
    		String created, int created_by, String modified, int modified_by,
    		String notes, String area, String latitude, String longtitude, String floor, int storeid) {
    	this.id = id;
    	this.title = title;
    	this.street = street;
    	this.zipcode = zipcode;
    	this.customer_id = customer_id;
    	this.published = published;
    	this.number = number;
    	this.phone = phone;
    	this.created = created;
    	this.created_by = created_by;
    	this.modified = modified;
    	this.modified_by = modified_by;
    	this.notes = notes;
    	this.area = area;
    	this.lat = latitude;
    	this.longt = longtitude;
    	this.floor = floor;
    	this.storeid = storeid;
    }
    
    public void printAddress() {
    	// Leaves out area, floor, lat, longt and storeid.
    	String address_print = this.id + " " + this.title + " " +
    			this.street + " " + this.zipcode + " " + this.customer_id + " " + this.published + " " +
    			this.number + " " + this.phone + " " + this.created + " " + 
    			this.created_by + " " + this.modified + " " + this.modified_by + " " + this.notes;
    	Log.d("CM Delivery APi", address_print);
    }
}
