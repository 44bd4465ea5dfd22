/*
 * Lets the user pick one product per slot of an offer set, item slots first and then gift slots,
 * and saves the whole set as one cart line. createBundle builds the arguments and publishes the
 * set through the static field, which onCreateView reads back to draw each slot. Each slot's
 * product list is loaded on a worker thread. updateSet replaces a slot's choice by position, and
 * the choices counter tracks how many slots are filled. On save, loyalty mode adds each gift
 * separately. Otherwise a full set becomes one priced order that replaces any cart line for the
 * same set, and the static state is cleared.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selratro.crescento.CMSQLite.CMOffer;
import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLOffer;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;

import java.util.ArrayList;

public class SelectItemSet extends BaseFragment {
	Context con;
	/**
	 * Each entry of items and gifts is a comma-separated list of product ids for one slot.
	 */
	String title, items[], description, gifts[];
	ArrayList<CMProduct> data;
	CMOffer offer = null;
	LayoutInflater inflater;
	/**
	 * Static so the selection outlives fragment recreation. Each newInstance sets it to the new
	 * screen's set, and a successful save clears it.
	 */
	public static DetailedOrderSet set = null;
	/**
	 * Filled-slot counter: save is refused until it reaches the number of slots. It is raised for
	 * pre-chosen products in loadItemsList and lowered when updateSet receives null.
	 */
	int choices = 0;
	/**
	 * prices is indexed by slot position; a slot past its end gets price 0.
	 */
	double price, prices[];
	boolean loyalty;

	/**
	 * A null set gets one null slot per item and gift. For example, 2 items and 1 gift give slots
	 * 0 and 1 for items and slot 2 for the gift, matching pos in onCreateView. A set passed in
	 * keeps its earlier choices. In both cases the static set is overwritten.
	 */
	private static Bundle createBundle(DetailedOrderSet set, int offer_id,
			String title, String description, double price, double[] prices,
			String[] items, String[] gifts) {
		Bundle args = new Bundle();
		args.putInt("offerid", offer_id);
		args.putString("title", title);
		args.putString("description", description);
		args.putDouble("price", price);
		args.putDoubleArray("prices", prices);
		args.putStringArray("items", items);
		args.putStringArray("gifts", gifts);
		if (set == null) {
			set = new DetailedOrderSet();
			set.detailedOrders = new ArrayList<DetailedOrder>();
			int len = items.length + gifts.length;
			for (int i = 0; i < len; i++) {
				set.detailedOrders.add(null);
			}
			// A new set starts without leftover AddToCart temporary order or ingredient state.
			AddToCart.ingredient_list = null;
			AddToCart.tempOrder = null;
		}
		args.putParcelable("set", set);
		SelectItemSet.set = set;
		return args;
	}

	public static SelectItemSet newInstance(DetailedOrderSet set, int offer_id,
			String title, String description, double price, double[] prices,
			String[] items, String[] gifts) {
		Bundle args = createBundle(set, offer_id, title, description, price,
				prices, items, gifts);
		SelectItemSet fragment = new SelectItemSet();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only this overload stores the loyalty flag; without it onCreateView reads the default false.
	 */
	public static SelectItemSet newInstance(DetailedOrderSet set, int offer_id,
			String title, String description, double price, double[] prices,
			String[] items, String[] gifts, boolean loyalty) {
		Bundle args = createBundle(set, offer_id, title, description, price,
				prices, items, gifts);
		args.putBoolean("loyalty", loyalty);
		SelectItemSet fragment = new SelectItemSet();
		fragment.setArguments(args);
		return fragment;
	}

	public interface updateSetListener {
		public void updateSet(DetailedOrder order);
	}

	/**
	 * Loyalty mode adds each chosen slot as its own loyalty line of amount 1. It skips the
	 * completeness check and the set-level cart entry, then clears the set and leaves as a saved
	 * set does.
	 */
	public void saveLoyaltyGifts() {
		for (DetailedOrder detailedOrder : set.detailedOrders) {
			if (detailedOrder != null) {
				Log.d("CM Delivery APi", "saveLoyaltyGifts " + detailedOrder.product_id);
				detailedOrder.loyaltiitem = true;
				detailedOrder.amount = 1;
				((MainActivity) MainActivity.con).addDetailedOrder(
						detailedOrder, false);
			}
		}
		set = null;
		getActivity().getSupportFragmentManager().popBackStack();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.offer_set_new, container, false);
		// The static set wins over the argument copy, so choices made since newInstance survive a
		// view rebuild. The argument is used only after a save has nulled the static field.
		if (set == null)
			set = getArguments().getParcelable("set");
		
		if (set == null) {
			Log.d("CM Delivery APi", "There is a problem");
		}
		
		this.inflater = inflater;
		con = getActivity().getApplicationContext();
		Bundle data = getArguments();
		title = data.getString("title");
	
		// The offer row is looked up by id in the local database and attached to the set on save.
		offer = new CMSQLOffer(con).getOfferByID(data.getInt("offerid"));
		
		TextView header = (TextView) findViewById(R.id.listheader);
		TextView descr = (TextView) findViewById(R.id.description);
		header.setText(title);
		RobotoFont.setRobotoFontBold(con, header);

		items = data.getStringArray("items");
		gifts = data.getStringArray("gifts");
		description = data.getString("description");
		loyalty = data.getBoolean("loyalty", false);

		descr.setText(description);
		RobotoFont.setRobotoFont(con, descr);
		price = data.getDouble("price");
		prices = data.getDoubleArray("prices");

		// pos runs on through both loops, so gift slots continue after item slots. Each slot's
		// view id and its index in set.detailedOrders equal its pos.
		int len = items.length, pos = 0;
		choices = 0;
		for (int i = 0; i < len; i++) {
			double tmp = 0;
			if (prices.length > i)
				tmp = prices[i];
			ViewGroup main_view = (ViewGroup) findViewById(R.id.offer_item_set);
			addView(main_view,
					String.format(
							con.getResources().getString(R.string.select_product),
							String.valueOf(i + 1)), items[i], tmp, pos++);
		}
		len = gifts.length;
		for (int i = 0; i < len; i++) {
			ViewGroup main_view = (ViewGroup) findViewById(R.id.offer_item_set);
			// Gift slots are always priced 0.0.
			addView(main_view,
					String.format(
							con.getResources().getString(R.string.select_gift),
							String.valueOf(i + 1)),
					gifts[i], 0.0, pos++);
		}
		view.findViewById(R.id.saveOffer).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						Log.d("CM Delivery APi", "Save Offer");
						
						if(loyalty){
							saveLoyaltyGifts();
							return;
						}
						
						// Every slot must be filled; choices is compared with the slot count, not
						// with items.length.
						if ((choices >= set.detailedOrders.size())) {
							DetailedOrder order = new DetailedOrder();
							order.amount = 1;
							order.price = price;
							// A set line is marked by the negated set id as product id, so set id
							// 7 becomes product_id -7.
							order.product_id = set.id * -1;
							set.title = title;
							set.products = "";
							set.offer = offer;
							set.prices = prices;
							CMSQLProduct sql = new CMSQLProduct(con);
							int count = 0;
							// An offer with only gift slots costs nothing.
							if (items.length == 0 && gifts.length > 0) {
								order.price = 0.0;
							} else if (prices.length > 0) {
								// price follows the position of the first selected product in its list
								int selected_id, p = 0;
								// For example, items[0] "12,15,20" with product 15 chosen stops at
								// p = 1, giving prices[1]. If the id is absent, p ends at the list
								// length.
								selected_id = set.detailedOrders.get(0).product_id;
								String[] s = items[0].split(",");
								for (String ids : s) {
									Log.d("CM Delivery APi", "Item: " + ids + " " + selected_id);
									
									if (selected_id == Integer.parseInt(ids))
										break;
									p++;
								}
								// A product past the end of prices is priced at 0, as slots are above.
								order.price = p < prices.length ? prices[p] : 0.0;
							}
							// Builds one text line per filled slot. The first items.length filled
							// slots get the offer_object label and the rest get the offer label.
							for (DetailedOrder details : set.detailedOrders) {
								if (details != null) {
									if (count < items.length) {
										
										set.products += con.getResources()
												.getString(R.string.offer_object)
												+ ": "
												+ sql.getProductByID(
														details.product_id,
														Constants.STOREID).title + "\n";
									} else {
										set.products += con.getResources()
												.getString(R.string.offer)
												+ ": "
												+ sql.getProductByID(
														details.product_id,
														Constants.STOREID).title + "\n";
									}
									count++;
								}
							}
							set.items = items;
							set.gifts = gifts;
							set.description = description;
							order.set = set;
							// Removes an earlier cart line for this set id so that re-editing
							// replaces it instead of adding a second one. The break right after
							// remove stops the for-each from advancing over the changed list.
							int count_pos = -1;
							for (DetailedOrder order1 : MainActivity.detailedOrders) {
								count_pos++;
								if (order1.set != null
										&& order1.set.id == set.id) {
									MainActivity.detailedOrders
											.remove(count_pos);
									break;
								}

							}
							((MainActivity) MainActivity.con).addDetailedOrder(
									order, false);

							// The badge shows the sum of amounts over all cart lines, not the
							// number of lines.
							int total = 0;
							int t_cost = 0;
							for (DetailedOrder order1 : MainActivity.detailedOrders) {
								total += order1.amount;
								t_cost += order1.amount
										* (order1.price + order1.extra_price);
							}
							MainActivity.badge.setText(String.format("%d", total));
							int badgecount = Integer
									.parseInt(MainActivity.badge.getText()
											.toString());
							// The badge is visible only while the count is positive.
							if (badgecount > 0)
								MainActivity.badge.show();
							else
								MainActivity.badge.hide();

							CMBaseActivity.showToast(title
									+ " "
									+ getResources().getString(
											R.string.cart_added));
							// Clears the static selection and the AddToCart temporaries so that
							// the next newInstance starts fresh.
							set = null;
							AddToCart.tempOrder = null;
							AddToCart.ingredient_list = null;
							getActivity().getSupportFragmentManager()
									.popBackStack();
						} else {
							CMBaseActivity.showToast(con.getResources().getString(
									R.string.no_select_all_product));
						}
					}
				});
		return view;
	}

	/**
	 * Inflates one slot row whose view id is its position; the toggle listener relies on that id
	 * to find the row again. The toggle button starts hidden. The slot's current choice is passed
	 * on so it can be pre-checked.
	 */
	private void addView(ViewGroup main_view, String title, String items,
			double price, final int position) {
		LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.offer_item_set_new, null);
		final Button toggleList = (Button) view.findViewById(R.id.hideList);
		toggleList.setVisibility(View.GONE);
		TextView listheader = (TextView) view.findViewById(R.id.listheader);
		view.setId(position);

		toggleList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewGroup viewGroup = (ViewGroup) findViewById(position);
				Log.d("CM Delivery APi", "Position: " + position + " childs "
						+ viewGroup.getChildCount());
				// The row's child at index 1 is treated as the product list; its visibility and
				// the button label flip together.
				if (viewGroup.getChildAt(1).isShown()) {
					viewGroup.getChildAt(1).setVisibility(View.GONE);
					toggleList.setText(getString(R.string.view_list));
				} else {
					viewGroup.getChildAt(1).setVisibility(View.VISIBLE);
					toggleList.setText(getString(R.string.hidden_list));
				}
			}
		});
		RobotoFont.setRobotoFont(con, listheader);
		listheader.setText(title);
		loadItemsList(position,
				(LinearLayout) view.findViewById(R.id.ingredient_list), items,
				price, set.detailedOrders.get(position));
		main_view.addView(view);
	}

	/**
	 * Splits the id list and looks up each product on a worker thread. An id with no product is
	 * skipped, and a non-numeric id makes Integer.parseInt throw. Each CheckboxItem carries the
	 * slot position and the slot price.
	 */
	private void loadItemsList(final int position, final LinearLayout parent,
			String items, final double price, DetailedOrder chosen) {

		final String products[] = items.split(",");
		final CMSQLProduct cmsqlProduct = new CMSQLProduct(con);
		Log.d("CM Delivery APi", items);
		final DetailedOrder temp = chosen;
		new Thread() {
			public void run() {
				for (final String item : products) {
					Log.d("CM Delivery APi", item);
					int qnt = 0;
					final CMProduct prdct = cmsqlProduct.getProductByID(
							Integer.parseInt(item), Constants.STOREID);
					if (prdct != null) {
						// A product already chosen for this slot is pre-checked and counted in
						// choices, on the UI thread that every slot's worker posts to.
						if (temp != null && temp.product_id == prdct.id) {
							qnt = 1;
							((MainActivity) MainActivity.con).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									choices++;
									parent.setVisibility(View.VISIBLE);

								}
							});
							Log.d("CM Delivery APi", "Set product id " + temp.product_id);
						}
						String title = prdct.title;
						CheckboxItem checkboxItem = new CheckboxItem(position,
								con, title, price, 0.0, 0.0, 0, 1, prdct.id);
						checkboxItem.addView(parent, inflater, qnt, loyalty);
					}
				}
			}
		}.start();
	}

	/**
	 * Replaces the slot in place, so the list size and the other slot positions stay unchanged. It
	 * also takes prices[position] as price when that index exists. The null checks only log.
	 */
	public void updateSet(DetailedOrder order, int position) {
		if (set == null)
			Log.d("CM Delivery APi", "Set is null");
		else if (set.detailedOrders == null)
			Log.d("CM Delivery APi", "detailedOrder is null");
		if (prices.length > position)
			price = prices[position];
		set.detailedOrders.remove(position);
		set.detailedOrders.add(position, order);
		if (order == null)
			choices--;
		Log.d("CM Delivery APi", "Update List");
	}
}
