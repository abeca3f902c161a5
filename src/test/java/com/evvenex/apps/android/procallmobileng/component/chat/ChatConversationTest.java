package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.asnconnector.manager.ChatUser;
import com.evvenex.asnconnector.util.DateUtils;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;

import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ChatConversationTest extends ChatScreenTest
{
	/** The chat shows Bob's messages under their day; Alice's answer reaches Bob, and his reply shows. */
	@Test
	public void aChatShowsItsMessagesByDayAndSendsAndReceives() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Hello Alice");
		bob.send(ALICE, "Are you there?");
		startApp("Are you there?");
		ChatActivity chat = openChat("Bob Brenner");
		MessagesList messages = chat.findViewById(R.id.messagesList);
		until("messages", () -> messages.getAdapter().getItemCount() == 3);
		// newest first; the day's header after its oldest message, shown above it
		assertEquals(List.of(131, 131, 130), List.of(messages.getAdapter().getItemViewType(0), messages.getAdapter().getItemViewType(1), messages.getAdapter().getItemViewType(2)));
		// the topmost day shows in the overlay above the list, its header row hidden behind it
		List<String> shown = texts(chat.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(List.of(Localization.localize(DateUtils.prettyStringForDate(new Date())), "Hello Alice", "Are you there?")));

		MessageInput input = chat.findViewById(R.id.messageInputField);
		input.getInputEditText().setText("Yes, here");
		input.findViewById(R.id.messageSendButton).performClick();
		until("Bob has the answer", () -> bob.messages(ALICE).contains("Yes, here"));
		assertEquals("", input.getInputEditText().getText().toString());
		bob.send(ALICE, "Fine");
		until("Bob's reply shown", () -> texts(messages).contains("Fine"));
	}
}
