/*
 * A RecyclerView that releases its adapter when it is removed from a window; the three
 * constructors only pass their arguments through to RecyclerView.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
        // Passing true also removes and recycles the item views that are currently shown, while
        // the adapter is set to null.
        swapAdapter(null, true);
    }
}
