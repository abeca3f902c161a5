/*
 * Binds RecyclerView rows through the adapter that created them: the holder stores itself as the
 * row view's tag and forwards each new data object, together with the one it replaces, to that
 * adapter.
 */
package com.evvenex.apps.android.procallmobileng.model;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.adapter.ReusableViewItemAdapter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The holder of a row, kept as its view's tag; binds through the adapter that made the row. */
public class DataObjectViewHolder extends RecyclerView.ViewHolder
{
	@Nonnull
	private ReusableViewItemAdapter adapter;
	@Nullable
	private Object dataObject;

	public DataObjectViewHolder(@Nonnull View itemView, @Nonnull ReusableViewItemAdapter adapter)
	{
		super(itemView);
		this.adapter = adapter;
		itemView.setTag(this);
	}

	@Nonnull
	public ReusableViewItemAdapter getAdapter()
	{
		return adapter;
	}

	public void setAdapter(@Nonnull ReusableViewItemAdapter adapter)
	{
		this.adapter = adapter;
	}

	@SuppressWarnings("unchecked")
	public void setDataObject(@Nullable Object dataObject)
	{
		// The adapter is called before the field changes, so it receives the object being
		// replaced; on a holder's first bind that is null.
		adapter.setDataObject(itemView, dataObject, this.dataObject);
		this.dataObject = dataObject;
	}
}
