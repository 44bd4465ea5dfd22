/*
 * Plain record of one loyalty points entry, with public fields only.
 */
package gr.selratro.crescento.CMSQLite;

public class CMLoyaltytransaction {
	
	public int id;
	public int customerid;
	public String points_date;
	public String expires_date;
	public String reason;
	public double points;
	public double remain;	
	
}
