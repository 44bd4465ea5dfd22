/*
 * Four public string fields for one transaction row, with no behavior.
 */
package gr.selratro.crescento.CMLists;

public class ListTransactionItem {
    public String title;
    public String points;
    public String remain;
    public String expire_date;
    public ListTransactionItem() {
		super();
 	}
 }
