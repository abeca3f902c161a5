// Stand-in for the SectionedRecyclerViewAdapter library (not served): a header row (when it has a
// header layout) followed by its content rows.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section
{
	final int itemResourceId;
	final Integer headerResourceId;

	protected Section(SectionParameters parameters)
	{
		itemResourceId = parameters.itemResourceId;
		headerResourceId = parameters.headerResourceId;
	}

	public abstract int getContentItemsTotal();

	public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

	public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

	public RecyclerView.ViewHolder getHeaderViewHolder(View view)
	{
		return new RecyclerView.ViewHolder(view)
		{
		};
	}

	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
	{
	}

	boolean hasHeader()
	{
		return headerResourceId != null;
	}

	int getSectionItemsTotal()
	{
		return getContentItemsTotal() + (hasHeader() ? 1 : 0);
	}
}
