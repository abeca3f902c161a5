/*
 * Bob offers an audio-only call to alice and the test follows what Android would do with it. The
 * ringing notification is found by its call category, and its full-screen intent opens
 * AVIncomingCallActivity. Alice answers with audio, and the call screen reports the connection and
 * then bob's hang-up. The server journal for alice must hold one entry at the end.
 */
package com.evvenex.apps.android.procallmobileng.component.video;

import static com.evvenex.apps.android.procallmobileng.CallParties.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.CallParties;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.JournalService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class AVIncomingCallActivityTest
{
	/** Bob calls alice: her incoming-call notification opens the incoming call screen, she answers, bob hangs up. */
	@Test
	public void anIncomingCallThroughTheNotification() throws Exception
	{
		CallParties parties = new CallParties();
		try
		{
			parties.bob.offerCall("sip:alice@uc.example", null, AVCallType.AudioOnly, "sip:bob@uc.example", call -> { });
			NotificationManager notifications = (NotificationManager) parties.app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification[] ringing = new Notification[1];
			// The one-element array lets the lambda keep the first call-category notification for
			// use after waitFor.
			waitFor(() -> (ringing[0] = shadowOf(notifications).getAllNotifications().stream().filter(n -> Notification.CATEGORY_CALL.equals(n.category)).findFirst().orElse(null)) != null);
			assertEquals("Bob Brenner", shadowOf(ringing[0]).getContentTitle().toString());
			// getSavedIntent gives the intent inside the full-screen PendingIntent, which is the
			// one the system would launch.
			AVIncomingCallActivity incoming = Robolectric.buildActivity(AVIncomingCallActivity.class, shadowOf(ringing[0].fullScreenIntent).getSavedIntent()).setup().get();
			assertEquals("Bob Brenner", ((TextView) incoming.findViewById(R.id.incomingCallerName)).getText().toString());
			// Opening the incoming screen removes the ringing notification.
			assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

			incoming.findViewById(R.id.acceptAudioButton).performClick();
			// Accepting finishes the incoming screen and starts the call screen.
			assertTrue(incoming.isFinishing());
			AVCallActivity screen = parties.started(AVCallActivity.class);
			TextView status = screen.findViewById(R.id.statusText);
			// The status is two lines: the audio chat text with bob's name, a newline, then the
			// connected text.
			waitFor(() -> parties.bobConnected() && status.getText().toString().equals(screen.getString(R.string.IDS_AUDIO_CHAT_WITH, "Bob Brenner") + "\n" + screen.getString(R.string.IDS_CONNECTED)));

			parties.bob.dropCall(parties.bobCall, AVDropReason.NormalCallClearing);
			waitFor(() -> status.getText().toString().equals(screen.getString(R.string.IDS_AVCALLSTATE_REMOTEHANGUP)));
			waitFor(screen::isFinishing);
			// The call must leave exactly one entry in alice's server journal.
			waitFor(() -> parties.uc.server.domain(JournalService.class).journal(parties.uc.server.directory().user("alice")).size() == 1);
		}
		finally
		{
			parties.stop();
		}
	}
}
