/*
 * Holds one category row, built either empty or from all seven values. printCategory logs every
 * field, separated by spaces, under the "CM Delivery APi" tag.
 */
package gr.selratro.crescento.CMSQLite;

import android.util.Log;

public class CMCategory {
    
    public int id;
    public String title;
    public String short_description;
    public String listProducts;
    public int ordering;
    public int published;
    public String photo;
    
    public CMCategory() {
        
    }
    
    /**
     * The products argument is stored in listProducts. The other arguments follow field order, so
     * each value lands in its same-named field.
     */
    public CMCategory(int id, String title, String short_description, String products, 
    					int ordering, int published, String photo ){
    	this.id = id;
    	this.title = title;
    	this.short_description = short_description;
    	this.listProducts = products;
    	this.ordering = ordering;
    	this.published = published;
    	this.photo = photo;
    }
    
    public void printCategory() {
    	String product_print = this.id + " " + this.title + " " + this.short_description + " " +
    							this.listProducts + " " + this.ordering + " " + this.published + " " + this.photo;
    	Log.d("CM Delivery APi", product_print);
    }
}
