/*
 * A grid layout manager that, when the theme asks for auto-fit, picks the column count whose
 * column width comes nearest to a preferred width taken from the theme. While attached, it holds
 * the RecyclerView weakly and recomputes the count from the constructor's value on every attach.
 * If the view has no width yet, it keeps the given count and sets the computed one after the next
 * global layout.
 */
package com.mivorio.dev524178.app497720;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Weak so the manager does not keep a view alive; it holds null while detached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		//noinspection deprecation
		@Override
		public final void onGlobalLayout()
		{
			// The listener removes itself first, so it fires once for each wait.
			View v = recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(initialSpanCount));
		}

		private RecyclerView recyclerView;

		public GridLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
	}

	protected final int computeSpanCount(int startingSpanCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if(recyclerView == null)
			return startingSpanCount;

		// A width of 0 means the view is not measured yet, so the given count is kept and
		// corrected once layout finishes.
		if(recyclerView.getWidth() == 0)
		{
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));
			return startingSpanCount;
		}

		Context context = recyclerView.getContext();
		if(ThemeAttrs.autoFitColumns(context))
		{
			int totalWidth = recyclerView.getWidth();

			// The theme's preferred width is split across the starting columns; for example, 1200
			// over 3 columns gives a target of 400 per column.
			int preferredItemWidth = ThemeAttrs.getPreferredGridWidth(context) / startingSpanCount;

			int bestSpanCount = startingSpanCount;
			int bestDiff = Integer.MAX_VALUE;
			int prevDiff = bestDiff;

			// Tries 0 to 8 extra columns, never fewer than the start. Example at width 1080 with a
			// target of 400: 3 columns give 360 (diff 40), and 4 give 270 (diff 130, which is
			// worse than the previous diff), so the loop stops and 3 is kept.
			for(int i = 0; i < 9; i++)
			{
				int columns = startingSpanCount + i;
				int actualItemWidth = totalWidth / columns;

				int diff = Math.abs(actualItemWidth - preferredItemWidth);
				if(diff < bestDiff)
				{
					bestSpanCount = columns;
					bestDiff = diff;
				}
				else if(diff > prevDiff)
				{
					// No need to try any more. Previous probably wins
					break;
				}

				prevDiff = diff;
			}

			return bestSpanCount;
		}
		else
		{
			return startingSpanCount;
		}
	}

	protected int spanCount;	// Last span count passed to setSpanCount
	protected final int initialSpanCount;	// The span count given to the constructor

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);

		recyclerViewRef = new WeakReference<>(null);
		initialSpanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);

		recyclerViewRef = new WeakReference<>(view);

		// Starts from the count given to the constructor, so a reattach at the same width gives
		// the same columns.
		setSpanCount(computeSpanCount(initialSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}
}
