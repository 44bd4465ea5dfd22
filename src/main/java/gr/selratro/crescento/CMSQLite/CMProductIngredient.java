/*
 * Plain record linking a product to an ingredient with addition and removal costs and quantity
 * bounds, with public fields only.
 */
package gr.selratro.crescento.CMSQLite;

public class CMProductIngredient {
    
    public int id;
    public int productid;    
    public int ingredientid;
    public double addition_cost;
    public double removal_cost;
    public int default_quantity;
    public int max_quantity;
    public int min_quantity;
    public int ordering;    
}
