package com.lorridor.muzuc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On tablets, picks the span count whose cell width comes closest to screen width divided by the
 * requested span count; elsewhere the requested count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The count requested through setSpanCount, used as the desired count on every recompute;
     * computed counts are applied without replacing it.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int columnWidthSpanCount) {
        super(context, columnWidthSpanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int computeSpanCount(int desiredSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return desiredSpanCount;
        } else if (recyclerView.getWidth() == 0) {
            // FIRST WE WAIT THE LAYOUT TO GO THROUGH
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new LayoutSpanUpdater(recyclerView));
            return desiredSpanCount;
        }

        final Context context = recyclerView.getContext();
        final boolean isTablet = ScreenUtils.isTablet(context);
        final int widthPixels;
        int result = desiredSpanCount;

        if (isTablet) {
            widthPixels = ScreenUtils.getScreenWidthPixels(context);
            final int rvWidthPixels = recyclerView.getWidth();

            // Step over the candidate column numbers
            final int descColumnWidthPixels = widthPixels / desiredSpanCount;
            // At most 9 candidates are tried, from desiredSpanCount to desiredSpanCount + 8.
            final int maxSpanCount = desiredSpanCount + 9;
            int currSpanCount;
            int minDelta = Integer.MAX_VALUE;
            int gridDelta;
            // Holds the previous candidate's delta, so the search stops at the first rise after
            // the best match.
            int prevMinDelta = Integer.MAX_VALUE;

            // Find the number of columns which produces grid cells that are closest
            // to the size of the desired column width
            for (int i = 0; i < maxSpanCount - desiredSpanCount; i++) {
                // Example: screen 1200 and desired 4 give a 300 px target; a 1500 px view gives
                // deltas 75, 0 and then 50, so the search stops and 5 is chosen.
                currSpanCount = desiredSpanCount + i;
                gridDelta = Math.abs((rvWidthPixels / currSpanCount) - descColumnWidthPixels);
                if (gridDelta < minDelta) {
                    minDelta = gridDelta;
                    result = currSpanCount;
                } else if (gridDelta > prevMinDelta) {
                    break;
                }
                prevMinDelta = gridDelta;
            }
        }

        return result;
    }

    /**
     * Cache a weak reference to the RecyclerView to which this layout manager is bound
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputes now that a view is available to measure.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * When detached from the RecyclerView, clear the weak reference.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Capture requested span count
     *
     * @param spanCount the span count requested by the caller
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class LayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed before doing any work, so each instance runs once; the
                // method name depends on the API level.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applies to whichever layout manager the view holds at this moment.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            final int requestedSpanCount = spanCount;
            layoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
            // Keeps the requested count when the view holds this manager
            spanCount = requestedSpanCount;
        }
    }
}
