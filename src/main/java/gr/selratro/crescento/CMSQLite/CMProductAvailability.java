/*
 * Holds one availability row for a store and product. Its only constructor needs all five values,
 * so there is no no-argument form.
 */
package gr.selratro.crescento.CMSQLite;

public class CMProductAvailability {
    
    public int id;
    public int storeid;
    public int productid;
    public int quantity;
    public int auto_update;
    
    public CMProductAvailability(int id, int storeid, int productid, int quantity, int auto_update ) {
        this.id = id;
        this.storeid = storeid;
        this.productid = productid;
        this.quantity = quantity;
        this.auto_update = auto_update;
    }
    
}
