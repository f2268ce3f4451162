package com.alnerio.newsongs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that can adapt to the width of the window.
 *
 * The {@code ColumnGridLayoutManager} chooses the span count (the
 * number of columns) whose column width best matches the target column
 * width, in pixels, given by
 * {@link DisplayUtils#getTargetWidth(Context) DisplayUtils}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps a detached RecyclerView from being held in memory. When it is empty,
     * computeSpanCount returns the default.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * defaultSpanCount must be positive because it is used as a divisor. The result is always
     * between defaultSpanCount and defaultSpanCount + 8.
     */
    protected final int computeSpanCount(final int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultSpanCount;
        }
        int width = recyclerView.getWidth();
        // Width is 0 before the first layout. A one-shot listener recomputes the span count once
        // the width is known, and the default is used until then.
        if (width == 0) {
            ViewTreeObserver viewTreeObserver =
                    recyclerView.getViewTreeObserver();
            SpanCountListener listener = new SpanCountListener(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(listener);
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            // Try up to nine span counts starting at the default one and keep
            // the one whose column width is closest to the target; stop as
            // soon as the difference starts growing again.
            int targetColumnWidth = DisplayUtils.getTargetWidth(context) / defaultSpanCount;
            int bestDifference = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int previousDifference = Integer.MAX_VALUE;
            for (int step = 0; step < 9; step++) {
                int candidate = defaultSpanCount + step;
                int difference = Math.abs(width / candidate - targetColumnWidth);
                if (difference < bestDifference) {
                    bestSpanCount = candidate;
                    bestDifference = difference;
                } else if (difference > previousDifference) {
                    return bestSpanCount;
                }
                previousDifference = difference;
            }
            return bestSpanCount;
        }
        return defaultSpanCount;
    }

    protected final class SpanCountListener implements
            ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public final void onGlobalLayout() {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from Jelly Bean on. The listener
                // removes itself so it fires once per registration.
                viewTreeObserver.removeGlobalOnLayoutListener(this);
            } else {
                viewTreeObserver.removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the count given to the constructor is kept as the default: an adapted count kept
        // here would change the target column width and the start of the next search.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }
}
