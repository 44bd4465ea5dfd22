/*
 * Holds one cart line, decides whether two lines are the same choice, and writes a line to a
 * Parcel and reads it back. compareToDetailedOrder reduces attributes to their chosen option keys
 * and ingredients to their nonzero quantities before comparing, so labels and prices never affect
 * a match. writeToParcel and the Parcel constructor must handle the same fields in the same order.
 * A set is written by DetailedOrderSet, which in turn writes its own DetailedOrder slots, so the
 * two formats nest inside each other.
 */
package gr.selratro.crescento;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One cart line: a product (or an offer set) with its amount, prices, notes, attribute choices
 * and ingredients. Each line gets its own id when it is made, and keeps it through a Parcel.
 */
public class DetailedOrder implements Parcelable {

    /**
     * Shared by all instances; being atomic, lines made on different threads never draw the same
     * id.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public int id;
    public int product_id;
    public int amount;
    public double price;
    public double extra_price;
    /**
     * Starts as "" so that compareToDetailedOrder can call equals on it.
     */
    public String notes = "";
    /**
     * Keyed by attribute title: [0] title, [1] option key, [2] label, [3] mode, [4] price value,
     * [5] product-attribute id.
     */
    public HashMap<String, ArrayList<String>> Attribute_values = new HashMap<>();
    /**
     * May be null. quantities treats null as no ingredients, and the Parcel marks null with -1.
     */
    public IngredientsData ingredientsData;
    public DetailedOrderSet set;
    public boolean loyaltiitem;
    public double loyaltypoints;
    /**
     * A simple line opens no editor from the cart.
     */
    public boolean simple;

    public DetailedOrder() {
        // Only this constructor draws a new id; the Parcel constructor restores the one that was
        // written.
        id = nextId.getAndIncrement();
    }

    /**
     * True when other is the same choice as this line: same notes, attribute options, ingredient
     * quantities, loyalty flag and set. Amounts and ids don't count.
     */
    public boolean compareToDetailedOrder(DetailedOrder other) {
        // Any difference in product or loyalty flag ends the comparison before the maps are built.
        if (other == null || product_id != other.product_id || loyaltiitem != other.loyaltiitem)
            return false;
        if (!notes.equals(other.notes))
            return false;
        // The sets match when they are the same object (including both null), or when both are
        // non-null with equal ids. One null and one set never match.
        if (set != other.set && (set == null || other.set == null || set.id != other.set.id))
            return false;
        // For example, two lines whose "Size" entry both hold option key "L" match, even if their
        // labels or prices at the other indexes differ.
        return options(Attribute_values).equals(options(other.Attribute_values))
                && quantities(ingredientsData).equals(quantities(other.ingredientsData));
    }

    private static HashMap<String, String> options(HashMap<String, ArrayList<String>> values) {
        HashMap<String, String> options = new HashMap<>();
        for (Map.Entry<String, ArrayList<String>> entry : values.entrySet())
            options.put(entry.getKey(), entry.getValue().get(1));
        return options;
    }

    /**
     * Ingredient id to quantity, for the ingredients the line holds (quantity not 0).
     */
    private static HashMap<Integer, Integer> quantities(IngredientsData data) {
        HashMap<Integer, Integer> quantities = new HashMap<>();
        if (data != null)
            for (IngredientData ingredient : data.ingredients)
                if (ingredient.quantity != 0)
                    quantities.put(ingredient.id, ingredient.quantity);
        return quantities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(product_id);
        out.writeInt(amount);
        out.writeDouble(price);
        out.writeDouble(extra_price);
        out.writeString(notes);
        out.writeInt(Attribute_values.size());
        for (Map.Entry<String, ArrayList<String>> entry : Attribute_values.entrySet()) {
            out.writeString(entry.getKey());
            out.writeStringList(entry.getValue());
        }
        // -1 stands for null and 0 for an empty list, so the reader can recreate either one
        // exactly.
        int ingredients = ingredientsData == null ? -1 : ingredientsData.ingredients.size();
        out.writeInt(ingredients);
        for (int i = 0; i < ingredients; i++) {
            IngredientData ingredient = ingredientsData.ingredients.get(i);
            out.writeInt(ingredient.id);
            out.writeString(ingredient.title);
            out.writeInt(ingredient.default_qnt);
            out.writeInt(ingredient.min_qnt);
            out.writeInt(ingredient.max_qnt);
            out.writeInt(ingredient.quantity);
            out.writeDouble(ingredient.add_cost);
            out.writeDouble(ingredient.remove_cost);
        }
        // A presence flag comes first; the reader reads the set only when the flag is 1.
        out.writeInt(set == null ? 0 : 1);
        if (set != null)
            set.writeToParcel(out, flags);
        out.writeInt(loyaltiitem ? 1 : 0);
        out.writeDouble(loyaltypoints);
        out.writeInt(simple ? 1 : 0);
    }

    private DetailedOrder(Parcel in) {
        id = in.readInt();
        product_id = in.readInt();
        amount = in.readInt();
        price = in.readDouble();
        extra_price = in.readDouble();
        notes = in.readString();
        int attributes = in.readInt();
        for (int i = 0; i < attributes; i++) {
            String key = in.readString();
            Attribute_values.put(key, in.createStringArrayList());
        }
        int ingredients = in.readInt();
        // A count of 0 gives an empty list, while -1 leaves ingredientsData null, matching what
        // was written.
        if (ingredients >= 0) {
            ingredientsData = new IngredientsData();
            ingredientsData.ingredients = new ArrayList<IngredientData>();
        }
        for (int i = 0; i < ingredients; i++) {
            IngredientData ingredient = new IngredientData();
            ingredient.id = in.readInt();
            ingredient.title = in.readString();
            ingredient.default_qnt = in.readInt();
            ingredient.min_qnt = in.readInt();
            ingredient.max_qnt = in.readInt();
            ingredient.quantity = in.readInt();
            ingredient.add_cost = in.readDouble();
            ingredient.remove_cost = in.readDouble();
            ingredientsData.ingredients.add(ingredient);
        }
        // Reads the flag written before the set, then the set itself in the same position.
        if (in.readInt() == 1)
            set = DetailedOrderSet.CREATOR.createFromParcel(in);
        loyaltiitem = in.readInt() == 1;
        loyaltypoints = in.readDouble();
        simple = in.readInt() == 1;
    }

    public static final Parcelable.Creator<DetailedOrder> CREATOR = new Parcelable.Creator<DetailedOrder>() {
        public DetailedOrder createFromParcel(Parcel in) {
            return new DetailedOrder(in);
        }

        public DetailedOrder[] newArray(int size) {
            return new DetailedOrder[size];
        }
    };
}
