/*
 * Shows every saved store in a list. The view is inflated, the header gets a bold font, all stores
 * are read from the local store table, each is converted into a ListStoreItem, and the list gets a
 * ListStoreItemAdapter over the result. The fragment's own inflater is kept so the adapter
 * inflates its rows with it.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLStore;
import gr.selratro.crescento.CMSQLite.CMStore;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

public class ListStores extends BaseFragment {
	private ListView listview;
	private ArrayList<ListStoreItem> data;
    LayoutInflater inflater;

    /**
     * The arguments are an empty bundle, so no state is passed in.
     */
    public static ListStores newInstance() {
        Bundle args = new Bundle();
		ListStores fragment = new ListStores();
        fragment.setArguments(args);
        return fragment;
    }
    Context con;
	@Override
	public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		con=getActivity();
        this.inflater = inflater;
        // view is assigned before the findViewById calls here and in loadList.
        view =inflater.inflate(R.layout.activity_list, container, false);
 	    listview =  (ListView) findViewById(R.id.listview);
 	    listview.setClickable(false);
 	    loadList();
 	   
		return view;
	}
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }    
  
	
	/**
	 * Builds a fresh data list on each call, with one item per store in the order getStores
	 * returns them.
	 */
	private void loadList() {	
		
		TextView listheader=(TextView) findViewById(R.id.listheader);
		RobotoFont.setRobotoFontBold(con, listheader);
		CMSQLStore sqlstore=new CMSQLStore(con.getApplicationContext());
		ArrayList<CMStore> list=sqlstore.getStores();
		data = new ArrayList<ListStoreItem>();	
    	for(CMStore store:list){
    		ListStoreItem temp=new ListStoreItem();
    		temp.parseCMStore(store);
		    data.add(temp);		    
    	}
		// The adapter is created and attached through runOnUiThread, so getActivity must not be
		// null when this runs.
		getActivity().runOnUiThread(new Runnable() {
		    public void run() {
	    		ListStoreItemAdapter adapter = new ListStoreItemAdapter(getActivity().getApplicationContext(), R.layout.contact_item, data,inflater);
				listview.setAdapter(adapter);
		    };
		});
 	}	
}
