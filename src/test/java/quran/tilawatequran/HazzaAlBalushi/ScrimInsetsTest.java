/*
 * Renders each of the three scrim-insets layouts and checks the pixels. The parameterized runner
 * builds one test instance per layout class. Each instance builds the layout through its (Context,
 * AttributeSet) constructor with a red insetForeground and adds a blue child that fills it. The
 * test then hands it system window insets of 10 left, 20 top, 30 right and 40 bottom. It lays the
 * view out at 100×100 and draws it into a bitmap. NATIVE graphics mode makes the bitmap hold
 * really drawn colors, so getPixel can tell scrim from child.
 */
package quran.tilawatequran.HazzaAlBalushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
    /**
     * The run name is the layout class, so a failure names the layout that broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> layouts() {
        return Arrays.asList(new Object[][] {{ScrimInsetsFrameLayout.class}, {ScrimInsetsLinearLayout.class}, {ScrimInsetsRelativeLayout.class}});
    }

    private final Class<? extends ViewGroup> type;

    public ScrimInsetsTest(Class<? extends ViewGroup> type) {
        this.type = type;
    }

    @Test
    public void keepsAndConsumesTheInsetsAndPaintsTheScrimOverTheChildren() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Reflection needs each layout class to offer a public (Context, AttributeSet)
        // constructor, or newInstance throws and the test fails.
        ViewGroup layout = type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        View child = new View(context);
        child.setBackgroundColor(Color.BLUE);
        layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // the system hands the insets over: fitSystemWindows keeps them and consumes them
        WindowInsets left = layout.dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
        // What comes back has no system window insets left, so the layout consumed all of them
        // rather than passing them on.
        assertFalse(left.hasSystemWindowInsets());
        // The layout must draw itself, or the scrim would never be painted over the child.
        assertFalse(layout.willNotDraw());

        // EXACTLY 100 fixes the layout at 100×100 whatever the child asks, so the band edges below
        // are known numbers.
        int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        layout.measure(size, size);
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // scrim in the bands 20 top, 40 bottom, 10 left, 30 right; the child shows between them
        int[][] scrim = {{50, 19}, {50, 60}, {9, 50}, {70, 50}, {0, 0}, {99, 99}};
        // Each point sits one pixel inside a band edge: the right band starts at 100 − 30 = 70, so
        // x 69 is child and 70 is scrim; the bottom band starts at 100 − 40 = 60, so y 59 is child
        // and 60 is scrim.
        int[][] inside = {{50, 20}, {50, 59}, {10, 50}, {69, 50}};
        for (int[] p : scrim) {
            assertEquals("scrim at " + p[0] + "," + p[1], Color.RED, bitmap.getPixel(p[0], p[1]));
        }
        for (int[] p : inside) {
            assertEquals("child at " + p[0] + "," + p[1], Color.BLUE, bitmap.getPixel(p[0], p[1]));
        }
    }
}
