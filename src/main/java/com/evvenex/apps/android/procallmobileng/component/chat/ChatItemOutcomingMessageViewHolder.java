/*
 * A sent row: binds like the base holder, then appends a delivery mark to the time and colours it
 * TINT once read and DARK_GRAY8 otherwise.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.view.View;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;

/** A sent message, its time followed by its delivery state. */
public class ChatItemOutcomingMessageViewHolder extends ChatItemBaseMessageViewHolder implements ChatItemBaseMessageViewHolder.DateOverlayString
{
	/** By ChatWrapper.DeliveryStatus: unknown, pending, error, sent, delivered, read. */
	private static final String[] DELIVERY_MARKS = {"", " \u2026", " \u26A0", " \u2713", " \u2713\u2713", " \u2713\u2713"};

	public ChatItemOutcomingMessageViewHolder(View itemView, Object payload)
	{
		super(itemView, payload);
	}

	@Override
	public void onBind(ChatItemMessage.Message message)
	{
		super.onBind(message);
		// Indexed by ordinal, so the array must list its marks in DeliveryStatus declaration
		// order. Delivered and read share a mark and differ only by the colour set below.
		time.append(DELIVERY_MARKS[message.deliveryStatus.ordinal()]);
		time.setTextColor(message.deliveryStatus == ChatWrapper.DeliveryStatus.READ
				? Constants.TINT.getDefaultColor() : Constants.DARK_GRAY8.getDefaultColor());
	}

	@Override
	protected int bubbleColor(boolean found)
	{
		return found ? Constants.CHAT_OUTCOMING_BUBBLE_SELECTED : Constants.CHAT_OUTCOMING_BUBBLE;
	}
}
