package com.garnetro.doctorandroid89;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adjusts the span count so each cell's width stays close to the reference width divided by the
 * requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // spanCount contains the value last passed to setSpanCount() :
    protected int spanCount;
    /**
     * The reference is weak so the manager does not keep a detached view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(final Context context_, final int spanCount_) {
        super(context_, spanCount_);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered as the base value for later span count computations :
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        final int spanCount = computeSpanCount(this.spanCount); // Computing spanCount on recyclerView attachment
        // super.setSpanCount keeps the asked count as the base of later computations.
        super.setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(final int spanCountIn) {
        int bestSpanCount = spanCountIn;
        final RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView != null) {
            final int recyclerViewWidthIn = recyclerView.getWidth();
            // The width is 0 before the first layout.
            if(recyclerViewWidthIn != 0) {
                final Context context = recyclerView.getContext();
                if(ScreenUtils.shouldAdjustSpanCount(context)) {
                    // Analyzing cell width for a potential range of spanCount values getting as close as possible to the ideal cell width :
                    final int variationCount = 9;
                    // spanCountIn must be above 0. Example: reference 1200 and span 3 give an
                    // ideal of 400. With a width of 2000, spans 3, 4, 5 and 6 give differences of
                    // 266, 100, 0 and 67, so the loop stops at 6 and keeps 5.
                    final int idealCellWidth = ScreenUtils.getReferenceWidth(context) / spanCountIn;
                    int minimalCellWidthDifference = Integer.MAX_VALUE;
                    int previousCellWidthDifference = Integer.MAX_VALUE;
                    // Only counts from spanCountIn up to spanCountIn + 8 are tried, never fewer
                    // than requested.
                    for(int spanCount = spanCountIn; spanCount < spanCountIn + variationCount; spanCount += 1) {
                        final int testedCellWidth = recyclerViewWidthIn / spanCount;
                        // Getting the difference to the ideal cell width :
                        final int currentDifference = Math.abs(testedCellWidth - idealCellWidth);
                        // If the difference is smaller than the previous minimum known difference then retain this spanCount :
                        if(currentDifference < minimalCellWidthDifference) {
                            bestSpanCount = spanCount;
                            minimalCellWidthDifference = currentDifference;
                            // If the difference is greater than the previous difference then there is no chance that next ones are smaller and it is not worth testing them :
                        } else if(currentDifference > previousCellWidthDifference) {
                            break;
                        }
                        previousCellWidthDifference = currentDifference;
                    }
                }
            } else {
                // The width is not known before layout, so the span count is computed again once the layout is done :
                final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                // Each call made while the width is 0 adds another listener.
                viewTreeObserver.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            }
        }
        return bestSpanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView_) {
            super();
            recyclerView = recyclerView_;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed first so it runs only once. Before API 16 only the
                // deprecated name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recomputing the span count now that the width is known :
            final int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
