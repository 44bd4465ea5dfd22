/*
 * Shows the app name and the installed version. onCreateView inflates the layout into the
 * inherited view field, sets the fonts and reads the version from the package manager.
 */
package gr.selratro.crescento;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's name and installed version, with a button that opens the store page to rate it
 * (MainActivity.rateApp).
 */
public class About extends BaseFragment {

    public static About newInstance() {
        Bundle args = new Bundle();
        About fragment = new About();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited findViewById looks inside view, so it has to be set before the lookups
        // below.
        view = inflater.inflate(R.layout.about, container, false);
        TextView header = (TextView) findViewById(R.id.header);
        TextView version = (TextView) findViewById(R.id.version);
        RobotoFont.setRobotoFontBold(getActivity(), header);
        RobotoFont.setRobotoFont(getActivity(), version);
        // Stays empty when the lookup fails, so the version line still shows with an empty
        // version.
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("CM Delivery APi", "About: " + e.getMessage());
        }
        // about_version holds a placeholder, so a versionName of "2.1" is shown in its place.
        version.setText(String.format(getString(R.string.about_version), versionName));
        return view;
    }
}
