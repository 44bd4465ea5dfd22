/*
 * Shows a set's title, description and products as checkbox rows, and collects orders into the set
 * through updateSet. newInstance packs the set and its strings into arguments, and onCreateView
 * reads them back and fills the header. The product list is fetched in one query on the calling
 * thread, and the rows are added on a worker thread. Save only pops the back stack.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selratro.crescento.CMSQLite.CMProduct;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLProduct;

import java.util.ArrayList;

public class SelectSet extends BaseFragment implements SelectItemSet.updateSetListener {
	Context con;
	String title, items, description;
	ArrayList<CMProduct> data;
	LayoutInflater inflater;
	/**
	 * Instance field, unparceled from the arguments on each onCreateView. updateSet adds to that
	 * copy, not to a static set.
	 */
	DetailedOrderSet set = null;
	public static SelectSet newInstance(DetailedOrderSet set, String title,
			String description, String items) {
		Bundle args = new Bundle();
		args.putParcelable("set", set);
		args.putString("title", title);
		args.putString("description", description);
		args.putString("items", items);
		SelectSet fragment = new SelectSet();
		fragment.setArguments(args);
		return fragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.ingredient_list, container, false);
		set = getArguments().getParcelable("set");
		this.inflater = inflater;
		con = getActivity().getApplicationContext();
		Bundle data = getArguments();
		title = data.getString("title");
		items = data.getString("items");
		description = data.getString("description");
		TextView listheader = (TextView) findViewById(R.id.listheader);
		RobotoFont.setRobotoFontBlack(con, listheader);
		listheader.setText(title);
		TextView descr = (TextView) findViewById(R.id.description);
		RobotoFont.setRobotoFontLight(con, descr);
		descr.setText(description);
		loadItemsList();
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		return view;
	}

	private void loadItemsList() {
		// items is passed whole to getProductsOfList; only the row building runs on the worker
		// thread.
		final ArrayList<CMProduct> data = new CMSQLProduct(con)
				.getProductsOfList(items);
		new Thread() {
			public void run() {
				final LinearLayout parent = (LinearLayout) findViewById(R.id.ingredient_list);
				for (final CMProduct prdct : data) {
					int qnt = 0;
					String title = prdct.title;
					// Rows start at quantity 0 and carry no slot position, unlike SelectItemSet
					// rows.
					CheckboxItem checkboxItem = new CheckboxItem(con,
							title, 0.0, 0.0, 0, 1);
					checkboxItem.addView(parent, inflater, qnt);
				}
			}
		}.start();
	}

	@Override
	public void updateSet(DetailedOrder order) {
		set.detailedOrders.add(order);
	}
}
