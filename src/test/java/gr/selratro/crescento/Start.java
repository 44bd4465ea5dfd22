/*
 * Launches the app through AppTest's startApp and checks that the first launch ran the download
 * service once. It then walks the visible view tree to gather every non-empty text and renders the
 * decor view into a bitmap saved as a PNG. Finally it tears the activity down through the shared
 * controller and launches again. The unchanged servicesRun count shows that the second launch
 * found its data already stored.
 */
package gr.selratro.crescento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, as a user runs it (README: mvn -B -q test -Dtest=Start): the server stand-in on this
 * machine, the app from its launcher, the home page's texts printed and its picture in target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void firstStartDownloadsTheCatalogAndTheSecondSkipsIt() throws IOException {
        MainActivity main = startApp();
        // servicesRun is a counter kept by AppTest, and a value of 1 means the download ran
        // exactly once on a fresh install.
        assertEquals("the first start runs the download", 1, servicesRun);
        View screen = main.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        System.out.println("On the screen: " + texts);
        // The message is the whole list of texts, so a failure shows what actually reached the
        // screen.
        assertTrue(texts.toString(), texts.contains("Πίτσες") && texts.contains("Σαλάτες"));

        // The size comes from the decor view after layout, and native graphics mode makes draw
        // produce real pixels rather than a blank bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/home.png");
        // mkdirs creates target first, because FileOutputStream throws FileNotFoundException when
        // the parent folder is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());

        controller.pause().stop().destroy();
        startApp();
        // The counter is not reset between launches, so a second download would make it 2.
        assertEquals("the second start finds the data there", 1, servicesRun);
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
