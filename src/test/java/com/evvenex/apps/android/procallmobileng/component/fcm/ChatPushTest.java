/*
 * Checks the life of a chat notification that a push creates while the app is in the background.
 * Bob writes, and the server's push payload for alice is handed to the push service, which should
 * post one notification with his name and message. The notification's content intent launches the
 * chat. Pushes are then replayed until the read state has reached the server and the notification
 * is gone.
 */
package com.evvenex.apps.android.procallmobileng.component.fcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evvenex.apps.android.procallmobileng.AppUnderTest;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatActivity;
import com.evvenex.apps.android.procallmobileng.utils.NotificationUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.ChatService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class ChatPushTest
{
	/** Bob writes while alice's app is in the background: the push shows his message; opening it opens that chat; read, it goes. */
	@Test
	public void chatPushNotifiesWithPreviewAndOpensTheChat() throws Exception
	{
		final AppUnderTest app = new AppUnderTest();
		app.toBackground();
		// bobWrites returns the conversation id that the push payload and the chat screen both
		// refer to.
		final String conversation = app.bobWrites("Lunch at noon?");
		final ChatService chats = app.server.server.domain(ChatService.class);

		app.push.onMessageReceived(CallPushTest.message(chats.push("alice", conversation)));
		final NotificationManager notifications = (NotificationManager) ProcallApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected, so a duplicate post would fail here.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(NotificationUtil.CHANNEL_ID_TEXT_CHAT, notification.getChannelId());
		assertEquals("Bob Brenner", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Lunch at noon?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		final Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
		// The chat is built from the last intent the notification carries, which is the one that
		// would open, and it must show the same conversation.
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened[opened.length - 1]).setup().get();
		assertEquals(conversation, chat.getConversationID());
		// The push is rebuilt and handled on every poll, because the read state reaches the server
		// asynchronously. The loop ends when a push handled after reading leaves no notification.
		AppUnderTest.waitFor(() ->
		{
			app.push.onMessageReceived(CallPushTest.message(push(chats, conversation)));
			return shadowOf(notifications).getAllNotifications().isEmpty();
		});
	}

	/**
	 * Builds alice's push for a conversation and rethrows any checked exception as an
	 * AssertionError, so the call can be used inside waitFor lambdas. NotificationSwitchTest uses
	 * it too, including its null result.
	 */
	static Map<String, String> push(ChatService chats, String conversation)
	{
		try
		{
			return chats.push("alice", conversation);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
