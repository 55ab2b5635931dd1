/*
 * A RecyclerView that drops its adapter each time it is detached from the window.
 */
package com.selterex.normar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView subclass that detaches adapter when view is detached from window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // swapAdapter(null, true) removes the adapter and recycles the existing item views, so a
        // detached view keeps no adapter.
        swapAdapter(null, true);
    }
}
