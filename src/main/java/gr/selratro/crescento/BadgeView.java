/*
 * The constructor styles the badge as a rounded red label with white bold text and hides it. It
 * then moves the target into a new FrameLayout, placed at the target's old index with the target's
 * old layout params, and adds the badge in the top-right corner. show and hide only toggle
 * visibility; callers set the text through TextView.
 */
package gr.selratro.crescento;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown on the top right corner of a target view. The target is moved into a new
 * FrameLayout that holds it and the badge. The DEFAULT_* values are read when a badge is built.
 * It starts hidden.
 */
public class BadgeView extends TextView {

    public static int DEFAULT_MARGIN_DIP = 5;
    public static int DEFAULT_BADGE_COLOR = 0xCCFF0000;
    public static int DEFAULT_TEXT_COLOR = 0xFFFFFFFF;

    public BadgeView(Context context, View target) {
        super(context);
        // Horizontal padding only, so the badge width grows with the text while its height follows
        // the text size.
        int padding = dip(5);
        setPadding(padding, 0, padding, 0);
        setTextColor(DEFAULT_TEXT_COLOR);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        // Eight radii give an x and a y radius for each of the four corners.
        float r = dip(8);
        ShapeDrawable background = new ShapeDrawable(
                new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null));
        background.getPaint().setColor(DEFAULT_BADGE_COLOR);
        setBackground(background);
        setVisibility(View.GONE);

        // The target must already have a parent when the badge is made, because the cast and
        // indexOfChild rely on it.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // The target is removed before its slot is taken, so the container takes its position and
        // params.
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        parent.addView(container, index, params);
        // Re-added with default FrameLayout params.
        container.addView(target);
        int margin = dip(DEFAULT_MARGIN_DIP);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        // The margin keeps the badge clear of the corner's top and right edges.
        badgeParams.setMargins(0, margin, margin, 0);
        container.addView(this, badgeParams);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels and cuts off the fraction: at density 1.5, dip(5) is 7.5 and gives 7.
     */
    private int dip(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
