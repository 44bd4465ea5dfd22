/*
 * Plain record linking a product to an attribute, with public fields only.
 */
package gr.selratro.crescento.CMSQLite;

public class CMProductAttribute {
    
    public int id;
    public int product;
    public int attribute;
    public String default_value;
    public int required;
    public int ordering;  
    public String attribute_values;
    
}
