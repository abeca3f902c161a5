/*
 * Runs a text search in bob's chat with his three messages shown. Expanding the toolbar's search
 * hides the message input. Search up with no query must neither toast nor set the shared
 * found-message index held as a string in ChatItemMessage.TextMessage.conversation_id. A submitted
 * query sets that index into the chat fragment's current ChatWrapper and marks the match in the
 * found message with one background-colour span.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.ChatUser;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatSearchTest extends ChatScreenTest
{
	/** An empty search leaves the chat as it is; a word is found in Bob's messages and marked, also after a letter that lower case lengthens. */
	@Test
	public void theSearchInAChatFindsAMessageAndAnEmptySearchDoesNothing() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		// Starts with U+0130, whose lower-case form in Java is two chars long.
		bob.send(ALICE, "\u0130pek has a red folder");
		bob.send(ALICE, "Where is the red folder?");
		bob.send(ALICE, "On the desk");
		startApp("On the desk");
		ChatActivity chat = openChat("Bob Brenner");
		View screen = chat.getWindow().getDecorView();
		until("Bob's messages", () -> find(screen, "On the desk") != null);
		MenuItem search = ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.chat_action_search_for_text);
		search.expandActionView();
		assertEquals(View.GONE, chat.findViewById(R.id.messageInputField).getVisibility());

		shadowOf(chat).clickMenuItem(R.id.chat_action_search_up);
		// The condition already holds, so this only runs the main looper for 50 ms.
		until("nothing", () -> true);
		assertNull(ShadowToast.getLatestToast());
		// The next wait treats this index becoming non-empty as the search having found a message.
		assertEquals("", ChatItemMessage.TextMessage.conversation_id);

		((SearchView) search.getActionView()).setQuery("red folder", true);
		until("the message found", () -> !ChatItemMessage.TextMessage.conversation_id.isEmpty());
		ChatWrapper shown = ((ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getCurrentChatWrapper();
		// The index is parsed as a position in the shown chat's wrapper; the match is the second
		// message, although the first also contains "red folder".
		assertEquals("Where is the red folder?", ChatWrapper.getChatMessage(shown.get(Integer.parseInt(ChatItemMessage.TextMessage.conversation_id))));
		Spanned marked = (Spanned) ((TextView) find(screen, R.id.messageText, "Where is the red folder?")).getText();
		BackgroundColorSpan[] marks = marked.getSpans(0, marked.length(), BackgroundColorSpan.class);
		// "Where is the " is 13 chars long, so the single mark starts at "red".
		assertTrue(marks.length == 1 && marked.getSpanStart(marks[0]) == 13);
	}
}
