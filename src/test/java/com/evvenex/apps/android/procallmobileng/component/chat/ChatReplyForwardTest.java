/*
 * Replies to and forwards one of bob's messages from alice's chat screen and checks what bob's app
 * receives. action long-presses a message text and clicks an entry of the newly shown actions
 * dialog. bubble climbs from a text to its enclosing bubble so the quoted original can be read.
 * Forwarding opens a recipient list in the chat's content frame; its send button sends the forward
 * and finishes the chat activity.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.ChatUser;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChatReplyForwardTest extends ChatScreenTest
{
	/** A message's actions: the answer goes to Bob with the message it answers; the forward reaches him too. */
	@Test
	public void aMessageIsAnsweredAndForwarded() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Lunch at noon?");
		startApp("Lunch at noon?");
		ChatActivity chat = openChat("Bob Brenner");
		View screen = chat.getWindow().getDecorView();
		until("Bob's message", () -> find(screen, "Lunch at noon?") != null);

		// Replying shows the reply bar above the input; sending hides it again.
		action(screen, "Lunch at noon?", R.id.message_reply_action);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.replyMessageLayout).getVisibility());
		MessageInput input = chat.findViewById(R.id.messageInputField);
		input.getInputEditText().setText("Yes");
		input.findViewById(R.id.messageSendButton).performClick();
		until("Bob has the answer", () -> bob.messages(ALICE).contains("Yes"));
		assertEquals(View.GONE, chat.findViewById(R.id.replyMessageLayout).getVisibility());
		// The answer's bubble also holds the text it answers.
		until("the answer shows what it answers", () -> find(screen, "Yes") != null && texts(bubble(find(screen, "Yes"))).contains("Lunch at noon?"));

		action(screen, "Lunch at noon?", R.id.message_action_forwarding);
		View recipients = chat.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView();
		until("the chats to forward to", () -> find(recipients, "Bob Brenner") != null);
		// Selecting a recipient makes the send button appear.
		click(recipients, "Bob Brenner");
		View send = recipients.findViewById(R.id.fab);
		assertEquals(View.VISIBLE, send.getVisibility());
		send.performClick();
		// Bob receives the forward as the original sender's address, " > ", then the text.
		until("Bob has the forward", () -> bob.messages(ALICE).contains(BOB + " > Lunch at noon?"));
		assertTrue(chat.isFinishing());
	}

	/** Long-presses the message and picks the action of its sheet. */
	private static void action(View screen, String message, int action) throws Exception
	{
		// The dialog shown before the press is kept so the wait ends only for a new one, not one
		// left by an earlier action.
		Dialog before = ShadowDialog.getLatestDialog();
		find(screen, R.id.messageText, message).performLongClick();
		until("the message's actions", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
		// The condition already holds, so until only runs the main looper for 50 ms to let the
		// click take effect.
		until("done", () -> true);
	}

	private static View bubble(View view)
	{
		// Climbs parents until the view with id bubble; a text outside any bubble climbs past the
		// root and fails.
		return view.getId() == R.id.bubble ? view : bubble((View) view.getParent());
	}
}
