/*
 * A horizontal RecyclerView with its own inline adapter over a list of strings, drawing the
 * selected position in WARN and the rest in WHITE. setItemList and setSelectedIndex both redraw
 * every row. A tap on a row calls setSelectedIndex, which also scrolls to it and notifies the
 * listener.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.Constants;

import java.util.ArrayList;
import java.util.List;

/** A row of words of which one is chosen (the camera's photo and video modes); a tap chooses one. */
public class TextPickerRecyclerView extends RecyclerView
{
	public interface OnSelectionChangeListener
	{
		void onSelectionChange(int index);
	}

	private List<String> items = new ArrayList<>();
	/**
	 * Stays 0 until set, and is never checked against the list size.
	 */
	private int selectedIndex;
	@Nullable
	private OnSelectionChangeListener listener;

	public TextPickerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		setAdapter(new Adapter<ViewHolder>()
		{
			@NonNull
			@Override
			public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
			{
				TextView view = new TextView(parent.getContext());
				view.setPadding(24, 8, 24, 8);
				return new ViewHolder(view)
				{
				};
			}

			@Override
			public void onBindViewHolder(@NonNull ViewHolder holder, int position)
			{
				TextView view = (TextView) holder.itemView;
				view.setText(items.get(position));
				view.setTextColor(position == selectedIndex ? Constants.WARN.getDefaultColor() : Constants.WHITE.getDefaultColor());
				// The position is read at tap time, so it is the holder's current one rather than
				// the one it was bound with.
				view.setOnClickListener(clicked -> setSelectedIndex(holder.getAdapterPosition()));
			}

			@Override
			public int getItemCount()
			{
				return items.size();
			}
		});
	}

	public void setItemList(@NonNull List<String> items, int selectedIndex)
	{
		// The list is kept, not copied, and the listener is not told of this selection.
		this.items = items;
		this.selectedIndex = selectedIndex;
		getAdapter().notifyDataSetChanged();
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/** Tells the listener, also when set from code. */
	public void setSelectedIndex(int index)
	{
		selectedIndex = index;
		// A full refresh recolours both the old and the new selected row.
		getAdapter().notifyDataSetChanged();
		scrollToPosition(index);
		if (listener != null)
		{
			listener.onSelectionChange(index);
		}
	}

	public void setOnSelectionChangeListener(@Nullable OnSelectionChangeListener listener)
	{
		this.listener = listener;
	}
}
