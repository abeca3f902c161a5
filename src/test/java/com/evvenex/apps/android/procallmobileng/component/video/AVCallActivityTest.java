/*
 * Alice places a video call to bob from his contact screen and drives the call screen's buttons,
 * with CallParties holding the app, the server replacement and bob's side of the call. A journal
 * subscriber is registered before the call so it sees the entry the app receives when the call
 * ends. Media checks read the tracks sent on the call through CallParties.sent, so mute and camera
 * switch are tested on the media, not only on the buttons. Hang-up is checked on both sides and in
 * alice's app journal and bob's server journal.
 */
package com.evvenex.apps.android.procallmobileng.component.video;

import static com.evvenex.apps.android.procallmobileng.CallParties.sent;
import static com.evvenex.apps.android.procallmobileng.CallParties.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.CallParties;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactDetailActivity;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.MediaStreamTrack;

import ucserver.JournalService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class AVCallActivityTest
{
	/** Alice calls Bob from his contact: her call screen rings, connects, mutes, turns the speaker off, switches the camera, hangs up. */
	@Test
	public void aVideoCallFromAContact() throws Exception
	{
		CallParties parties = new CallParties();
		try
		{
			// The list allows adds from the listener while waitFor's condition reads it.
			List<String> journal = new CopyOnWriteArrayList<>();
			parties.app.getJournalManager().addJournalSubscriber(new EventListener<AsnNetDatabaseJournal>(AsnNetDatabaseJournal.class)
			{
				@Override
				public void onEvent(Action action, List<AsnNetDatabaseJournal> entries)
				{
					// Only the connection IDs are kept, which is enough to match the journal entry
					// to the call.
					entries.forEach(entry -> journal.add(entry.getU8sConnectionID()));
				}
			});
			Intent contact = new Intent(parties.app, ContactDetailActivity.class).putExtra("contact", parties.bobContact());
			// The round video chat button on the contact screen is what starts the outgoing call.
			Robolectric.buildActivity(ContactDetailActivity.class, contact).setup().get().findViewById(R.id.roundVideochatBtn).performClick();
			AVCallActivity screen = parties.started(AVCallActivity.class);
			TextView status = screen.findViewById(R.id.statusText);
			// The call must have reached bob and the status must show the offering text, which may
			// be followed by more.
			waitFor(() -> parties.bobCall != null && status.getText().toString().startsWith(screen.getString(R.string.IDS_AVCALLSTATE_OFFERING)));
			assertTrue(parties.bobCall.isIncoming());

			parties.bob.acceptCall(parties.bobCall, false, call -> { });
			// Connected means bob reports it, the screen's call object is connected, and the
			// status text has been cleared to empty.
			waitFor(() -> parties.bobConnected() && screen.call_CloneWithoutMediaObjects.isConnected() && status.getText().length() == 0);
			AVCallContainer call = parties.app.getVideoManager().getActiveCall();
			screen.findViewById(R.id.micButton).performClick();
			// Muting leaves the audio track in place but disabled.
			assertFalse(sent(call, "audio").enabled());
			AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
			// The call starts with the speaker on; the speaker button turns it off.
			assertTrue(audio.isSpeakerphoneOn());
			screen.findViewById(R.id.speakerButton).performClick();
			assertFalse(audio.isSpeakerphoneOn());
			// The front camera's track is kept to compare by identity after the switch.
			MediaStreamTrack frontCamera = sent(call, "video");
			screen.findViewById(R.id.cameraButton).performClick();
			// Switching the camera replaces the sent video track with a new object, which must be
			// enabled.
			waitFor(() -> sent(call, "video") != frontCamera && sent(call, "video").enabled());

			screen.findViewById(R.id.hangupButton).performClick();
			waitFor(parties::bobEnded);
			waitFor(screen::isFinishing);
			// The ended call's ID must reach the app journal as the first entry of bob's server
			// journal holds it.
			waitFor(() -> journal.contains(call.getId()));
			assertEquals(call.getId(), parties.uc.server.domain(JournalService.class).journal(parties.uc.server.directory().user("bob")).get(0).getU8sConnectionID());
		}
		finally
		{
			parties.stop();
		}
	}
}
