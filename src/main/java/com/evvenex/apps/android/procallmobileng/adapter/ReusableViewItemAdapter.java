package com.evvenex.apps.android.procallmobileng.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.List;

/**
 * An adapter whose rows a RecyclerViewAdapter creates with getView(parent, viewType) and binds
 * with setDataObject. Its view types stay within 1..99 when it is a section of a
 * SectionedListAdapter (0 is the section header there).
 */
public interface ReusableViewItemAdapter<T> extends ListAdapter
{
	View getView(ViewGroup parent, int viewType);

	@Override
	T getItem(int position);

	/** Binds dataObject to view; previousDataObject is what the view showed before (or null). */
	void setDataObject(View view, T dataObject, T previousDataObject);

	/** The text a list shows while it has no rows, null for none. */
	String getNoDataText();

	List<T> getModel();

	void setModel(List<T> model);

	/** The row that has to be redrawn with the given one, -1 for none. */
	int dependentIndexToUpdate(int modelIndex);
}
