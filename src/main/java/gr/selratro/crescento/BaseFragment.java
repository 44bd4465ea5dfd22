/*
 * Shared base of the screens: a static context plus the inflated root used for view lookups.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app's screens: the current activity as con, and the screen's own view.
 */
public class BaseFragment extends Fragment {

    /**
     * Static and shared by every screen; subclasses that declare their own con field hide it.
     */
    public static Context con;
    /**
     * The root view each screen inflates in onCreateView.
     */
    public View view;

    /**
     * Looks the id up in the stored view, so it also works after onDestroyView.
     */
    public View findViewById(int id) {
        if (view == null)
            return null;
        return view.findViewById(id);
    }
}
