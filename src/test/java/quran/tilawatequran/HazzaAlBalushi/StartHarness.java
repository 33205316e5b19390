package quran.tilawatequran.HazzaAlBalushi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, its host: opens the launcher activity, lets SystemHost run the
 * services it starts, prints the rows of the list and draws the window to target/start.png. Not a
 * test (surefire's default includes leave it out): README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartHarness {

    @Test
    public void start() throws Exception {
        // setup() creates, starts and resumes the activity; services it starts are only recorded
        // until SystemHost.run runs them.
        Podcast33051 activity = Robolectric.buildActivity(Podcast33051.class).setup().get();
        SystemHost.run();

        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out in the 640dp window are printed, not every item
        // of its adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title_text);
            System.out.println("row " + (i + 1) + ": " + title.getText());
        }

        View window = activity.getWindow().getDecorView();
        // The size comes from the laid-out window under the qualifiers above; a 0 width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must already exist.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/start.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
