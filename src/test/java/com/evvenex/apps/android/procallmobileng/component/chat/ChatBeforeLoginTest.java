/*
 * Has bob's separate app open a chat to alice and send three messages before alice's app starts,
 * then checks the chats tab's unread count and the chat screen's messages. The count is found by
 * climbing from the row's name to the view holding it.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static com.evvenex.apps.android.procallmobileng.component.chat.ChatListTest.unread;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.ChatUser;

import java.util.List;

import org.junit.Test;

public class ChatBeforeLoginTest extends ChatScreenTest
{
	/** Three messages Bob wrote while alice was logged out count 3 unread, and her chat holds all three. */
	@Test
	public void messagesFromBeforeTheLoginAreCountedAndShown() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "One");
		bob.send(ALICE, "Two");
		bob.send(ALICE, "Three");
		// Waiting for "Three", the newest message, ensures the tab has caught up before the count
		// is read.
		startApp("Three");
		until("three unread", () -> "3".equals(unread(find(main.getWindow().getDecorView(), "Bob Brenner")).getText().toString()));
		ChatActivity chat = openChat("Bob Brenner");
		until("all three shown", () -> texts(chat.findViewById(R.id.messagesList)).containsAll(List.of("One", "Two", "Three")));
	}
}
