/*
 * Pairs a favorite's own id with the product_id it points to.
 */
package gr.selratro.crescento.CMSQLite;

public class CMFavorite {

    public int id;
    public int product_id;
    
    public CMFavorite() {
    	
    }
    
    public CMFavorite( int id, int product_id ) {
    	this.id = id;
    	this.product_id = product_id;
    }
}
