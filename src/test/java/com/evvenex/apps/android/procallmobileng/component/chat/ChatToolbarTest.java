/*
 * Bob opens a chat with Alice and sends a message, the app starts and opens his chat, and once Bob
 * reports typing, the toolbar's title block must show his name and then the localized typing
 * notice; a tap on that block must start the contact details, which show his name.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertTrue;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactDetailActivity;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.asnconnector.manager.ChatUser;

import java.util.List;

import org.junit.Test;

public class ChatToolbarTest extends ChatScreenTest
{
	/** While Bob types, the toolbar shows it under his name; a tap on the name opens his details. */
	@Test
	public void theToolbarShowsThePartnerTypingAndOpensTheContact() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Hello Alice");
		startApp("Hello Alice");
		ChatActivity chat = openChat("Bob Brenner");
		bob.typing(ALICE, true);
		// The texts are compared as an ordered list, so the name must come before the typing
		// notice and nothing else may show.
		until("typing shown", () -> texts(chat.findViewById(R.id.toolbarTitleSubtitle)).equals(List.of("Bob Brenner", Localization.localize(R.string.IDS_TEXTCHAT_IS_TYPING))));
		chat.findViewById(R.id.toolbarTitleSubtitle).performClick();
		assertTrue(texts(started(chat, ContactDetailActivity.class).getWindow().getDecorView()).contains("Bob Brenner"));
	}
}
