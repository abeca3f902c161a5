/*
 * Bridges a ReusableViewItemAdapter into a RecyclerView: count, view types and items are read from
 * the wrapped adapter on each call, holders are created from its getView(parent, viewType), and
 * binding goes through the holder. A DataSetObserver registered on the wrapped adapter turns its
 * change notices into notifyDataSetChanged, and setAdapter moves that observer to the new adapter.
 * Click and long-click listeners are attached at bind time for enabled rows.
 */
package com.evvenex.apps.android.procallmobileng.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.model.DataObjectViewHolder;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shows a ReusableViewItemAdapter in a RecyclerView. A row's view may carry the adapter that made
 * it as its tag (SectionedListAdapter does so); its holder then binds through that adapter.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<DataObjectViewHolder>
{
	public interface OnItemClickListener<T>
	{
		void onItemClick(View view, T modelObject);

		void onItemLongClick(View view, T modelObject);
	}

	public static class OnItemClickListenerAdapter implements OnItemClickListener
	{
		@Override
		public void onItemClick(View view, Object modelObject)
		{
		}

		@Override
		public void onItemLongClick(View view, Object modelObject)
		{
		}
	}

	@Nonnull
	private ReusableViewItemAdapter adapter;
	@Nullable
	private OnItemClickListener onItemClickListener;
	/** A change the adapter announces (e.g. SectionedListAdapter's, forwarded from its sections) redraws the list. */
	private final DataSetObserver changes = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			// RecyclerView has to be notified on the UI thread, so the call goes through UIThread.
			UIThread.runImmediately(RecyclerViewAdapter.this::notifyDataSetChanged);
		}
	};

	public RecyclerViewAdapter(@Nonnull ReusableViewItemAdapter adapter)
	{
		this.adapter = adapter;
		adapter.registerDataSetObserver(changes);
	}

	@Nonnull
	public ReusableViewItemAdapter getAdapter()
	{
		return adapter;
	}

	public void setAdapter(@Nonnull ReusableViewItemAdapter adapter)
	{
		// The old adapter loses the observer first, so its later changes no longer redraw this
		// list.
		this.adapter.unregisterDataSetObserver(changes);
		this.adapter = adapter;
		adapter.registerDataSetObserver(changes);
		// Count and view types may differ completely, so the whole list is redrawn.
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(@Nullable OnItemClickListener onItemClickListener)
	{
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public int getItemCount()
	{
		return adapter.getCount();
	}

	@Override
	public int getItemViewType(int position)
	{
		return adapter.getItemViewType(position);
	}

	@NonNull
	@Override
	public DataObjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		final View view = adapter.getView(parent, viewType);
		final Object tag = view.getTag();
		// A view may already carry a holder as its tag; that holder is reused as it is.
		if (tag instanceof DataObjectViewHolder)
		{
			return (DataObjectViewHolder) tag;
		}
		// A section adapter found in the tag binds its own rows; otherwise the wrapped adapter
		// binds them.
		return new DataObjectViewHolder(view, tag instanceof ReusableViewItemAdapter ? (ReusableViewItemAdapter) tag : adapter);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(@NonNull DataObjectViewHolder holder, int position)
	{
		holder.setDataObject(adapter.getItem(position));
		if (onItemClickListener != null && adapter.isEnabled(position))
		{
			holder.itemView.setOnClickListener(view -> {
				// The position is read at click time because rows may have moved since binding;
				// NO_POSITION means the holder has no current row.
				final int current = holder.getAdapterPosition();
				if (onItemClickListener != null && current != RecyclerView.NO_POSITION)
				{
					onItemClickListener.onItemClick(view, adapter.getItem(current));
				}
			});
			holder.itemView.setOnLongClickListener(view -> {
				final int current = holder.getAdapterPosition();
				if (onItemClickListener != null && current != RecyclerView.NO_POSITION)
				{
					onItemClickListener.onItemLongClick(view, adapter.getItem(current));
				}
				// Returning true consumes the long press, so no plain click follows it.
				return true;
			});
		}
	}
}
