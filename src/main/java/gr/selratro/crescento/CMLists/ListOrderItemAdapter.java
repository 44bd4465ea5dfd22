/*
 * Renders past orders as list rows, each with its product lines, summed quantity, cost and applied
 * offer titles. Product lines are rebuilt from the order's JSON on every getView, which also
 * recounts item.products_amount before it is shown. Each line's button calls addToCart with that
 * line's title. addToCart finds the product in the order JSON, combines the stored product record
 * with the ordered quantity, notes, ingredients and attributes, and opens AddToCart with the
 * result.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selratro.crescento.AddToCart;
import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;
import gr.selratro.crescento.Constants;
import gr.selratro.crescento.DetailedOrder;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOrderItemAdapter extends ArrayAdapter<ListOrderItem> {

    Context context;
    LayoutInflater inflater;
    int layoutResourceId;
    ArrayList<ListOrderItem> data = null;

    static int position = 0;

    public ListOrderItemAdapter(Context context, int layoutResourceId, ArrayList<ListOrderItem> data, LayoutInflater inflater) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater = inflater;
    }

    /**
     * Only the first product whose title equals product_title is used. If no title matches,
     * nothing opens, and a JSON error is just logged.
     */
    private void addToCart(ListOrderItem order, String product_title) {
        try {

            JSONArray products_json = new JSONArray(order.products_data);
            CMSQLProduct sqlproduct = new CMSQLProduct(context);


            for (int i = 0; i < products_json.length(); i++) {
                final JSONObject product_json = products_json.getJSONObject(i);
                String title = product_json.getString("title");

                if (!product_title.equals(title))
                    continue;

                final ListProductItem item = new ListProductItem();
                int product_id = product_json.getInt("product_id");
                // The base price comes from the current product record for Constants.STOREID, not
                // from the order.
                CMProduct product = sqlproduct.getProductByID(product_id, Constants.STOREID);
                String notes = product_json.getString("product_comments");
                String amount = product_json.getString("product_quantity");
                item.parseCMProduct(product);
                int total = Integer.parseInt(amount);
                double full_price = product_json.getDouble("price");

                DetailedOrder detailedorder = new DetailedOrder();
                detailedorder.amount = total;
                detailedorder.product_id = product_id;
                detailedorder.notes = notes;
                detailedorder.price = product.price;
                // The extra equals the ordered price minus the base price, so price plus
                // extra_price restores the ordered price. For example 7.50 ordered and 6.00 base
                // give an extra of 1.50.
                detailedorder.extra_price = full_price - product.price;

                // The stored ingredient and attribute strings are turned back into the structures
                // AddToCart expects by ListOrders helpers.
                detailedorder.ingredientsData = ListOrders.parseIngredientsData(product_json.getString("product_ingredients"));
                detailedorder.Attribute_values = ListOrders.parseAttributesData(product_json.getString("product_attributes"));
                ((MainActivity) MainActivity.con).replaceFragment(AddToCart.newInstance(-1, detailedorder, product_id));

                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills products with one row per ordered product. It returns the offer titles joined by
     * newlines, or "" when there are none or the JSON fails to parse.
     */
    private String addProductsToList(final ListOrderItem item, LinearLayout products) {

        String offers_text = "";
        try {
            // A recycled row still holds the previous order's product rows, so they are removed
            // first.
            products.removeAllViewsInLayout();
            final String euro = "\u20AC";
            JSONArray products_json = new JSONArray(item.products_data);


            // The amount is reset, then summed row by row. For example quantities "2" and "1" give
            // 3.
            item.products_amount = 0;
            Log.d("CM Delivery APi", "data: " + item.products_data + " length: " + products_json.length());
            for (int i = 0; i < products_json.length(); i++) {
                JSONObject product = products_json.getJSONObject(i);

                Log.d("CM Delivery APi", product.toString());

                // Each row is inflated without a parent and attached by addView below.
                LinearLayout row = (LinearLayout) inflater.inflate(R.layout.order_product, null);

                TextView temp = (TextView) row.findViewById(R.id.product_title);
                String title = product.getString("title");
                temp.setText(title);
                RobotoFont.setRobotoFontMedium(row.getContext(), temp);

                temp = (TextView) row.findViewById(R.id.product_price);

                // The price string is parsed and shown with two decimals in the default locale.
                // For example "7.5" becomes "7.50€".
                temp.setText(String.format("%.2f",Double.parseDouble(product.getString("price"))) + euro);
                RobotoFont.setRobotoFontMedium(row.getContext(), temp);

                TextView amount = (TextView) row.findViewById(R.id.amount);
                amount.setText("x" + product.getString("product_quantity"));
                item.products_amount += Integer.parseInt(product.getString("product_quantity"));

                TextView extras = (TextView) row.findViewById(R.id.product_extra);
                ImageButton addcart = (ImageButton) row.findViewById(R.id.order_product);
                // The title rides on the button's tag, so each listener passes the title of its
                // own row.
                addcart.setTag(title);
                addcart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToCart(item, (String) v.getTag());
                    }
                });
                String notes = product.getString("product_comments");
                extras.setText(notes);
                RobotoFont.setRobotoFontLight(context, extras);
                // Every row is freshly inflated, so only empty notes need hiding.
                if (notes.isEmpty()) extras.setVisibility(View.GONE);

                row.setTag(product.getString("title"));
                products.addView(row);

            }

            // Offer data may be null or empty, and in either case no offer text is built.
            if (item.offer_data != null && !item.offer_data.equals("")) {

                JSONArray offers_json = new JSONArray(item.offer_data);

                Log.d("CM Delivery APi", "offer " + offers_json);
                for (int i = 0; i < offers_json.length(); i++) {

                    JSONObject offer = offers_json.getJSONObject(i);
                    int offer_type = offer.getInt("type");
                    // A newline is added only between titles. For example "A" and "B" give "A\nB".
                    if (offers_text.length() > 0) offers_text += "\n";

                    offers_text += offer.getString("title");

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error no offer text is returned, but product rows already added stay in
            // the layout.
            offers_text = "";
        }
        return offers_text;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        final ListOrderItem item = data.get(position);
        ListOrderItemHolder holder = null;

        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ListOrderItemHolder();
            holder.products_amount = (TextView) row.findViewById(R.id.products_amount);
            holder.products_cost = (TextView) row.findViewById(R.id.products_cost);
            holder.order_offers = (TextView) row.findViewById(R.id.order_offers);
            holder.order_offer_layout = (LinearLayout) row.findViewById(R.id.order_offer_layout);
            holder.order_products = (LinearLayout) row.findViewById(R.id.orders);

            RobotoFont.setRobotoFontMedium(context, holder.products_amount);
            RobotoFont.setRobotoFontMedium(context, holder.products_cost);
            RobotoFont.setRobotoFontMedium(context, holder.order_offers);

            row.setTag(holder);

        } else {
            holder = (ListOrderItemHolder) row.getTag();
        }
        // This must run before products_amount is shown, because it recounts the amount for this
        // item.
        holder.offers = addProductsToList(item, holder.order_products);

        holder.products_amount.setText(item.products_amount + "");
        String euro = "\u20AC";
        holder.products_cost.setText(String.format("%.2f", item.products_cost) + euro);

        // An order without offer titles hides the whole offer section. Otherwise the section is
        // shown again, since the row may be recycled.
        if (holder.offers.equals(""))
            holder.order_offer_layout.setVisibility(View.GONE);

        else {
            holder.order_offer_layout.setVisibility(View.VISIBLE);
            holder.order_offers.setText(holder.offers);
        }

        return row;

    }

    static class ListOrderItemHolder {
        public TextView products_amount;
        public TextView products_cost;
        public TextView order_offers;
        public LinearLayout order_offer_layout;
        public LinearLayout order_products;
        /**
         * Holds the offer text last computed for the item bound to this row.
         */
        public String offers;
    }
}
