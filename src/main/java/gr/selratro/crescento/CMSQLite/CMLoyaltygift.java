/*
 * Plain loyalty gift record in which product_title starts empty rather than null.
 */
package gr.selratro.crescento.CMSQLite;

public class CMLoyaltygift {

    public int id;
    public int productid;
    public String product_title = "";
    public double points;
    public String description;
    public int ordering;
    public int published;  
}
