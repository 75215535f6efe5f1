/*
 * Runs the whole start once: a server is started, the activity is created, started and resumed,
 * and the looper is idled until the status text equals the download_complete string. It then
 * prints the server log and every visible non-empty text. Finally it renders the decor view with
 * native graphics, at the 360×640 dp size set in the config, into a PNG file.
 */
package se.cylanex.miniapps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import se.cylanex.stretch.MainActivity;

/**
 * The README's start command (left out of the test run): starts the API stand-in, then the app as
 * Android would, waits until the downloads end, prints the texts on screen and draws it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.ApiServer server = new TestSupport.ApiServer();
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final TextView status = (TextView) activity.findViewById(R.id.downloadStatus);
            final String complete = activity.getString(R.string.download_complete);
            // Compared with the resource string, so a change of wording doesn't leave the wait
            // unmatched.
            TestSupport.idleUntil(() -> status.getText().toString().equals(complete));
            for (String line : server.log)
                System.out.println("api: " + line);
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // ARGB_8888 keeps full colour and alpha. The quality value 100 has no effect because
            // PNG is lossless.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen drawn to target/screen.png");
        } finally {
            // Stopped even when a step fails, so the server doesn't outlive the run.
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("screen: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
