/*
 * Holds one offer on top of the CMGeneralTable columns, filled by the twelve-value constructor.
 * printOffer returns a one-line summary string instead of logging it.
 */
package gr.selratro.crescento.CMSQLite;

public class CMOffer extends CMGeneralTable {	
 
    public int offer_type;
    public String offer_days;
    public String offer_values;
    public int required;
    public int ordering;
    public int first_order = 0;
    public String stores;
    public int viewinactive;
    public String photo;
    
    public CMOffer() {
    }
    
    /**
     * description is stored in short_description and type in offer_type. The ordering,
     * first_order, checked_out, created and modified fields are not set, so first_order stays 0
     * and the rest keep their Java defaults.
     */
    public CMOffer(int id, String title, String description, String long_description, 
    				int type, int published, String photo, String days, String values, int required, 
    				String stores, int viewinactive ) {
    	this.id = id;
    	this.title = title;
    	this.short_description = description;
    	this.long_description = long_description;
    	this.published = published;
    	this.offer_type = type;
    	this.photo = photo;
    	this.offer_days = days;
    	this.offer_values = values;
    	this.required = required;
    	this.stores = stores;
    	this.viewinactive = viewinactive;
    }
    
    public String printOffer() {
    	return this.id + " " + this.title + " " + this.short_description + " " +
    			this.offer_type + " " + this.published + " " + this.offer_values;
    }
}
