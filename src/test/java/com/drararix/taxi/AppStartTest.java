/*
 * A Robolectric test of the app's launch on a 360×640 dp screen with native graphics. Host.main
 * starts the app as its launcher would, and the test then checks the tab count and that the
 * "frontpage" tab holds FrontpageActivity with its four buttons shown. Finally it renders the
 * whole window to a PNG file.
 */
package com.drararix.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.drararix.taxi.activity.FrontpageActivity;
import com.drararix.taxi.activity.MainActivity;
import com.drararix.taxi.nedreromeriketaxi.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MainActivity with its five tabs and the front page. Saves a picture of the
 * screen under target/ and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStartTest {

    @Test
    public void startsWithFiveTabsAndTheFrontPage() throws Exception {
        MainActivity main = Host.main();

        assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
        // "frontpage" is the tab's tag; if no activity is registered under that tag the result is
        // null, and the instanceof check then fails.
        Activity frontpage = main.getLocalActivityManager().getActivity("frontpage");
        assertTrue(frontpage instanceof FrontpageActivity);
        for (int id : new int[] {R.id.button_order_now, R.id.button_pre_order, R.id.button_flight_taxi, R.id.button_call}) {
            // isShown is true only if the button and all its parents are visible and attached to
            // the window.
            assertTrue(((Button) frontpage.findViewById(id)).isShown());
        }

        View screen = main.getWindow().getDecorView();
        // Host.main idles the main looper, so the decor view is already laid out and has a nonzero
        // size to size the bitmap.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the start screen: " + file.getAbsolutePath());
    }
}
