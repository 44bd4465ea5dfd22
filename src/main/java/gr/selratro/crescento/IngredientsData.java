/*
 * Wraps a single list, which stays null until it is filled, as the Parcel constructor of
 * DetailedOrder does.
 */
package gr.selratro.crescento;

import java.util.ArrayList;

/**
 * The ingredients of one cart line, each with its chosen quantity.
 */
public class IngredientsData {

    public ArrayList<IngredientData> ingredients;

    public IngredientsData() {
    }
}
