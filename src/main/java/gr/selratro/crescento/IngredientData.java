/*
 * Holds one ingredient's limits, costs and chosen quantity. DetailedOrder writes and reads every
 * field in its Parcel, and compares lines by id and quantity.
 */
package gr.selratro.crescento;

/**
 * One ingredient of a cart line. Above default_qnt each unit costs add_cost, below it each unit
 * takes off remove_cost.
 */
public class IngredientData {

    public int id;
    public String title;
    public int default_qnt;
    public int min_qnt;
    public int max_qnt;
    public int quantity;
    public double add_cost;
    public double remove_cost;

    public IngredientData() {
    }
}
