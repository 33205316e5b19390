/*
 * A linear layout that paints a drawable from its insetForeground attribute over the window insets
 * passed to fitSystemWindows. fitSystemWindows keeps a copy of the insets, enables drawing only
 * when there is a scrim, and posts a redraw. draw paints the children first and then the top,
 * bottom, left and right strips.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    /**
     * Null when the layout has no insetForeground attribute; then nothing is painted.
     */
    private Drawable scrim;

    /**
     * Null until fitSystemWindows runs, which keeps draw from painting strips.
     */
    private Rect insets;

    /**
     * One Rect reused for all four strips, avoiding allocation while drawing.
     */
    private Rect tempBounds = new Rect();

    private InsetsCallback callback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle)
    {
        // Reads the same styleable and attribute as ScrimInsetsFrameLayout, so both layouts are
        // configured the same way in XML.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // Drawing stays off until insets arrive; the framework may render only the children while
        // this flag is set.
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
            // Keeps the strips on the visible edges while the content is scrolled.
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
            // Side strips span only between the top and bottom strips. With a height of 1280 and
            // insets of 48 top and 96 bottom, they cover y 48 to 1184.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // draw right
            tempBounds.set(width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Restores the canvas to its state before the translation.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets)
    {
        this.insets = new Rect(insets);
        // Drawing is enabled only if there is a scrim to paint.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not get them.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The scrim's callback is set only while this view is attached and cleared on detach.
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
