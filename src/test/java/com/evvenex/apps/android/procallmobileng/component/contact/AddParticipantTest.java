/*
 * Checks that a contact search started for a group chat adds the tapped contact to that chat. A
 * ChatManager subscriber records each changed chat by its conversation name. The test creates a
 * group "Plans" with Carol and waits until the chat is created, then starts the search with that
 * chat as its CHAT_WRAPPER extra and taps Bob. It then checks that the search finishes, that none
 * of the activities it started is ChatActivity, and that Bob's SIP URI joins the chat's remote
 * parties. The server replacement is stopped whatever the outcome.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.row;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.waitFor;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatActivity;
import com.evvenex.asn.AsnChatParty;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.procallclient.controller.SearchController.SearchFilter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class AddParticipantTest
{
	/** The search started for a group chat's new participant ("CHAT_WRAPPER") invites the contact into that chat, opening no other. */
	@Test
	public void aPickedParticipantJoinsTheGroupChat() throws Exception
	{
		// Starts MainActivity and logs in as alice against a fresh ServerReplacement, waiting for
		// the main screen.
		ContactsApp app = new ContactsApp();
		try
		{
			ChatManager chats = ProcallApp.getInstance().getChatManager();
			// A later event for the same name replaces the earlier wrapper, so known.get("Plans")
			// is always the newest wrapper seen. String.valueOf stores a null name under the key
			// "null".
			Map<String, ChatWrapper> known = new ConcurrentHashMap<>();
			chats.addChatSubscriber(new EventListener<ChatWrapper>(ChatWrapper.class)
			{
				@Override
				public void onEvent(Action action, List<ChatWrapper> changed)
				{
					changed.forEach(chat -> known.put(String.valueOf(chat.getConversation().getU8sConversationName()), chat));
				}
			});
			AsnNetDatabaseContact carol = new AsnNetDatabaseContact();
			carol.setU8sSIPAddress("sip:carol@uc.example");
			// The group is created with Alice's own SIP address and Carol as its only other party.
			chats.createGroupChat(new ChatWrapper(ChatManager.getSip(), List.of(new ContactWrapper(carol)), "Plans"));
			// Both conditions are needed, because a wrapper may be recorded before the group chat
			// counts as created.
			waitFor("the group chat", () -> known.containsKey("Plans") && known.get("Plans").isGroupChatCreated());

			// The light wrapper from generateLightChatWrapper is what the search receives as its
			// CHAT_WRAPPER extra.
			ContactSearchActivity search = ContactPickTest.search(app, SearchFilter.ADD_PARTICIPANT_CONTACTS_SEARCH, "brenner", "Bob Brenner", ChatWrapper.generateLightChatWrapper(known.get("Plans")));
			row(search, R.id.contactName, "Bob Brenner").performClick();
			assertTrue(search.isFinishing());
			// Every intent the search started is drained. The null check covers intents that carry
			// no component.
			for (Intent started = shadowOf(search).getNextStartedActivity(); started != null; started = shadowOf(search).getNextStartedActivity())
			{
				assertNotEquals(ChatActivity.class.getName(), started.getComponent() == null ? null : started.getComponent().getClassName());
			}
			// Success is read from the chat's remote parties in the newest wrapper, not from the
			// screen.
			waitFor("bob in the chat", () -> known.get("Plans").getRemoteParties().stream().map(AsnChatParty::getU8sContactURI).anyMatch("sip:bob@uc.example"::equals));
		}
		finally
		{
			// The finally block stops the server even when an assertion fails.
			app.uc.stop();
		}
	}
}
