/*
 * Holds one ingredient row, built either empty or from all six values.
 */
package gr.selratro.crescento.CMSQLite;

public class CMIngredient {
    
    public int id;
    public String title;
    public String photo;
    public String short_description;
    public int ordering;
    public int published;
    
    public CMIngredient() {
        
    }
    
    /**
     * short_desc is stored in short_description. Every other argument lands in its same-named
     * field, in field order.
     */
    public CMIngredient(int id, String title, String photo, 
    					String short_desc, int ordering, int published) {
    	this.id = id;
    	this.title = title;
    	this.photo = photo;
    	this.short_description = short_desc;
    	this.ordering = ordering;
    	this.published = published;
    }
}
