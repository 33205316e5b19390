/*
 * A relative layout that paints a drawable from its insetForeground attribute over the window
 * insets passed to fitSystemWindows. fitSystemWindows copies the insets, enables drawing only when
 * there is a scrim, and posts a redraw for the next animation frame. draw then lays four strips
 * over the already drawn children.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    /**
     * Null without the insetForeground attribute, in which case no strips are painted.
     */
    private Drawable scrim;

    /**
     * Stays null until fitSystemWindows runs; draw checks it before painting.
     */
    private Rect insets;

    /**
     * Shared by all four strips, so draw creates no objects.
     */
    private Rect tempBounds = new Rect();

    private InsetsCallback callback;

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle)
    {
        // Uses the styleable of ScrimInsetsFrameLayout, so all three scrim layouts take the same
        // insetForeground attribute.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // Until insets arrive, drawing is off, and the framework may skip draw and render only the
        // children.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas)
    {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Compensates for scrolling so the strips stay at the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // draw top
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // draw bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // draw left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left strip is insets.left wide and spans from insets.top to height -
            // insets.bottom. With insets 24 left, 63 top and 126 bottom on a height of 1920, that
            // is (0, 63, 24, 1794).
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // draw right
            tempBounds.set(width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Returns the canvas to the state saved before the translation.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets)
    {
        this.insets = new Rect(insets);
        // Drawing is enabled only when a scrim exists.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The scrim can request redraws only while this view is attached; the callback is
            // removed on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback)
    {
        this.callback = insetsCallback;
    }

    /**
     * A callback interface for changing insets.
     */
    public static interface InsetsCallback
    {
    }
}
