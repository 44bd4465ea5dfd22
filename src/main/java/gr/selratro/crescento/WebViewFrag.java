/*
 * Page fragment whose title and HTML travel in its arguments Bundle. onCreateView reads them back,
 * sets the bold header, and loads the HTML into a WebView on the app's background colour with
 * UTF-8 as the declared charset.
 */
package gr.selratro.crescento;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows a static page or the sticky message: a header with the title and the HTML below it.
 */
public class WebViewFrag extends BaseFragment {
    /**
     * Set in newInstance, because MainActivity.replaceFragment compares the titles of the old and
     * the new page before the new one is attached.
     */
    public String title = "";

    public static WebViewFrag newInstance(String title, String html_code) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("html_code", html_code);
        WebViewFrag fragment = new WebViewFrag();
        fragment.setArguments(args);
        fragment.title = title;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.webview_page, container, false);
        Bundle data = getArguments();
        // Read again from the arguments, so a fragment recreated from its Bundle gets its title
        // back even though newInstance did not run.
        title = data.getString("title");
        TextView header = (TextView) findViewById(R.id.header);
        header.setText(title);
        RobotoFont.setRobotoFontBold(getActivity().getApplicationContext(), header);

        WebView web = (WebView) findViewById(R.id.webview);
        // The background colour comes from R.color.MainBgColor, resolved against the activity's
        // theme.
        web.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.MainBgColor));
        web.getSettings().setDefaultTextEncodingName("UTF-8");
        // With a null encoding the data is not treated as base64. The charset in the MIME type
        // tells the WebView how to read the characters.
        web.loadData(data.getString("html_code"), "text/html; charset=UTF-8", null);
        return view;
    }
}
