/*
 * Checks bob's row on the chats tab: its newest message and its unread count after a message
 * arrives while alice's app runs. unread, shared with ChatBeforeLoginTest, finds a row's count
 * from any view inside the row.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.ChatUser;

import java.util.List;

import org.junit.Test;

public class ChatListTest extends ChatScreenTest
{
	/** Bob's chat is listed with its last message, and his next message counts 2 unread. */
	@Test
	public void theChatsTabListsTheChatsWithTheirUnreadCounts() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Hello Alice");
		startApp("Hello Alice");
		// Sent after the tab already shows the first message, so the count of 2 covers a message
		// arriving live.
		bob.send(ALICE, "Are you there?");
		until("the new message counted", () -> "2".equals(unread(find(main.getWindow().getDecorView(), "Bob Brenner")).getText().toString()));
		// The count's grandparent is taken as the row, which must hold both the name and the
		// newest message.
		assertTrue(texts((View) unread(find(main.getWindow().getDecorView(), "Bob Brenner")).getParent().getParent()).containsAll(List.of("Bob Brenner", "Are you there?")));
	}

	/** The unread count of the chat's row. */
	static TextView unread(View view)
	{
		// Searches the view's own subtree first, then retries one parent higher until a subtree
		// contains the count.
		return view.findViewById(R.id.unreadCount) != null ? view.findViewById(R.id.unreadCount) : unread((View) view.getParent());
	}
}
