/*
 * Lists one row per weekday with its opening hours, turning day numbers 1 to 7 into localized
 * Monday to Sunday names and tinting today's row. Rows are reused through a holder stored in the
 * row's tag, and none of them can be selected.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;
import java.util.Calendar;

public class ListWorkingHourAdapter extends ArrayAdapter<ListWorkingHourItem> {
	
	Context context;
    int layoutResourceId;    
    ArrayList<ListWorkingHourItem> data = null;
    LayoutInflater inflater;
    static int position=0;
    // The actual view for each list item.
    static class ListWorkingHourItemHolder
    {
        public TextView day;
        public TextView hours;

    }
    
    /**
     * The same list goes to the superclass and is kept in data, which getView reads by position.
     */
    public ListWorkingHourAdapter(Context context, int layoutResourceId, ArrayList<ListWorkingHourItem> data,LayoutInflater inflater)
    {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.inflater=inflater;
    }

    /**
     * Returning false for every position makes all rows non-clickable and non-selectable.
     */
    public boolean isEnabled(int position) 
    {
        return false;
    }
    /**
     * Maps 1 to Monday through 7 to Sunday; any other number reaches the default case and yields
     * "".
     */
    public String getDay(int day){
    	String _day="";
    	switch (day) {
		case 1:
			_day=context.getResources().getString(R.string.monday);
			break;
		case 2:
			_day=context.getResources().getString(R.string.tuesday);
			break;
		case 3:
			_day=context.getResources().getString(R.string.wednesday);
			break;
		case 4:
			_day=context.getResources().getString(R.string.thursday);
			break;
		case 5:
			_day=context.getResources().getString(R.string.friday);
			break;
		case 6:
			_day=context.getResources().getString(R.string.saturday);
			break;
		case 7:
			_day=context.getResources().getString(R.string.sunday);
			break;
		default:
			break;
		}
    	Log.d("CM Delivery APi",_day);
    	return _day;
    	
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        ListWorkingHourItemHolder holder = null;
        
        // Views are found and fonts applied only when a new row is inflated; recycled rows reuse
        // the holder from the tag.
        if(row==null) {

			row=inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ListWorkingHourItemHolder();
            holder.day = (TextView) row.findViewById(R.id.day);
            holder.hours = (TextView) row.findViewById(R.id.hours);
            RobotoFont.setRobotoFontBold(context, holder.day);
            RobotoFont.setRobotoFontMedium(context, holder.hours);



            row.setTag(holder);
        }
        else
        {
            holder = (ListWorkingHourItemHolder) row.getTag();
        }

        ListWorkingHourItem item=data.get(position);

         Calendar calendar = Calendar.getInstance();
		int currentday=calendar.get(Calendar.DAY_OF_WEEK); //1=SUNDAY,7=SATURDAY; shifted below to 1=MONDAY,7=SUNDAY
		// For example, Sunday is 1, drops to 0 and becomes 7, while Wednesday is 4 and becomes 3.
		currentday--;
		if(currentday==0)
			currentday=7;
        
        holder.day.setText(getDay(item.day));
        holder.hours.setText(item.hours);


        // Assumes that position p holds day p+1, as ListWorkingHours builds it, so Wednesday (3)
        // tints position 2; the else branch resets the color on a recycled row that was tinted
        // before.
        if(position==currentday-1)
			row.setBackgroundColor(ContextCompat.getColor(context, R.color.FavoriteImageTint)); 
		else
			row.setBackgroundColor(ContextCompat.getColor(context, R.color.MainBgColor)); 
        return row;
    }
}
