/*
 * Launcher activity that shows the logo from the asset URL and starts the first data load through
 * initiliaze. It points MainActivity.con at itself so the shared download code has a context to
 * work in.
 */
package gr.selratro.crescento;

import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The launcher: a splash with the shop's logo while the first download runs. The download hands
 * over to MainActivity and finishes this activity; with the data already there it hands over at
 * once.
 */
public class Loader extends CMBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loader);
        con = this;
        // Until MainActivity exists, the download started here runs in this activity's context.
        MainActivity.con = this;
        // The image loader must already be initialised, which MyApplication.onCreate does before
        // any activity is created.
        ImageLoader.getInstance().displayImage(Constants.assetURL + "logo.png",
                (ImageView) findViewById(R.id.loader_logo));
        initiliaze();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A download completes (and hands over) only while MainActivity.paused is false.
        MainActivity.paused = false;
    }
}
