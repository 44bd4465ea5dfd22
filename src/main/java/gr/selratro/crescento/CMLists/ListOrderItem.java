/*
 * Holds one past order's product JSON, offer JSON and total cost copied from a CMOrder.
 * parseCMOrder leaves notes unset, and ListOrderItemAdapter fills products_amount.
 */
package gr.selratro.crescento.CMLists;

import gr.selratro.crescento.CMSQLite.CMOrder;

public class ListOrderItem {
	
	public String products_data;
	public String offer_data;
	public String notes;
	public double products_cost;
	public int products_amount;
	
	public void parseCMOrder(CMOrder order) {
		this.products_data = order.products_data;
		this.offer_data = order.offers_data;
		this.products_cost = order.products_cost;
	}
	
}
