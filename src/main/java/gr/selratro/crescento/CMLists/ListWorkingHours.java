/*
 * Shows the weekly opening hours for delivery or takeaway, chosen with two radio buttons, together
 * with whether the store is open now. onCreateView loads all working hours once into list, keyed
 * by an integer. Each loadList call builds seven rows, Monday to Sunday, for the current type and
 * attaches a new ListWorkingHourAdapter. type is 0 for delivery and 1 for takeaway, and it starts
 * at 0.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLWorkingHour;
import gr.selratro.crescento.CMSQLite.CMWorkingHour;
import gr.selratro.crescento.MainActivity;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;
import java.util.HashMap;

public class ListWorkingHours extends BaseFragment {
	private ListView listview;
	private ArrayList<ListWorkingHourItem> data;
	/**
	 * 0 selects keys 1 to 7 and 1 selects keys 8 to 14; see loadList.
	 */
	int type=0;
	HashMap<Integer,ArrayList<CMWorkingHour>> list;
    LayoutInflater inflater;
    public static ListWorkingHours newInstance() {
        Bundle args = new Bundle();
		ListWorkingHours fragment = new ListWorkingHours();
        fragment.setArguments(args);
        return fragment;
    }
    Context con;
    
    /**
     * Any opened_type other than -1 counts as open.
     */
    private String isOpened(){
    	if(MainActivity.opened_type!=-1){
    		return this.getResources().getString(R.string.store_open);
    	}
    	else
    	{
    		return this.getResources().getString(R.string.store_closed);
    	}
    }
    void delivery_checked(){
    	type=0;
    	loadList(type);
    	
    }
    void takeaway_checked(){
    	type=1;
    	loadList(type);
    }
	@Override
	public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        con=getActivity();
		this.inflater = inflater;
	    view =inflater.inflate(R.layout.activitiy_working_list, container, false);
	    CMSQLWorkingHour sqlworking=new CMSQLWorkingHour(con);
		// Read once per view creation; later radio clicks reuse this map without querying again.
		list=sqlworking.getWorkingHours();
		TextView open=(TextView) findViewById(R.id.open);
		open.setText(isOpened());
 	    RadioButton delivery = (RadioButton) findViewById(R.id.radio_delivery);
 	    RadioButton takeaway = (RadioButton)findViewById(R.id.radio_takeaway);
        // A click that leaves the button checked reloads the list, and that includes a click on
        // the button that was already checked.
        delivery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (delivery.isChecked())
					delivery_checked();			    
			}
        });
        takeaway.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    if (takeaway.isChecked())
			    	takeaway_checked();
			}
        });
 	    RobotoFont.setRobotoFontMedium(con, open);
 	    listview =  (ListView) findViewById(R.id.listview);
 	    listview.setDivider(null);
 	    listview.setClickable(false);
 	    // The first load uses type 0, the delivery hours.
 	    loadList(type);
 	    MainActivity.storesEnabled((Spinner) findViewById(R.id.value));
		return view;

	}
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }    
  
	
	/**
	 * Day i uses key type*7+i, then key i+14, and otherwise an empty list, which shows as closed;
	 * for example, takeaway Tuesday (type 1, i 2) looks up 9 and then 16. Rows are added in order
	 * from i = 1 to 7, which the adapter's today tint relies on.
	 */
	private void loadList(int type) {	
		
		TextView listheader=(TextView) findViewById(R.id.listheader);
		RobotoFont.setRobotoFontBold(con, listheader);
		listheader.setText(this.getResources().getString(R.string.header_workinghour));
		
		
		data = new ArrayList<ListWorkingHourItem>();
		ListWorkingHourItem temp=null;
		ArrayList<CMWorkingHour> temp_array=null;

		for(int i=1;i<=7;i++){
			temp=new ListWorkingHourItem();
			if(list.containsKey(type*7+i))
				temp_array=list.get(type*7+i);
			else if(list.containsKey(i+14))
				temp_array=list.get(i+14);
			else
				temp_array=new ArrayList<CMWorkingHour>();
			temp.parseCMWorkingHour(con,temp_array,i);
			data.add(temp);
		}
		// Each call replaces the old adapter with a new one instead of updating it.
		getActivity().runOnUiThread(new Runnable() {
		    public void run() {
	    		ListWorkingHourAdapter adapter = new ListWorkingHourAdapter(getActivity().getApplicationContext(), R.layout.workinghour_item, data,inflater);
				listview.setAdapter(adapter);
		    };
		});
 	}	
}
