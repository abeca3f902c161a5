/*
 * Checks the notification channels the app registers and the effect of switching chat
 * notifications off. The test first compares every channel id with its importance. It then
 * captures a chat push payload while notifications are on, switches them off, and waits until the
 * server no longer produces that push. The old payload is then replayed in the background and must
 * show nothing.
 */
package com.evvenex.apps.android.procallmobileng.component.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.evvenex.apps.android.procallmobileng.AppUnderTest;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.db.Preferences;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.ChatService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class NotificationSwitchTest
{
	/** The channels the app registers; with text chat notifications switched off the server sends no chat push and one that comes shows nothing. */
	@Test
	public void textChatSwitchedOffShowsNoChatNotification() throws Exception
	{
		final AppUnderTest app = new AppUnderTest();
		final NotificationManager notifications = (NotificationManager) ProcallApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Map.equals ignores order, so collecting into a TreeMap lets the comparison succeed
		// whatever order the channels were registered in.
		final Map<String, Integer> channels = new TreeMap<>();
		// The shadow returns the channels as plain Objects, hence the casts.
		for (Object channel : shadowOf(notifications).getNotificationChannels())
		{
			channels.put(((NotificationChannel) channel).getId(), ((NotificationChannel) channel).getImportance());
		}
		// Five channels are expected, and the contacts channel is registered with no importance.
		assertEquals(Map.of("incoming_calls_without_connection_service", NotificationManager.IMPORTANCE_HIGH, "missed_calls", NotificationManager.IMPORTANCE_HIGH,
				"background_call", NotificationManager.IMPORTANCE_LOW, "textchat", NotificationManager.IMPORTANCE_HIGH, "contacts", NotificationManager.IMPORTANCE_NONE), channels);

		final String conversation = app.bobWrites("Lunch at noon?");
		final ChatService chats = app.server.server.domain(ChatService.class);
		// This payload is captured while chat notifications are still on, so it can be replayed
		// after they are off.
		final Map<String, String> sentBefore = chats.push("alice", conversation);
		Preferences.setNotificationForTextChat(false);
		// After the preference change, the server eventually builds no chat push for alice, and
		// the helper returns null.
		AppUnderTest.waitFor(() -> ChatPushTest.push(chats, conversation) == null);
		app.toBackground();
		// The replayed payload tests the app's own check, since the server would no longer send
		// it.
		app.push.onMessageReceived(CallPushTest.message(sentBefore));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
