package galrolor.renlalor.renlalor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * The start (README): runs the app from its launcher until the timeline shows, then prints what
 * the screen shows and saves it to target/screen.png.
 */
public class AppStart extends FLTestCase {

    @Test
    public void start() throws Exception {
        launch();
        runUntil(() -> activity.findViewById(R.id.mainLoadLayout).getVisibility() != View.VISIBLE);
        View screen = activity.getWindow().getDecorView();
        for (String text : texts(screen)) {
            System.out.println(text);
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Throwable e) {
            System.out.println("no picture of the screen on this machine: " + e);
        }
    }
}
