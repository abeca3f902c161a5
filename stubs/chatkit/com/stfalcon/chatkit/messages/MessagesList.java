// Stand-in for ChatKit's MessagesList (com.stfalcon.chatkit): a RecyclerView laid out bottom-up (newest row at the
// bottom) that asks its adapter's load-more listener for older messages when the oldest rows come near.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.models.IMessage;

public class MessagesList extends RecyclerView
{
	/** Rows before the oldest one at which older messages are asked for. */
	private static final int LOAD_MORE_THRESHOLD = 5;

	public MessagesList(@NonNull Context context)
	{
		super(context);
	}

	public MessagesList(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public <MESSAGE extends IMessage> void setAdapter(MessagesListAdapter<MESSAGE> adapter)
	{
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
		setLayoutManager(layoutManager);
		super.setAdapter(adapter);
		addOnScrollListener(new OnScrollListener()
		{
			private int page;
			private int requestedAtCount = -1;

			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
			{
				int total = layoutManager.getItemCount();
				// one request per list size: a page that brought nothing is not asked for again
				if (adapter.loadMoreListener != null && total != requestedAtCount && layoutManager.findLastVisibleItemPosition() + LOAD_MORE_THRESHOLD >= total)
				{
					requestedAtCount = total;
					adapter.loadMoreListener.onLoadMore(++page, total);
				}
			}
		});
	}
}
