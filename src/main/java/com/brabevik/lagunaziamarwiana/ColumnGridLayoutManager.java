/*
 * Grid layout manager that replaces its column count with the one whose column width comes closest
 * to a reference width from DisplayUtils, recomputed each time it is attached to a RecyclerView.
 * The first span count it is given is kept as the starting point for every recompute. When the
 * view has no width yet, a global-layout listener that removes itself runs the computation once,
 * after layout.
 */
package com.brabevik.lagunaziamarwiana;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Weak, so the manager does not keep the view reachable; onDetachedFromWindow resets it to
     * null.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Has no initializer, so a value stored by setSpanCount during the superclass constructor is
     * not overwritten when field initializers run.
     */
    protected int spanCount;

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs only once per registration.
            RecyclerView recyclerView = this.recyclerView;

            final int version = Build.VERSION.SDK_INT;
            if (version < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();

            // computeSpanCount measures the view held in recyclerViewRef, not this listener's
            // view.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }

    // Picks the column count whose column width is closest to the reference column width.
    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return defaultSpanCount;

        // A width of 0 means the view is not laid out yet, so the listener is registered and the
        // default is returned for now.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdjustColumns(context)) {
            int columns = defaultSpanCount;
            int recommendedColumnRowWidth = DisplayUtils.getReferenceWidth(context) / columns;
            int minBest = Integer.MAX_VALUE;
            int prevBest = Integer.MAX_VALUE; // stop once the difference starts growing again
            int recyclerViewWidth = recyclerView.getWidth();

            // Tries at most 9 counts, from the default to default + 8. With default 2, a reference
            // width of 1080 gives a target of 540; at a width of 1600, 2 columns are 800 wide (off
            // by 260), 3 are 533 (off by 7) and 4 are 400 (off by 140, more than 7), so the loop
            // stops and returns 3.
            for (int i = 0; i < 9; i++) {
                int curSpanCount = defaultSpanCount + i;

                int change = recyclerViewWidth / curSpanCount - recommendedColumnRowWidth;
                if (change < 0) {
                    change = -change;
                }

                if (change < minBest) {
                    minBest = change;
                    columns = curSpanCount;
                }
                else if (change > prevBest) {
                    break;
                }

                prevBest = change;
            }

            return columns;
        }
        else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference is set before the recompute so computeSpanCount can measure this view.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the constructor's count is kept, so each recompute starts from the default.
        if (this.spanCount == 0) this.spanCount = spanCount;
    }

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }
}
