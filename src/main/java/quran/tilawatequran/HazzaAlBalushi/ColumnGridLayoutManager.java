/*
 * A GridLayoutManager that, when ScreenUtils reports an adaptive layout, raises the column count
 * so columns stay near the width they would have at the base layout width. The requested count is
 * kept in the spanCount field, and only the adapted count is passed to the superclass, so each
 * recalculation starts from the request. When the view has no width yet, the calculation is
 * deferred to a one-shot global layout listener.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not keep the view alive; it is cleared on detach, and
     * calculateSpanCount then returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean, only the older removeGlobalOnLayoutListener name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    };

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        int w = recyclerView.getWidth();
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isAdaptiveLayout(context)) {
            final int maxAdditionalColumns = 9;
            // Example: a base width of 600 with 3 columns gives a target of 200. For w = 1000, 3
            // columns give 333 (delta 133), 4 give 250 (50), 5 give 200 (0), and 6 give 166 (34),
            // which is worse than the previous 0, so the loop stops and returns 5.
            int targetColumnWidth = ScreenUtils.getBaseLayoutWidth(context) / spanCount;

            // Pick the column count whose width comes closest to the target column width
            int newSpanCount = spanCount;
            int minColumnWidthDelta = Integer.MAX_VALUE;
            int prevColumnWidthDelta = Integer.MAX_VALUE;
            // Tries at most nine counts, from spanCount to spanCount + 8, and stops as soon as the
            // delta starts growing again.
            for (int i=0, count=spanCount; i < maxAdditionalColumns; i++, count++) {
                int columnWidth = w / count;
                int columnWidthDelta = Math.abs(columnWidth - targetColumnWidth);
                if (columnWidthDelta < minColumnWidthDelta) {
                    minColumnWidthDelta = columnWidthDelta;
                    newSpanCount = count;
                } else {
                    if (columnWidthDelta > prevColumnWidthDelta) {
                        break;
                    }
                }


                prevColumnWidthDelta = columnWidthDelta;
            }

            return newSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The adapted count is applied without replacing the base count it is computed from.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the requested count that calculateSpanCount starts from.
        this.spanCount = spanCount;
    }
}
