// Stand-in for ChatKit's MessageHolders (com.stfalcon.chatkit): which view holder class and layout show date headers,
// incoming and outgoing messages; holders are made by reflection with (View, Object payload) or (View).
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.Date;

public class MessageHolders
{
	/**
	 * Three slots only (date header, incoming text, outgoing text); ChatKit's MessageHolders also
	 * configures image and custom content types, which this stub cannot hold.
	 */
	private final Class<?>[] holders = new Class<?>[3];
	private final int[] layouts = new int[3];

	public MessageHolders setDateHeaderConfig(Class<? extends ViewHolder<Date>> holder, @LayoutRes int layout)
	{
		return set(0, holder, layout);
	}

	public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, @LayoutRes int layout)
	{
		return set(1, holder, layout);
	}

	public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, @LayoutRes int layout)
	{
		return set(2, holder, layout);
	}

	private MessageHolders set(int kind, Class<?> holder, int layout)
	{
		holders[kind] = holder;
		layouts[kind] = layout;
		return this;
	}

	/** kind: 0 date header, 1 incoming, 2 outgoing. */
	ViewHolder<?> create(ViewGroup parent, int kind, Object payload)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(layouts[kind], parent, false);
		try
		{
			try
			{
				return (ViewHolder<?>) holders[kind].getConstructor(View.class, Object.class).newInstance(view, payload);
			}
			catch (NoSuchMethodException e)
			{
				return (ViewHolder<?>) holders[kind].getConstructor(View.class).newInstance(view);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot create " + holders[kind], e);
		}
	}

	public abstract static class ViewHolder<DATA> extends RecyclerView.ViewHolder
	{
		public ViewHolder(View itemView)
		{
			super(itemView);
		}

		public abstract void onBind(DATA data);
	}

	public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE>
	{
		protected final Object payload;
		protected ImageLoader imageLoader;

		public BaseMessageViewHolder(View itemView, Object payload)
		{
			super(itemView);
			this.payload = payload;
		}
	}

	public abstract static class DefaultDateHeaderViewHolder extends ViewHolder<Date>
	{
		protected DateFormatter.Formatter dateHeadersFormatter;

		public DefaultDateHeaderViewHolder(View itemView)
		{
			super(itemView);
		}
	}
}
