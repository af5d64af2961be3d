/*
 * Picks a grid span count from the recycler view's width: on large screens it tries counts above
 * the starting one and keeps the one whose column width is closest to the screen width divided by
 * the starting count. The recycler view is held weakly between attach and detach. If it has no
 * width yet, a one-shot global layout listener redoes the calculation after layout. Each span
 * count set is cached and becomes the starting point of the next calculation.
 */
package com.gartatix.islamicmusic;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the recycler view.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the layout manager does not keep a detached view alive; it is empty before attach
     * and after detach, and computeSpanCount then returns its input.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Updated by every setSpanCount call, so after one adjustment a later attach starts its search
     * from the adjusted count, not the first one.
     */
    protected int spanCount;

    /**
     * @see GridLayoutManager#GridLayoutManager(Context, int)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {

        super(context, spanCount);
    }

    /**
     * Calculate span count to evenly fill screen width
     * @param startSpanCount the starting span count
     * @return adjusted span count
     */
    protected final int computeSpanCount(final int startSpanCount) {

        int spanCount;

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            spanCount = startSpanCount;
        } else {

            if (recyclerView.getWidth() == 0) {

                // View not completely initialised, let the listener handle layout
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

                // Temporary span count
                spanCount = startSpanCount;

            } else {

                final Context context = recyclerView.getContext();

                if (ScreenUtils.isLargeScreen(context)) {

                    spanCount = startSpanCount;

                    final int recyclerViewWidth = recyclerView.getWidth();

                    // Desired column width
                    final int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / startSpanCount;

                    // The search covers the starting count and the eight counts above it.
                    final int maxAdjustedColumnWidthRange = 9;

                    int minDiff = Integer.MAX_VALUE;

                    int previousDiff = minDiff;

                    for (int index = 0; index < maxAdjustedColumnWidthRange; index++) {

                        final int adjustedSpanCount = startSpanCount + index;

                        final int adjustedColumnWidth = recyclerViewWidth / adjustedSpanCount;

                        final int adjustedDiff = Math.abs(adjustedColumnWidth - desiredColumnWidth);

                        // With a screen width of 1200 and a starting count of 3, the desired width
                        // is 400. A 1000-wide view gives 333 at 3 spans (diff 67) and 250 at 4
                        // spans (diff 150). That is larger than 67, so the search stops and 3 is
                        // kept. Ties keep the smaller count, because the test is strict.
                        if (adjustedDiff < minDiff) {

                            minDiff = adjustedDiff;

                            spanCount = adjustedSpanCount;

                        } else if (adjustedDiff > previousDiff) {

                            break;// Quit searching at local min
                        }

                        previousDiff = adjustedDiff;
                    }

                } else {

                    spanCount = startSpanCount;
                }
            }
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {

        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<>(view);

        this.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);

        this.spanCount = spanCount;// Cache this for re-adapt
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Constructor
         * @param recyclerView the recycler view whose span count is recomputed once laid out
         */
        public SpanCountLayoutListener(RecyclerView recyclerView) {

            super();

            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {

            // Removes itself first so it runs once; each zero-width pass in computeSpanCount
            // registers a new listener.
            final View view = this.recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Deprecated in API 16
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // New one in API 16+
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The cast requires that the view still uses a GridLayoutManager; when that is this
            // class, its setSpanCount also refreshes the cached count.
            GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();

            layoutManager.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(

                    ColumnGridLayoutManager.this.spanCount));
        }
    }
}
