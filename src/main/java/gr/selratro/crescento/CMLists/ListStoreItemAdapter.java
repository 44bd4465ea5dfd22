/*
 * Fills one list row per store with its address, email and up to three phone numbers, reusing
 * inflated rows through a holder kept in the row's tag. The constructor keeps the inflater,
 * context and list that getView reads later. When getView inflates a new row, it looks up and
 * styles the text views once. On every call it rebinds the texts, hides the email and the second
 * and third phone sections when their values are null or empty, and puts the item's numbers and
 * email on the matching buttons' tags and its id on the find-us view's tag for click handlers to
 * read.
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

import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

public class ListStoreItemAdapter extends ArrayAdapter<ListStoreItem> {
	
	Context context;
    int layoutResourceId;    
    ArrayList<ListStoreItem> data = null;
    LayoutInflater inflater;
    static int position=0;
    // The actual view for each list item.
    static class ListStoreItemHolder
    {
        public TextView address;
        public TextView address_label;
        public TextView email;
        public TextView email_label;
        public TextView findus;
        public TextView phone1;
        public TextView phone1_tag;
        public TextView phone2;
        public TextView phone2_tag;
        public TextView phone3;
        public TextView phone3_tag;


    }
    
    /**
     * The same list is given to the superclass and kept in data, which getView indexes by
     * position; the inflater comes from the caller rather than from the context.
     */
    public ListStoreItemAdapter(Context context, int layoutResourceId, ArrayList<ListStoreItem> data,LayoutInflater inflater)
    {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater=inflater;
    }
        
    public void makeCall(View v)
    {
     

    }    
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ListStoreItemHolder holder = null;

        // The item is read before the recycle check because both branches bind from it.
        ListStoreItem item=data.get(position);
        // A null convertView means there is no recycled row, so a new row is inflated and its
        // views are found and given fonts here once; recycled rows keep those fonts and only get
        // new values below.
        if(row==null) {

			row=inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ListStoreItemHolder();
            holder.address_label = (TextView) row.findViewById(R.id.address_label);
            holder.address = (TextView) row.findViewById(R.id.address);
            holder.findus = (TextView) row.findViewById(R.id.findus);
            holder.email_label = (TextView) row.findViewById(R.id.email_label);
            holder.email = (TextView) row.findViewById(R.id.email);
            holder.phone1_tag= (TextView) row.findViewById(R.id.phone1_label);
            holder.phone1= (TextView) row.findViewById(R.id.phone1);
            holder.phone2_tag= (TextView) row.findViewById(R.id.phone2_label);
            holder.phone2= (TextView) row.findViewById(R.id.phone2);
            holder.phone3_tag= (TextView) row.findViewById(R.id.phone3_label);
            holder.phone3= (TextView) row.findViewById(R.id.phone3);
            RobotoFont.setRobotoFontMedium(context, holder.address_label);
            RobotoFont.setRobotoFontBold(context, holder.address);
            RobotoFont.setRobotoFontMedium(context, holder.email_label);
            RobotoFont.setRobotoFontBold(context, holder.email);
            RobotoFont.setRobotoFontMedium(context, holder.email_label);
            RobotoFont.setRobotoFontMedium(context, holder.phone1_tag);
            RobotoFont.setRobotoFontMedium(context, holder.phone2_tag);
            RobotoFont.setRobotoFontBold(context, holder.phone2);
            RobotoFont.setRobotoFontBold(context, holder.phone1);
            RobotoFont.setRobotoFontBold(context, holder.phone3);
            RobotoFont.setRobotoFontMedium(context, holder.phone3_tag);
            
            // The four buttons are looked up again by id below to set their tags on every call.
            // Only the row and the holder are kept afterwards.
            ImageButton phone1_button = (ImageButton) row.findViewById(R.id.phone1_button);
            ImageButton phone2_button = (ImageButton) row.findViewById(R.id.phone2_button);
            ImageButton phone3_button = (ImageButton) row.findViewById(R.id.phone3_button);
            ImageButton email_button = (ImageButton) row.findViewById(R.id.email_button);
            // Storing the holder as the row's tag is what lets the else branch skip the
            // findViewById lookups when a row is reused.
            row.setTag(holder);
        }
        else
        {
            holder = (ListStoreItemHolder) row.getTag();
        }
        // Tags are overwritten on every call because a recycled row still carries the previous
        // item's numbers and email; a button handler reading getTag then gets the value shown in
        // this row.
        row.findViewById(R.id.phone1_button).setTag(item.phone1);
        row.findViewById(R.id.phone2_button).setTag(item.phone2);
        row.findViewById(R.id.phone3_button).setTag(item.phone3);
        row.findViewById(R.id.email_button).setTag(item.email);



        
        // The item's id is kept on the find-us view's tag so a handler can tell which store the
        // row belongs to.
        holder.findus.setTag(item.id);
        
        holder.address_label.setText(context.getResources().getString(R.string.store_address));
        
      
        
        holder.address.setText(item.address);

        holder.email_label.setText(context.getResources().getString(R.string.store_email));

		// A section is hidden through the label's parent, so that parent must be a LinearLayout in
		// the row layout or the cast fails; the else branch is needed to show the section again on
		// a recycled row that had hidden it.
		if(item.email!=null && !item.email.equals(""))
        	((LinearLayout)holder.email_label.getParent()).setVisibility(View.VISIBLE);
        else
        	((LinearLayout)holder.email_label.getParent()).setVisibility(View.GONE);

		holder.email.setText(item.email);
        

        // The first phone has no visibility check and is always shown.
        holder.phone1_tag.setText(item.phone1_tag);
        holder.phone1.setText(item.phone1);
        Log.d("CM Delivery APi","|"+item.phone2+"|");
        // Same rule as for the email: null or "" hides the whole second phone section, and any
        // other value shows it.
        if(item.phone2!=null && !item.phone2.equals(""))
        	((LinearLayout)holder.phone2_tag.getParent()).setVisibility(View.VISIBLE);
        else
        	((LinearLayout)holder.phone2_tag.getParent()).setVisibility(View.GONE);

        if(item.phone3!=null && !item.phone3.equals(""))
        	((LinearLayout)holder.phone3_tag.getParent()).setVisibility(View.VISIBLE);
        else
        	((LinearLayout)holder.phone3_tag.getParent()).setVisibility(View.GONE);

        holder.phone2_tag.setText(item.phone2_tag);
        holder.phone2.setText(item.phone2);
        holder.phone3_tag.setText(item.phone3_tag);
        holder.phone3.setText(item.phone3);


        return row;
    }
}
