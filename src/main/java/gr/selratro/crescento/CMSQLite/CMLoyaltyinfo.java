/*
 * Holds a member's loyalty summary plus per-cart working values, which reset() returns to their
 * initial values.
 */
package gr.selratro.crescento.CMSQLite;

public class CMLoyaltyinfo {
	public String member;
	public String since;
	public double points;
	public double current_cart_points = 0;
	public double current_gift_points = 0;
	
	public double points_used = 0;	
	public String expires;
	public double points_expiring_soon;
	public String member_since;
	
	public boolean use_cart_points = false;
	public double current_cost = -1;
	
	/**
	 * The member details, points and expiry fields are left untouched.
	 */
	public void reset() {
		this.current_cart_points = 0;
		this.current_gift_points = 0;
		this.points_used = 0;
		this.use_cart_points = false;
		this.current_cost = -1;					 		
	}
}
