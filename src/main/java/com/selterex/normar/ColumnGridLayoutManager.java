package com.selterex.normar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This class supports a responsive grid view (hence supporting multiple
 * column layouts). The grid uses any supplied column count as a minimum
 * value, and then works out how many columns to display based upon the
 * display density.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * This is weak so the manager does not keep a detached RecyclerView alive. It is cleared on
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int columns;

	/**
	 * Listens for geometry changes in the RecyclerView in order to detect when the
	 * view's dimensions are known and span count can be computed based on these.
	 */
	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public SpanCountUpdater(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// The listener removes itself first so that the span change it triggers does not call
			// it again. Below API 16 only the older method name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// update the span count property, which can cause re-layout
			ColumnGridLayoutManager.super.setSpanCount(computeColumnCount(columns));
		}
	}

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}

	/**
	 * Calculates how many columns to show, based upon the supplied minimum and
	 * the reported density of the display.
	 * Computes a span count such that the column width is approximately equal to the display
	 * density.
	 */
	protected final int computeColumnCount(int minColumns) {
		// minColumns must be positive, since it divides the density. The result is never below it.
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return minColumns;
		}

		// if view layout is not complete, updating span count at this point will cause a second re-layout,
		// so wait for it to be complete
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
			return minColumns;
		}

		Context context = recyclerView.getContext();
		if (DisplayUtils.hasDisplayMetrics(context)) {

			// compute span count such that column width is approximately equal to the display density
			int width = recyclerView.getWidth();
			// Target column width. Example: a width of 1080 and a getDisplayDensity result of 480
			// with 2 columns give a target of 240. Trying 2, 3, 4, 5 and 6 columns gives
			// differences of 300, 120, 30, 24 and 60, so the loop stops at 6 and returns 5.
			int targetColumnWidth = DisplayUtils.getDisplayDensity(context) / minColumns;

			// try a range of span counts from minColumns upwards, choosing the one
			// that generates a column width closest to the display density
			int localCols = minColumns;
			int lastDiff = Integer.MAX_VALUE;
			int previousDiff = Integer.MAX_VALUE;

			// just check the first few values, after which we expect to have a value and to be diverging
			for (int i = 0; i < 9; i++) {
				int tryCols = minColumns + i;
				int tryDiff = Math.abs((width / tryCols) - targetColumnWidth);

				// if this is the smallest difference so far, choose this one
				if (tryDiff < lastDiff) {
					localCols = tryCols;
					lastDiff = tryDiff;
				} else if (tryDiff > previousDiff) {
					// the difference is growing again, so stop here
					break;
				}
				previousDiff = tryDiff;
			}
			return localCols;
		} else {
			// could not get display metrics so just display minimum number of columns
			return minColumns;
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		// recalculate span count now that it has been attached to the window
		this.recyclerViewRef = new WeakReference<>(recyclerView);
		super.setSpanCount(computeColumnCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);

		// remove the weak reference when recyclerview is not attached to window
		this.recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// A count set from outside is the minimum for each recomputation. The computed counts go
		// to super.setSpanCount and leave it as is.
		this.columns = spanCount;
	}
}
