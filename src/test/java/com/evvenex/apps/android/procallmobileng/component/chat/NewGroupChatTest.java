/*
 * Builds a group chat from the chats tab's toolbar action and checks that it reaches both members.
 * The test walks through the contact search, where two contacts are picked, and the participant
 * list, where the group is named and created, and then sends a message from the opened chat. Bob's
 * and Carol's sides are checked through their ChatUser views, and Carol is checked only after Bob
 * logs out. menu reads a screen's toolbar menu, and pick searches for a contact and taps that
 * contact's row.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertEquals;

import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactSearchActivity;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp;
import com.evvenex.apps.android.procallmobileng.component.contact.GroupParticipantListActivity;
import com.evvenex.asnconnector.manager.ChatUser;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.Test;

public class NewGroupChatTest extends ChatScreenTest
{
	/**
	 * The chats tab's new group chat action: two contacts picked, the group created and opened; both get it and its
	 * message, Carol at her next login (the licence has two seats).
	 */
	@Test
	public void theChatsTabCreatesAGroupChat() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Hello Alice");
		startApp("Hello Alice");
		// The action is waited for because the toolbar menu may not be filled yet when the app has
		// just started.
		until("the action", () -> menu(main).findItem(R.id.action_new_group_chat) != null);
		menu(main).performIdentifierAction(R.id.action_new_group_chat, 0);
		ContactSearchActivity search = started(main, ContactSearchActivity.class);
		pick(search, "brenner", "Bob Brenner");
		pick(search, "brandt", "Carol Brandt");
		// Both contacts must be picked before this action, because it carries the selection to the
		// next screen.
		menu(search).performIdentifierAction(R.id.continue_group_chat, 0);

		GroupParticipantListActivity create = started(search, GroupParticipantListActivity.class);
		// The first visible EditText on the participant screen is taken to be the group's name
		// field.
		ContactsApp.first(create.getWindow().getDecorView(), EditText.class).setText("Plans");
		// The create action is found by position, the first menu item, rather than by id.
		menu(create).performIdentifierAction(menu(create).getItem(0).getItemId(), 0);
		ChatActivity chat = started(create, ChatActivity.class);
		// The opened chat must be titled with the name typed above.
		assertEquals("Plans", chat.getTitle().toString());

		until("bob has the group", () -> bob.overview().contains("Plans"));
		MessageInput input = chat.findViewById(R.id.messageInputField);
		input.getInputEditText().setText("Hello team");
		input.findViewById(R.id.messageSendButton).performClick();
		until("bob has the message", () -> bob.messages("Plans").contains("Hello team"));
		// Carol is created only after Bob logs out, so her check depends on Bob's session having
		// ended.
		bob.logOut();
		ChatUser carol = user("carol");
		until("carol has the group and the message", () -> carol.overview().contains("Plans") && carol.messages("Plans").contains("Hello team"));
	}

	private static Menu menu(AbstractActivity activity)
	{
		// Fails with ClassCastException if the screen's R.id.toolbar is not an appcompat Toolbar.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Searches for the name and taps its row. */
	private static void pick(ContactSearchActivity search, String query, String name) throws Exception
	{
		// The search item is waited for, then expanded, so its SearchView is visible to
		// ContactsApp.first, which skips hidden views.
		until("the search action", () -> menu(search).findItem(R.id.search_input) != null);
		menu(search).findItem(R.id.search_input).expandActionView();
		// Passing false sets the query without submitting it.
		ContactsApp.first(search.getWindow().getDecorView(), SearchView.class).setQuery(query, false);
		until(name, () -> ContactsApp.row(search, R.id.contactName, name) != null);
		ContactsApp.row(search, R.id.contactName, name).performClick();
	}
}
