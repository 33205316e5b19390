/*
 * A RecyclerView that lets go of its adapter each time it is detached from its window; its three
 * constructors only pass their arguments on to RecyclerView.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with removeAndRecycleExistingViews set to true recycles the
        // current item views and unbinds the old adapter from this view.
        swapAdapter(null, true);
    }
}
