/*
 * Backs both a BaseAdapter and a ReusableViewItemAdapter with one nullable list: counts and items
 * are read from it, a null list yields zero rows, and getView reuses convertView or creates a row
 * via getView(parent, type) before binding it.
 */
package com.evvenex.apps.android.procallmobileng.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** A ReusableViewItemAdapter over a list: one row per element. */
public abstract class ListItemAdapter<T> extends BaseAdapter implements ReusableViewItemAdapter<T>
{
	@Nullable
	protected List<T> dataObject;

	public ListItemAdapter()
	{
		// Starts with an empty ArrayList, so a fresh adapter shows no rows but its list can still
		// be added to.
		this(new ArrayList<>());
	}

	public ListItemAdapter(@Nullable List<T> dataObject)
	{
		this.dataObject = dataObject;
	}

	public void setDataObject(@Nullable List<T> dataObject)
	{
		this.dataObject = dataObject;
	}

	@Override
	public int getCount()
	{
		return dataObject == null ? 0 : dataObject.size();
	}

	@Override
	public T getItem(int position)
	{
		return dataObject == null ? null : dataObject.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		// There is a single view type; subclasses with several row layouts override this.
		return 1;
	}

	@Override
	public String getNoDataText()
	{
		return null;
	}

	@Override
	public List<T> getModel()
	{
		return dataObject;
	}

	@Override
	public void setModel(List<T> model)
	{
		setDataObject(model);
	}

	@Override
	public int dependentIndexToUpdate(int modelIndex)
	{
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final View view = convertView != null ? convertView : getView(parent, getItemViewType(position));
		// The list path keeps no previous object, so null is passed.
		setDataObject(view, getItem(position), null);
		return view;
	}
}
