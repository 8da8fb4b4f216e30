package com.dalravik.djpengennangistapiisin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/* The recycler view manager
 *
 * A grid layout manager that picks the number of columns from the width of the RecyclerView
 * and the screen width.
 * */
public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef;
	protected int spanCount;

	/**
	 * Constructor
	 *
	 * @param context The context.
	 * @param requestedSpanCount The requested number of columns.
	 */
	public ColumnGridLayoutManager(Context context, int requestedSpanCount) {
		super(context, requestedSpanCount);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

    /**
     * This returns the requested count unchanged until the view is attached and has a width.
     */
    protected final int calculateSpanCount(int requested) {
        //ensure recyclerView is set
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            //don't know how many cards to layout
            return requested;
        } else if (recyclerView.getWidth() == 0) {
            // Each call made with zero width adds a listener, and the listener removes itself
            // after the first layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            //don't know how many cards to layout
            return requested;
        }

        // Get the device's layout width
        Context context = recyclerView.getContext();
        int viewWidth;
        int itemWidth;
        int calculatedSpanCount;
        int difference;

        if (DisplayUtils.isPortrait(context)) {
            // get the width of the view
            viewWidth = recyclerView.getWidth();

            // get the screen width
            int screenWidth = DisplayUtils.getScreenWidth(context);
            // use screen width since you want # of columns
            // per device, not change based on the view size
            itemWidth = screenWidth / requested;

            //make calculations
            calculatedSpanCount = requested;
            // This starts at MAX_VALUE so the first candidate always wins.
            difference = Integer.MAX_VALUE;

            //test for the optimal # of columns
            for (int i = requested; i < requested + 9; i++) {
                // The search tests requested to requested+8 columns and stops at the first
                // increase in difference.
                int dif = Math.abs(viewWidth / i - itemWidth);
                if (dif < difference) {
                    difference = dif;
                    calculatedSpanCount = i;
                } else if (dif > difference) {
                    //non-monotonic behavior, stop testing
                    break;
                }
            }
        } else {
            // get the width of the view
            viewWidth = recyclerView.getWidth();

            // keep the requested span count
            calculatedSpanCount = requested;
        }

        return calculatedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        //save view in field
        recyclerViewRef = new WeakReference<>(view);

        // have span count, calculate the span count
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes calculateSpanCount fall back to the requested count.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    //
    // Layout listener
    //
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed first so that the layout triggered by setSpanCount does
                // not call it again.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // have width, calculate the span count
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
