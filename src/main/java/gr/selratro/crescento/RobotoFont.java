/*
 * Each public setter builds a Typeface from a system font family name and a style, then hands it
 * to apply. apply sets it on a TextView or walks a ViewGroup's children, and leaves other views
 * unchanged.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets the Roboto weights Android ships as its sans-serif families on a TextView, or on every
 * TextView inside a ViewGroup.
 */
public class RobotoFont {

    public static void setRobotoFont(Context ctx, View v) {
        apply(v, Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public static void setRobotoFontLight(Context ctx, View v) {
        apply(v, Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    public static void setRobotoFontMedium(Context ctx, View v) {
        apply(v, Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public static void setRobotoFontBold(Context ctx, View v) {
        // Bold comes from the style flag on the plain family, not from a separate family name.
        apply(v, Typeface.create("sans-serif", Typeface.BOLD));
    }

    public static void setRobotoFontBlack(Context ctx, View v) {
        apply(v, Typeface.create("sans-serif-black", Typeface.NORMAL));
    }

    /**
     * Works depth-first: nested groups are reached by recursion, and TextView subclasses such as
     * EditText and Button get the typeface too. An empty group changes nothing.
     */
    private static void apply(View v, Typeface typeface) {
        if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                apply(group.getChildAt(i), typeface);
        }
    }
}
