/*
 * Process-wide setup that runs before any activity. It records the start time in Constants and
 * keeps the application context in a static for code that has none. It also initialises the shared
 * ImageLoader with memory and disk caching as the default display options.
 */
package gr.selratro.crescento;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: what the app sets up once per process, and whether an activity is visible.
 */
public class MyApplication extends Application {

    private static Context context;
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Constants.startTime = System.currentTimeMillis();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // ImageLoader.init has to run once before any displayImage call, and Loader relies on this
        // having happened.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build());
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
