/*
 * Renders each cart line from a DetailedOrder, taking the title and description either from its
 * set or from the product looked up in the current store, plus its attributes, non-zero
 * ingredients and notes. The + and - views hand the amount change to the activity held in
 * MainActivity.con. This adapter itself only drops a line from its list once - has brought that
 * line's amount to 0. Rows are recycled, so every text, visibility, tag and listener is set again
 * on each call.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;
import gr.selratro.crescento.Constants;
import gr.selratro.crescento.DetailedOrder;
import gr.selratro.crescento.IngredientData;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

/**
 * Cart lines: title, chosen attributes, ingredients and notes (or a set's products), the unit
 * price and the amount. The + and - views carry the line under R.id.item_row and the amount field
 * under R.id.cart for MainActivity.addQuantity/removeQuantity; a line that reaches 0 leaves the
 * list. Loyalty and set lines have no +.
 */
public class ListCartAdapter extends ArrayAdapter<DetailedOrder> {

    Context context;
    LayoutInflater inflater;
    int layoutResourceId;
    /**
     * The same list given to the ArrayAdapter superclass, so remove(order) in the - listener also
     * takes the line out of data, which getView reads by position.
     */
    ArrayList<DetailedOrder> data = null;
    String euro = "\u20ac";

    public ListCartAdapter(Context context, int layoutResourceId,
                           ArrayList<DetailedOrder> data, LayoutInflater inflater) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Fonts are applied only when a row is first inflated; a recycled row keeps the typefaces
        // it already has.
        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            RobotoFont.setRobotoFontBold(context, row.findViewById(R.id.title));
            RobotoFont.setRobotoFontLight(context, row.findViewById(R.id.description));
            RobotoFont.setRobotoFontMedium(context, row.findViewById(R.id.price));
        }
        final DetailedOrder order = data.get(position);
        TextView title = (TextView) row.findViewById(R.id.title);
        TextView description = (TextView) row.findViewById(R.id.description);
        TextView price = (TextView) row.findViewById(R.id.price);
        EditText amount = (EditText) row.findViewById(R.id.amount);
        View add = row.findViewById(R.id.add);
        View remove = row.findViewById(R.id.remove);

        // Each part appended below ends in a newline; the trim before display drops the last one,
        // and an all-empty result hides the description view.
        String details = "";
        if (order.set != null) {
            title.setText(order.set.title);
            details = order.set.products;
        } else {
            // The lookup is limited to Constants.STOREID; when it finds nothing, the title is left
            // empty and the rest of the line is still shown.
            CMProduct product = new CMSQLProduct(context).getProductByID(order.product_id, Constants.STOREID);
            title.setText(product != null ? product.title : "");
            for (ArrayList<String> attribute : order.Attribute_values.values()) {
                // Index 2 is the label, in the title, key, label, mode, value order that
                // ListOrders.parseAttributesData builds, so each chosen attribute shows as one
                // label line.
                details += attribute.get(2) + "\n";
            }
            if (order.ingredientsData != null) {
                for (IngredientData ingredient : order.ingredientsData.ingredients) {
                    // Ingredients at quantity 0 are skipped; one with title Cheese and quantity 2
                    // adds the line "Cheese x2".
                    if (ingredient.quantity != 0)
                        details += ingredient.title + " x" + ingredient.quantity + "\n";
                }
            }
            if (order.notes.length() > 0)
                details += order.notes;
        }
        description.setText(details.trim());
        description.setVisibility(details.trim().length() > 0 ? View.VISIBLE : View.GONE);

        // Loyalty lines show points with Constants.loyaltyPointTerm instead of money. Other lines
        // show the unit price plus extras, e.g. price 3.50 and extra_price 0.70 print "4.20€" (the
        // separator follows the default locale).
        if (order.loyaltiitem)
            price.setText(String.format("%.2f %s", order.loyaltypoints, Constants.loyaltyPointTerm));
        else
            price.setText(String.format("%.2f%s", order.price + order.extra_price, euro));
        amount.setText(String.format("%d", order.amount));

        // INVISIBLE rather than GONE keeps the space, so - and the amount field stay in place on
        // loyalty and set lines.
        add.setVisibility(order.loyaltiitem || order.set != null ? View.INVISIBLE : View.VISIBLE);
        // Tags are rewritten on every bind because a recycled row's views would otherwise still
        // point at the previous line and its amount field.
        add.setTag(R.id.item_row, order);
        add.setTag(R.id.cart, amount);
        remove.setTag(R.id.item_row, order);
        remove.setTag(R.id.cart, amount);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) MainActivity.con).addQuantity(v);
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) MainActivity.con).removeQuantity(v);
                // Read after removeQuantity has run, so it sees the new amount; order is the line
                // captured when this row was bound.
                if (order.amount == 0)
                    remove(order);
            }
        });
        return row;
    }
}
