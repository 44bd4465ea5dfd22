package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for the DiscreteSeekBar widget library (not served): a plain SeekBar (min, max,
 * progress) that reports to an OnProgressChangeListener when its value changes, as the widget
 * does; a new max that leaves the value as it was reports nothing.
 */
public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener is kept as given, so the first change or touch then throws
     * NullPointerException; the widget library skips a null listener instead.
     */
    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            int reported = getProgress();

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress != reported) {
                    reported = progress;
                    listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }
}
