/*
 * Plain record of key, value, label and mode strings, with no methods.
 */
package gr.selratro.crescento.CMSQLite;

public class CMProductAttributes {
    
    public String key;
    public String value;
    public String label;
    public String mode;
}
