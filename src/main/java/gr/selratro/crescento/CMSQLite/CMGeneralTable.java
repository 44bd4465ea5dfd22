/*
 * Abstract base holding the columns that CMAddress and CMOffer share. printFields joins id, title
 * and both descriptions into one string.
 */
package gr.selratro.crescento.CMSQLite;

public abstract class CMGeneralTable {
    
	public int id;
    public String title;  
    public String short_description;    
    public String long_description;
    public int published;
    public int checked_out;
    public String checked_out_time;
    public String created;
    public int created_by;
    public String modified;
    public int modified_by;
    
    public String printFields() {
    	// Two spaces separate title from short_description, where the other values get one.
    	return this.id + " " + this.title + "  " + this.short_description + " " + this.long_description;
    }
}
