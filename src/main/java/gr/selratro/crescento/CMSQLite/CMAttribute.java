/*
 * Plain attribute record of public fields, with no behaviour or initial values.
 */
package gr.selratro.crescento.CMSQLite;

public class CMAttribute {
    
    public int id;
    public int attribute_type;
    public String title;
    public String label;
    public String default_value;
    public String attribute_values;
    public int ordering;
}
