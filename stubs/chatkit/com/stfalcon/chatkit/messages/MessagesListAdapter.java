// Stand-in for ChatKit's MessagesListAdapter (com.stfalcon.chatkit): the rows of a MessagesList, newest first (the list
// is laid out reversed), with a date header after the oldest message of each day, so it shows above that day.
package com.stfalcon.chatkit.messages;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Only text messages and date headers are shown, and there is no selection mode, unlike ChatKit's
 * adapter, which also shows image messages and can select messages.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends androidx.recyclerview.widget.RecyclerView.Adapter<MessageHolders.ViewHolder>
{
	private static final int VIEW_TYPE_DATE_HEADER = 130;
	private static final int VIEW_TYPE_INCOMING = 131;
	private static final int VIEW_TYPE_OUTCOMING = 132;

	public interface OnLoadMoreListener
	{
		void onLoadMore(int page, int totalItemsCount);
	}

	public interface OnMessageViewClickListener<MESSAGE extends IMessage>
	{
		void onMessageViewClick(View view, MESSAGE message);
	}

	public interface OnMessageViewLongClickListener<MESSAGE extends IMessage>
	{
		void onMessageViewLongClick(View view, MESSAGE message);
	}

	private final String senderId;
	private final MessageHolders holders;
	private final ImageLoader imageLoader;
	/** MESSAGE or Date (a day's header), newest first. */
	private final List<Object> items = new ArrayList<>();
	OnLoadMoreListener loadMoreListener;
	private DateFormatter.Formatter dateHeadersFormatter;
	private OnMessageViewClickListener<MESSAGE> clickListener;
	private OnMessageViewLongClickListener<MESSAGE> longClickListener;

	public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader)
	{
		this.senderId = senderId;
		this.holders = holders;
		this.imageLoader = imageLoader;
	}

	/** Adds older messages at the end; reverse: they come oldest first. */
	public void addToEnd(List<MESSAGE> messages, boolean reverse)
	{
		if (messages.isEmpty())
		{
			return;
		}
		List<MESSAGE> ordered = new ArrayList<>(messages);
		if (reverse)
		{
			Collections.reverse(ordered);
		}
		int start = items.size();
		if (start > 0 && items.get(start - 1) instanceof Date && DateFormatter.isSameDay((Date) items.get(start - 1), ordered.get(0).getCreatedAt()))
		{
			items.remove(--start);
			notifyItemRemoved(start);
		}
		for (int i = 0; i < ordered.size(); i++)
		{
			Date day = ordered.get(i).getCreatedAt();
			items.add(ordered.get(i));
			if (i == ordered.size() - 1 || !DateFormatter.isSameDay(day, ordered.get(i + 1).getCreatedAt()))
			{
				items.add(day);
			}
		}
		notifyItemRangeInserted(start, items.size() - start);
	}

	public void clear(boolean notifyDataSetChanged)
	{
		items.clear();
		if (notifyDataSetChanged)
		{
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		Object item = items.get(position);
		if (item instanceof Date)
		{
			return VIEW_TYPE_DATE_HEADER;
		}
		return senderId != null && senderId.equals(((IMessage) item).getUser().getId()) ? VIEW_TYPE_OUTCOMING : VIEW_TYPE_INCOMING;
	}

	@NonNull
	@Override
	public MessageHolders.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{
		// Every holder gets a null payload here; ChatKit lets a payload be set with each holder
		// config and passes it on, which this stub has no way to do.
		return holders.create(parent, viewType - VIEW_TYPE_DATE_HEADER, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(@NonNull MessageHolders.ViewHolder holder, int position)
	{
		Object item = items.get(position);
		if (holder instanceof MessageHolders.DefaultDateHeaderViewHolder)
		{
			((MessageHolders.DefaultDateHeaderViewHolder) holder).dateHeadersFormatter = dateHeadersFormatter;
		}
		if (holder instanceof MessageHolders.BaseMessageViewHolder)
		{
			((MessageHolders.BaseMessageViewHolder<?>) holder).imageLoader = imageLoader;
			MESSAGE message = (MESSAGE) item;
			holder.itemView.setOnClickListener(clickListener == null ? null : view -> clickListener.onMessageViewClick(view, message));
			holder.itemView.setOnLongClickListener(longClickListener == null ? null : view ->
			{
				longClickListener.onMessageViewLongClick(view, message);
				return true;
			});
		}
		holder.onBind(item);
	}

	public void setLoadMoreListener(OnLoadMoreListener loadMoreListener)
	{
		this.loadMoreListener = loadMoreListener;
	}

	public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter)
	{
		this.dateHeadersFormatter = dateHeadersFormatter;
	}

	public void setOnMessageViewClickListener(OnMessageViewClickListener<MESSAGE> clickListener)
	{
		this.clickListener = clickListener;
	}

	public void setOnMessageViewLongClickListener(OnMessageViewLongClickListener<MESSAGE> longClickListener)
	{
		this.longClickListener = longClickListener;
	}
}
