/*
 * Holds one product row, built either empty or from eleven values. printProduct logs most of its
 * fields under the "CM Delivery APi" tag.
 */
package gr.selratro.crescento.CMSQLite;

import android.util.Log;

public class CMProduct {
    
    public int id;
    public String categories;
    public String title;
    public String tag;
    public double price;
    public double extra_price;
    public String short_description;
    public int allow_notes;
    public int ordering;
    public int published;
    public String photo;    
    public int offer_item;
    
    /**
     * Leaves every field at its Java default of 0, 0.0 or null.
     */
    public CMProduct() {
        
    }
    
    /**
     * category is stored in categories, and price and short_description come before tag in the
     * argument list. extra_price is never set, so it stays 0.0.
     */
    public CMProduct(int id, String category, String title, double price, String short_description,
    					String tag, int allow_notes, int ordering, int published, String photo, int offer_item ){
    	this.id = id;
    	this.categories = category;
    	this.title = title;
    	this.tag = tag;
    	this.price = price;
    	this.short_description = short_description;
    	this.allow_notes = allow_notes;
    	this.ordering = ordering;
    	this.published = published;
    	this.photo = photo;
    	this.offer_item = offer_item;
    }
    
    public void printProduct() {
    	// Leaves out tag, extra_price and offer_item.
    	String product_print = this.id + " " + this.categories + " " + this.title + " " +
    							this.price + " " + this.short_description + " " + this.allow_notes +
    							" " + this.ordering + " " + this.published + " " + this.photo;
    	Log.d("CM Delivery APi", product_print);
    }    
}
