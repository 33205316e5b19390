/*
 * A frame layout that paints a drawable from its insetForeground attribute into the window insets
 * passed to fitSystemWindows. fitSystemWindows stores a copy of the insets, turns drawing on only
 * when a scrim exists, and schedules a redraw. draw then paints the children first and the four
 * inset strips on top. The scrim's callback is attached only while the view is in a window.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * [.fitSystemWindows], i.e. the area above UI chrome (status and
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    /**
     * Painted into each inset strip; null when the attribute is absent, in which case nothing is
     * painted.
     */
    private Drawable scrim;

    /**
     * Copy of the last insets. It is null until fitSystemWindows runs, and until then draw paints
     * no scrim.
     */
    private Rect insets;

    /**
     * Reused for each strip, so draw allocates nothing per frame.
     */
    private Rect tempBounds = new Rect();

    private InsetsCallback callback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle)
    {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }
        scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // With this flag set, the framework may skip draw and render only the children, so no
        // scrim appears until fitSystemWindows turns drawing on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas)
    {
        // Children are drawn first, so the scrim covers them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips on the view's visible edges when its
            // content is scrolled.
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
            // Side strips run from insets.top to height - insets.bottom. With a height of 1920 and
            // insets of 63 top and 126 bottom, they cover y 63 to 1794 and do not overlap the top
            // and bottom strips.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // draw right
            tempBounds.set(width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Undoes the translation before the method returns.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets)
    {
        // Copied so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so children are not handed them.
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets a changing scrim invalidate this view. The callback is cleared on detach so the
            // drawable no longer refers to a detached view.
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
