/*
 * Holds one weekday's number and the display text for its opening hours, built from that day's
 * time ranges.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.util.Log;

import gr.selratro.crescento.CMSQLite.CMWorkingHour;
import gr.selratro.crescento.R;

import java.util.ArrayList;

public class ListWorkingHourItem {
    public int day;
    public String hours;

    public ListWorkingHourItem() {
		super();
 	}
    
	/**
	 * Joins ranges as "from - to" with "  &  " between them, so 09:00-14:00 and 17:00-21:00 give
	 * "09:00 - 14:00  &  17:00 - 21:00". A range whose start equals its end replaces all the text
	 * with the 24-hours string and stops the loop, and an empty list gives the closed string.
	 */
	public void parseCMWorkingHour(Context con,ArrayList<CMWorkingHour> list,int day){
	
		this.day=day;

		String _hours="";
		for(CMWorkingHour workingHour:list){
			if(!_hours.equals(""))
				_hours=_hours+"  &  ";
			_hours=_hours+workingHour.from_time+" - "+workingHour.to_time;
			if(workingHour.from_time.equals(workingHour.to_time)){
				_hours=con.getString(R.string._24hours);
				break;
			}
		}
		if(_hours.equals(""))
			_hours=con.getString(R.string.closed);
		this.hours=_hours;
		Log.d("CM Delivery APi","Working Hours "+hours);
	}

	
 }
