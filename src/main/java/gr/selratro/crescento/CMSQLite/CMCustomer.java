/*
 * Holds one customer with invoicing details. Without the full constructor, the invoice fields
 * start as empty strings and customer_type starts at 1.
 */
package gr.selratro.crescento.CMSQLite;

public class CMCustomer {
 
    public int id;
    public String first;
    public String last;
    public String phone;
    public String email;
    public int customer_type = 1;
    public String invoice_company = "";
    public String invoice_activity = "";
    public String vatregno = "";    
    public String invoice_doy = "";
    public String invoice_address = "";
    public String invoice_zipcode = ""; 
    public String invoice_area = "";    
    /**
     * Unlike the other invoice fields, this one starts as null rather than an empty string.
     */
    public String invoice_phone = null;
    public String invoice_notes = "";
    public String pin = "";
    
    public CMCustomer() {
    	
    }
    
    /**
     * Takes email before phone, the reverse of the field order, and never sets pin, so pin stays
     * an empty string. Any null argument replaces the empty-string default of its field.
     */
    public CMCustomer(int id, String first, String last, String email, String phone, 
    					int customer_type, String company, String activity, String vatreg, String doy, 
    					String address, String zipcode, String area, String invoice_phone, String notes) {
    	this.id = id;
    	this.first = first;
    	this.last = last;
    	this.email = email;
    	this.phone = phone;
    	this.customer_type = customer_type;
    	this.invoice_company = company;
    	this.invoice_activity = activity;
    	this.vatregno = vatreg;
    	this.invoice_doy = doy;
    	this.invoice_address = address;
    	this.invoice_zipcode = zipcode;
    	this.invoice_area = area;
    	this.invoice_phone = invoice_phone;
    	this.invoice_notes = notes;
    }    
}
