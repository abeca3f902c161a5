/*
 * An incoming row: all binding is inherited from ChatItemBaseMessageViewHolder, and this class
 * only picks the incoming bubble colours, using the selected one for the message the chat search
 * found.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.view.View;

import com.evvenex.apps.android.procallmobileng.Constants;

/** A received message, or a change of a group chat's members. */
public class ChatItemIncomingMessageViewHolder extends ChatItemBaseMessageViewHolder implements ChatItemBaseMessageViewHolder.DateOverlayString
{
	public ChatItemIncomingMessageViewHolder(View itemView, Object payload)
	{
		super(itemView, payload);
	}

	@Override
	protected int bubbleColor(boolean found)
	{
		return found ? Constants.CHAT_INCOMING_BUBBLE_SELECTED : Constants.CHAT_INCOMING_BUBBLE;
	}
}
