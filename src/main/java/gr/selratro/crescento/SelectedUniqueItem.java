/*
 * Data holder for one chosen item: id, quantity, add and remove costs, default quantity and title.
 * The full constructor sets every field except id.
 */
package gr.selratro.crescento;

public class SelectedUniqueItem {
	public int id;
	public int quantity;
	public double add_cost;
	public double remove_cost;
	public int default_qnt;
	public String title;
	
	public SelectedUniqueItem(){
		
	}
	
	public SelectedUniqueItem(int quantity, double add_cost, double remove_cost, int default_qnt, String title){
		this.quantity = quantity;
		this.add_cost = add_cost;
		this.remove_cost = remove_cost;
		this.default_qnt = default_qnt;
		this.title = title;
	}

}
