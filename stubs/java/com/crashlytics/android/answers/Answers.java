/*
 * logCustom only writes the event to the debug log, tagged Answers.
 */
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Crashlytics Answers (Crashlytics isn't served): it logs each event instead of
 * sending it.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "Custom event: " + event);
    }
}
