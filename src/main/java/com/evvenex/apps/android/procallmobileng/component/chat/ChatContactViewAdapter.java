/*
 * Binds a chat row on top of the base adapter's contact binding. The subline shows the text of the
 * most recent event; the date view shows the time for today and the localized string for other
 * days. The unread badge shows the unread count and is hidden when the count is zero.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewItemAdapter;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.util.DateUtils;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The chats of a list section: the partner or group, the last message (with its author in a group
 * chat), its time (or day, before today) and the count of unread messages.
 */
public class ChatContactViewAdapter extends ContactViewItemAdapter<ChatWrapper>
{
	public ChatContactViewAdapter(@Nonnull List<ChatWrapper> chats)
	{
		super(chats);
	}

	@Nonnull
	@Override
	public View getView(ViewGroup parent, int viewType)
	{
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_contact_listitem, parent, false);
	}

	@Override
	public void setDataObject(View view, ChatWrapper chat, ChatWrapper previousChat)
	{
		super.setDataObject(view, chat, previousChat);
		// A null chat keeps only the base binding.
		if (chat == null)
		{
			return;
		}
		AsnChatEvent last = chat.getMostRecentEvent();
		String text = last != null ? ChatItemMessage.createStringForEvent(last, chat) : null;
		// In a group chat, messages from others get their author prefixed, e.g. "author: text";
		// own messages and status messages are shown without the prefix.
		if (text != null && chat.isGroupChat() && !chat.isMe(last) && !ChatWrapper.isStatusMessage(last))
		{
			text = chat.eventDisplayName(last) + ": " + text;
		}
		((TextView) view.findViewById(R.id.sublineText)).setText(text);
		Date date = chat.getSessionDate();
		String day = date != null ? DateUtils.prettyStringForDate(date) : "";
		((TextView) view.findViewById(R.id.date)).setText("IDS_TODAY".equals(day) ? DateUtils.MINUTE_HOUR_FORMATTER.format(date) : Localization.localize(day));
		int unread = chat.getUnreadIncomingMessagesCount();
		TextView unreadCount = view.findViewById(R.id.unreadCount);
		unreadCount.setText(String.valueOf(unread));
		// When there are no unread messages the badge is hidden instead of showing 0.
		unreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	@Nonnull
	@Override
	protected ChatWrapper dummyObject()
	{
		return new ChatWrapper();
	}
}
