package com.evvenex.apps.android.procallmobileng.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/** The list of RecyclerViewComponent; reset() recovers it after an inconsistency of its views. */
public class CustomRecyclerView extends RecyclerView
{
	public CustomRecyclerView(Context context)
	{
		super(context);
	}

	public CustomRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/** Drops every view holder, the recycled ones too, and lays the list out anew. */
	public void reset()
	{
		swapAdapter(getAdapter(), true);
		getRecycledViewPool().clear();
		requestLayout();
	}
}
