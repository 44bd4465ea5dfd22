/*
 * Binds loyalty transactions to RecyclerView rows. Each row shows the transaction date and reason,
 * the points with two decimals, and an expiry date unless the expiry field is the all-zero
 * timestamp. Timestamps in the "yyyy-MM-dd HH:mm:ss" pattern are shown as "dd-MM-yyyy" through
 * converDate. The screen width, read once in the constructor, limits the title's width.
 */
package gr.selratro.crescento.CMLists;

import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.selratro.crescento.CMSQLite.CMLoyaltytransaction;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListTransactionAdapter extends RecyclerView.Adapter<ListTransactionAdapter.ViewHolder>  {
	private ArrayList<CMLoyaltytransaction> mDataset;
	private int  width=0;
	private int  height=0;

	// Provide a reference to the views for each data item
	// Complex data items may need more than one view per item, and
	// you provide access to all the views for a data item in a view holder
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public TextView points;
		public TextView expire_date;
		public ViewHolder(View view) {
			super(view);
			title =  (TextView) view.findViewById(R.id.points_date);
			points =  (TextView) view.findViewById(R.id.points);
			expire_date =  (TextView) view.findViewById(R.id.expireddate);
		}
	}


	/**
	 * Reads the display size from MainActivity.con, so that static context must be set before an
	 * adapter is built; the dataset reference is kept, not copied.
	 */
	public ListTransactionAdapter(ArrayList<CMLoyaltytransaction> myDataset) {


		DisplayMetrics dm=MainActivity.con.getResources().getDisplayMetrics();
		width=dm.widthPixels;
		height=dm.heightPixels;
		mDataset = myDataset;
	}



	@Override
	public ListTransactionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
																int viewType) {


		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.loyalty_transaction_item, parent, false);

		ViewHolder vh = new ViewHolder(v);
		return vh;
	}


	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {

		CMLoyaltytransaction item =  mDataset.get(position);
		String format=converDate(item.points_date);
		holder.title.setText(format+" - "+item.reason);
		// Caps the title at about 77% of the screen width; for example, 1080 px gives 1080 -
		// 24840/100 = 1080 - 248 = 832 px, since integer division rounds the 23% part down.
		holder.title.setMaxWidth(width-(width* 23)/100);
		// Double.valueOf followed by "%.2f" gives two decimals in the default locale, so 12.5
		// shows as 12.50.
		holder.points.setText(String.format("%.2f",Double.valueOf(item.points)));
		// Both branches set visibility and text because a recycled holder may still show the
		// previous row's expiry; INVISIBLE keeps the space the label takes.
		if(item.expires_date.equals("0000-00-00 00:00:00")){
			holder.expire_date.setVisibility(View.INVISIBLE);
			holder.expire_date.setText("");
		}
		else
		{
			holder.expire_date.setVisibility(View.VISIBLE);
			holder.expire_date.setText(String.format(MainActivity.con.getString(R.string.expires_date),converDate(item.expires_date)));
		}

	}
	@Override
	public int getItemCount() {
		return mDataset.size();
	}
	/**
	 * Parses the full timestamp and keeps only its date, reordered day first and year last. On a
	 * ParseException it prints the stack trace and returns "", so the title then starts with " -
	 * ".
	 */
	public  String converDate(String dateString){
		Date initDate = null;
		String parsedDate="";
		try {
			initDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
			SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
			parsedDate = formatter.format(initDate);



		} catch (ParseException e) {
			e.printStackTrace();
		}
		return parsedDate;
	}

}
