/*
 * Lists stored messages, or a single empty-message row when there are none. onCreateView inflates
 * the message layout and calls loadList. loadList sets the header, reads all messages and wraps
 * each in a ListMessageItem. It then attaches either a ListMessageItemAdapter or a
 * ListEmptyAdapter through runOnUiThread.
 */
package gr.selratro.crescento.CMLists;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import gr.selratro.crescento.BaseFragment;
import gr.selratro.crescento.CMSQLite.CMMessage;
import gr.selratro.crescento.CMSQLite.CMSQLMethods.CMSQLMessage;
import gr.selratro.crescento.R;
import gr.selratro.crescento.RobotoFont;

import java.util.ArrayList;

public class ListMessages extends BaseFragment {
    Context con;
    LayoutInflater inflater;
    /**
     * Keeps the message adapter. The empty branch uses a local adapter and leaves this field
     * unchanged.
     */
    ListMessageItemAdapter adapter;
    private ArrayList<ListMessageItem> data;
    private ListView listview;

    public static ListMessages newInstance() {
        Bundle args = new Bundle();
        ListMessages fragment = new ListMessages();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        con = getActivity();
        this.inflater = inflater;
        view = inflater.inflate(R.layout.activity_message_list, container,
                false);

        listview = (ListView) findViewById(R.id.listview);


        loadList();
        return view;
    }

    private void loadList() {
        TextView listheader = (TextView) findViewById(R.id.listheader);
        RobotoFont.setRobotoFontBold(con, listheader);
        listheader.setText(getResources().getString(R.string.header_messages));
        // The read runs on the calling thread, here the UI thread inside onCreateView.
        ArrayList<CMMessage> list = new CMSQLMessage(con.getApplicationContext()).getMessages("", "", 0, 0);
        data = new ArrayList<ListMessageItem>();

        for (CMMessage message : list) {
            ListMessageItem temp = new ListMessageItem();
            temp.parseCMMessage(message);
            data.add(temp);
        }

        // Called from the UI thread, runOnUiThread runs this at once, so the adapter is attached
        // before onCreateView returns.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // With no messages, the list shows the empty_message string as its only row.
                if (data.size() > 0) {
                    adapter = new ListMessageItemAdapter(getActivity()
                            .getApplicationContext(), R.layout.message_item, data,
                            inflater);
                    listview.setAdapter(adapter);
                } else {

                    ArrayList<String> empty_data = new ArrayList<String>();
                    empty_data.add(getResources().getString(R.string.empty_message));

                    ListEmptyAdapter adapter = new ListEmptyAdapter(con, R.layout.empty_list, empty_data,
                            inflater);
                    listview.setAdapter(adapter);
                }
            }
        });
    }
}
