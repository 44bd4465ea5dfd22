/*
 * getView inflates or reuses a row and binds it to one IngredientData. A checkbox shows whether
 * the quantity is above 0, a label shows the title and a price line shows the add and remove
 * costs. The click handler writes the new quantity straight into the shared data list, so the
 * caller reads the choices from the same list it passed in.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import gr.selratro.crescento.IngredientData;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

/**
 * The ingredients of the product being added, one checkbox each. The rows change the quantities
 * of the given list in place: checking sets the default quantity (at least 1, at most max_qnt
 * when set), unchecking sets min_qnt, and an ingredient with min_qnt above 0 stays checked.
 */
public class IngredientItemAdapter extends ArrayAdapter<IngredientData> {

    Context context;
    LayoutInflater inflater;
    int layoutResourceId;
    ArrayList<IngredientData> data = null;
    String euro = "\u20ac";

    public IngredientItemAdapter(Context context, int layoutResourceId,
                                 ArrayList<IngredientData> data, LayoutInflater inflater) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows get a new listener on each bind, so a click always acts on the item now
        // shown.
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        final IngredientData item = data.get(position);
        final CheckBox checkbox = (CheckBox) row.findViewById(R.id.selected_ingredient);
        checkbox.setTextColor(ContextCompat.getColor(context, R.color.TextColor));
        checkbox.setChecked(item.quantity > 0);
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkbox.isChecked()) {
                    // Examples: default 0 with no max gives 1; default 3 with max_qnt 2 gives 2.
                    int quantity = Math.max(item.default_qnt, 1);
                    if (item.max_qnt > 0)
                        quantity = Math.min(quantity, item.max_qnt);
                    item.quantity = quantity;
                } else {
                    item.quantity = item.min_qnt;
                }
                // Re-syncs the box with the quantity: unchecking an item whose min_qnt is 2 sets
                // quantity 2 and the box checks again.
                checkbox.setChecked(item.quantity > 0);
            }
        });

        TextView label = (TextView) row.findViewById(R.id.label);
        label.setText(item.title);

        TextView price = (TextView) row.findViewById(R.id.price);
        // Formatted in the default locale, so the decimal mark follows the device, e.g. "+1.50€"
        // or "+1,50€".
        String price_text = "+" + String.format("%.2f", item.add_cost) + euro;
        if (item.remove_cost > 0) {
            // For example, add 1.5 and remove 0.5 give "+1.50€\t/\t -0.50€".
            price_text += "\t/\t -" + String.format("%.2f", item.remove_cost) + euro;
        }
        price.setText(price_text);
        RobotoFont.setRobotoFontMedium(context, price);
        // Hidden when both costs are 0, since the ingredient is then free either way.
        price.setVisibility(item.remove_cost == 0 && item.add_cost == 0 ? View.GONE : View.VISIBLE);
        return row;
    }
}
