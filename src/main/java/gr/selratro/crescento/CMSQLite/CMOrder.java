/*
 * Holds one order as strings of customer, product and offer data, together with cost, shipping and
 * payment method ids, status and store. The short constructor relies on field defaults for offers,
 * status and store, while the long one sets them all. Neither constructor sets id, so it stays 0
 * until assigned.
 */
package gr.selratro.crescento.CMSQLite;

public class CMOrder {
    
    public int id;
    public String customer_data;
    public String customer_comments;
    public String products_data;
    public String offers_data = "";
    public double products_cost;
    public int shipping_method_id;
    public int payment_method_id;
    public int status = 1;
    public int storeid = 1;
 
    public CMOrder() {
 
    }
 
    /**
     * offers_data stays an empty string, and status and storeid both stay 1.
     */
    public CMOrder(String customer_data, String customer_comments, String products_data, 
    		double products_cost, int shipping_method_id, int payment_method_id) {
        this.customer_data = customer_data;
        this.customer_comments = customer_comments;
        this.products_data = products_data;
        this.products_cost = products_cost;
        this.shipping_method_id = shipping_method_id;
        this.payment_method_id = payment_method_id;
    }
    
    /**
     * Passing null for offers_data replaces its empty-string default with null.
     */
    public CMOrder(String customer_data, String customer_comments, String products_data, String offers_data,
    		double products_cost, int shipping_method_id, int payment_method_id, int status, int storeid ) {
        this.customer_data = customer_data;
        this.customer_comments = customer_comments;
        this.products_data = products_data;
        this.offers_data = offers_data;
        this.products_cost = products_cost;
        this.shipping_method_id = shipping_method_id;
        this.payment_method_id = payment_method_id;
        this.status = status;
        this.storeid = storeid;
    }
    
}
