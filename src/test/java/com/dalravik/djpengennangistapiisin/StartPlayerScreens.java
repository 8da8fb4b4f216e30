/*
 * Builds each of the four player activities in turn with the same grid helpers as
 * PlayerScreensTest, then draws the whole window into a bitmap. NATIVE graphics mode makes that
 * drawing produce real pixels.
 */
package com.dalravik.djpengennangistapiisin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric (not a test): launches each player screen as Android would,
 * lets its playlist arrive, prints the titles it shows and writes it to target/screens/NAME.png.
 * Run it with: mvn -q test -Dtest=StartPlayerScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayerScreens {
    @Test
    public void start() throws Exception {
        Class<?>[] screens = {Audioplayer_1598365149_d470e2a672.class, Audioplayer_1598366023_6c4085f16e.class,
                Audioplayer_1598366546_055eec8815.class, Audioplayer_Activity.class};
        // A relative path, resolved against the working directory of the run; mkdirs leaves an
        // existing folder as it is.
        File folder = new File("target/screens");
        folder.mkdirs();
        for (Class<?> type : screens) {
            PlayerActivity screen = (PlayerActivity) Robolectric.buildActivity(type.asSubclass(PlayerActivity.class)).setup().get();
            RecyclerView grid = PlayerScreensTest.grid(screen);
            // Waits for any row at all rather than a fixed count, so it does not depend on the
            // playlist's length.
            TestServices.await(() -> grid.getChildCount() > 0);
            String titles = String.join(", ", PlayerScreensTest.titlesShown(screen));
            View decor = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(folder, type.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(type.getSimpleName() + ": " + titles + " (" + png + ")");
        }
    }
}
