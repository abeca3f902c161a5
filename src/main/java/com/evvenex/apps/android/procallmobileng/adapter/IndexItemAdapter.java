package com.evvenex.apps.android.procallmobileng.adapter;

import android.view.View;

/** Rows 0..count-1 whose data object is the row index. */
public abstract class IndexItemAdapter<T> extends ListItemAdapter<Integer>
{
	private final int count;

	public IndexItemAdapter()
	{
		this(0);
	}

	public IndexItemAdapter(int count)
	{
		super(null);
		this.count = count;
	}

	/** Declared with Integer so that raw subclasses override it. */
	@Override
	public abstract void setDataObject(View view, Integer index, Integer previousIndex);

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public Integer getItem(int position)
	{
		return position;
	}
}
