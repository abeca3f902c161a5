package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.ChatUser;

import java.util.List;

import org.junit.Test;

public class ChatListTest extends ChatScreenTest
{
	/** Bob wrote twice while Alice was away: her chats tab shows his chat, its last message and 2 unread. */
	@Test
	public void theChatsTabListsTheChatsWithTheirUnreadCounts() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Hello Alice");
		bob.send(ALICE, "Are you there?");
		startApp("Are you there?");
		View row = find(main.getWindow().getDecorView(), "Bob Brenner");
		while (row.findViewById(R.id.unreadCount) == null)
		{
			row = (View) row.getParent();
		}
		assertTrue(texts(row).containsAll(List.of("Bob Brenner", "Are you there?")));
		assertEquals("2", ((TextView) row.findViewById(R.id.unreadCount)).getText().toString());
	}
}
