package com.evvenex.apps.android.procallmobileng.component.chat;

import com.evvenex.asnconnector.manager.ChatUser;

import java.util.List;

import org.junit.Test;

public class ChatListTest extends ChatScreenTest
{
	@Test
	public void theChatsTabListsTheChatsWithTheirUnreadCounts() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Hello Alice");
		bob.send(ALICE, "Are you there?");
		until("Bob's chat with its last message and 2 unread", () -> texts(main.getWindow().getDecorView()).containsAll(List.of("Bob Brenner", "Are you there?", "2")));
	}
}
