/*
 * Feeds FCM payloads built by the test server into the app's push service while the app is in the
 * background and logged out, and checks the notifications that result. A new-call push has to log
 * the app in and post a full-screen ringing notification. A drop push for the same call id has to
 * clear it. A journal push for that call then has to post a missed-call notification that opens
 * the journal entry. These steps build on one another and must stay in this order.
 */
package com.evvenex.apps.android.procallmobileng.component.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evvenex.apps.android.procallmobileng.AppUnderTest;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.component.journal.JournalContactDetailActivity;
import com.evvenex.apps.android.procallmobileng.component.video.AVIncomingCallActivity;
import com.evvenex.apps.android.procallmobileng.utils.NotificationUtil;
import com.evvenex.asn.AsnAppsRegisterPushTypeFlags;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.JournalService;
import ucserver.SettingsService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class CallPushTest
{
	/**
	 * Bob calls while alice's app is in the background and logged out: the push logs it in and rings; his hang-up push ends
	 * the ringing, the missed-call push reports the call and opens its journal entry.
	 */
	@Test
	public void callPushWhileLoggedOutLogsInAndRings() throws Exception
	{
		final AppUnderTest app = new AppUnderTest();
		// In the background the app logs out. The wait makes sure the push, not an earlier
		// session, is what logs it back in.
		app.toBackground();
		AppUnderTest.waitFor(() -> !app.loggedIn());
		final SettingsService settings = app.server.server.domain(SettingsService.class);
		// This calls flag is passed as the push type of both call pushes.
		final int calls = AsnAppsRegisterPushTypeFlags.EAVCALLS.getValue();

		// A new-call payload for call-1 from Bob, with the call type set to the raw value of an
		// audio-video call.
		app.push.onMessageReceived(message(settings.push("alice", "avnewcall", calls, Map.of("callid", "call-1", "callerdisplayname", "Bob Brenner",
				"callersip", "sip:bob@uc.example", "calltype", String.valueOf(AVCallType.AudioVideo.rawValue)))));
		final NotificationManager notifications = (NotificationManager) ProcallApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Login and notification are checked together because both follow the push asynchronously.
		AppUnderTest.waitFor(() -> app.loggedIn() && !shadowOf(notifications).getAllNotifications().isEmpty());
		final Notification ringing = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(NotificationUtil.CHANNEL_ID_INCOMING_CALL_WITHOUT_CONNECTION_SERVICE, ringing.getChannelId());
		assertEquals("Bob Brenner", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Notification.CATEGORY_CALL, ringing.category);
		// The full-screen intent opens the incoming-call screen with the call id and a flag saying
		// the call arrived in the background.
		final Intent screen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
		assertEquals(AVIncomingCallActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("call-1", screen.getStringExtra("incomingCallCallId"));
		assertTrue(screen.getBooleanExtra("incomingCallFromBackground", false));

		app.push.onMessageReceived(message(settings.push("alice", "avdropcall", calls, Map.of("callid", "call-1"))));
		// The drop push is asserted at once, with no wait, so cancelling the ringing must finish
		// while the push is being handled.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		// A journal entry for call-1 with a duration of 0 is stored before the journal push is
		// built, so the push refers to an entry that exists.
		app.server.server.domain(JournalService.class).addCallEntries("call-1", "sip:bob@uc.example", "sip:alice@uc.example",
				AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOVIDEOCHAT, Instant.now(), 0);
		app.push.onMessageReceived(message(app.server.server.domain(JournalService.class).push("alice", "call-1")));
		final Notification missed = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(NotificationUtil.CHANNEL_ID_MISSED_CALL, missed.getChannelId());
		assertEquals("Missed video call from Bob Brenner", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent can carry several intents. The last one is the screen that opens, and
		// it must carry the journal entry for call-1.
		final Intent[] opened = shadowOf(missed.contentIntent).getSavedIntents();
		assertEquals(JournalContactDetailActivity.class.getName(), opened[opened.length - 1].getComponent().getClassName());
		assertEquals("call-1", ((AsnNetDatabaseJournal) opened[opened.length - 1].getSerializableExtra("journalId")).getU8sConnectionID());
	}

	/**
	 * Wraps a data map in an FCM RemoteMessage the way a real delivery arrives. The other push
	 * tests reuse it.
	 */
	static RemoteMessage message(Map<String, String> data)
	{
		return new RemoteMessage.Builder("fcm").setData(data).build();
	}
}
