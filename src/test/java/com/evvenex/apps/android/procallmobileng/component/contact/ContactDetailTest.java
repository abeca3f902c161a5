/*
 * Opens Bob's details from the favourites on the main screen and checks what they show: his name,
 * mail address and formatted number; no visible text containing "IDS_"; and visible call, chat and
 * mail buttons. It then checks that the chat button starts ChatActivity with a ChatWrapper for
 * Bob's SIP address. ContactsApp supplies the logged-in app, and its server is stopped in the
 * finally block.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.find;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.row;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatActivity;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatScreenTest;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class ContactDetailTest
{
	/** A tap on a favourite opens its details with number and actions, all labels in words; chat opens a chat with him. */
	@Test
	public void detailsShowNumbersAndActionsAndTheChatActionOpensAChat() throws Exception
	{
		ContactsApp app = new ContactsApp();
		try
		{
			// ContactsApp.row lays the screen out before searching, so the favourite row can be
			// found as soon as it is bound.
			waitFor("bob", () -> row(app.main, R.id.contactName, "Bob Brenner") != null);
			row(app.main, R.id.contactName, "Bob Brenner").performClick();
			// Fails unless the tap started ContactDetailActivity, then builds that screen from the
			// started intent.
			ContactDetailActivity detail = ContactsApp.next(app.main, ContactDetailActivity.class);
			View screen = detail.getWindow().getDecorView();
			// The expected number is run through the same formatter, so the check does not depend
			// on its output format.
			waitFor("the number", () -> find(screen, R.id.tvItem, StringUtils.formatPhoneNumber("+49 30 5550-202")) != null);
			assertNotNull(find(screen, R.id.contactName, "Bob Brenner"));
			assertNotNull(find(screen, R.id.tvItem, "bob@uc.example"));
			// Every visible text is searched for "IDS_", and the failure message lists all of
			// them.
			assertFalse(ChatScreenTest.texts(screen).toString(), ChatScreenTest.texts(screen).toString().contains("IDS_"));
			for (int button : new int[] {R.id.roundCallBtn, R.id.roundChatBtn, R.id.roundMailBtn})
			{
				assertEquals(View.VISIBLE, detail.findViewById(button).getVisibility());
			}
			detail.findViewById(R.id.roundChatBtn).performClick();
			Intent chat = shadowOf(detail).getNextStartedActivity();
			assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
			// The wrapper is read from the "conversation_wrapper" extra.
			assertEquals("sip:bob@uc.example", ((ChatWrapper) chat.getSerializableExtra("conversation_wrapper")).getSipUri());
		}
		finally
		{
			app.uc.stop();
		}
	}
}
