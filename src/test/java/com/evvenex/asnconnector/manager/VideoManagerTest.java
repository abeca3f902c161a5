/*
 * Two Party objects each log in a VideoManager on their own connector and record the last call and
 * action their subscriber received. Tests act on one side's manager and wait with until() for the
 * other side's state. connect() is the common path: alice offers, bob's call appears under the
 * same id, bob accepts, and both reach Connect. Media provides the call media through WebRTC on
 * the Robolectric application context and records whether the waiting tone plays; its init must
 * run before createVideoSource, which uses the EglBase that init creates.
 */
package com.evvenex.asnconnector.manager;

import static com.evvenex.asnconnector.ServerReplacement.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallMediaInterface;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallMediaInterfaceExternalCallStateListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallState;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;
import com.evvenex.asnconnector.manager.objectwrapper.AVCameraDeviceInfo;
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import ucserver.AVService;
import ucserver.Asn;
import ucserver.JournalService;

/** Audio/video calls between two users, their VideoManagers made as ProcallApp makes them, over the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest
{
	private ServerReplacement replacement;
	private Party alice;
	private Party bob;

	@Before
	public void start() throws Exception
	{
		replacement = new ServerReplacement();
		alice = new Party("alice");
		// Both parties are logged in by their constructors, so every test starts with alice and
		// bob online; no Party exists for carol.
		bob = new Party("bob");
	}

	@After
	public void stop() throws Exception
	{
		replacement.stop();
	}

	@Test
	public void anAudioCallIsOfferedAcceptedAndConnectedOnBothSides() throws Exception
	{
		AVCallContainer placed = connect(AVCallType.AudioOnly);
		assertTrue(alice.call.isAudioOnly() && bob.call.isAudioOnly());
		// The call as placed, before the server named it, is the same call in a set.
		assertTrue(new HashSet<>(Collections.singleton(alice.call)).contains(placed));
		// An audio-only call brings no remote video track.
		assertFalse(bob.manager.hasRemoteVideoTrack());
	}

	@Test
	public void aVideoCallIsOfferedAcceptedAndConnectedWithVideoOnBothSides() throws Exception
	{
		connect(AVCallType.AudioVideo);
		// With AudioVideo, each side receives the other's video.
		assertTrue(alice.manager.hasRemoteVideoTrack() && bob.manager.hasRemoteVideoTrack());
	}

	@Test
	public void holdAndRetrieveMuteAndUnmuteTheOtherSideWithoutDroppingTheCall() throws Exception
	{
		connect(AVCallType.AudioOnly);
		// Holding on alice's side must disable bob's outgoing audio and start his waiting tone;
		// alice's own audio is disabled as well.
		alice.manager.setHold(alice.call, true);
		until("bob's audio muted and the waiting tone on", () -> !bob.audio().enabled() && bob.media.waitingTone);
		assertFalse(alice.audio().enabled());
		alice.manager.setHold(alice.call, false);
		until("bob's audio back and the waiting tone off", () -> bob.audio().enabled() && !bob.media.waitingTone);
		// Hold and retrieve leave the call undropped.
		assertFalse(alice.manager.getActiveCall().getIDropped());
	}

	@Test
	public void dtmfDigitsOfAVideoCallGoToTheAudioSender() throws Exception
	{
		connect(AVCallType.AudioVideo);
		// On a video call sender("audio") picks the audio sender out of both, and its DTMF sender
		// must have queued exactly the digits sent.
		alice.manager.sendDTMF("12#");
		until("the tones queued", () -> "12#".equals(alice.sender("audio").dtmf().tones()));
	}

	@Test
	public void aHangUpEndsTheCallOnBothSidesWithItsReasonAndJournalsIt() throws Exception
	{
		connect(AVCallType.AudioOnly);
		// Both sides must end with the reason alice gave, and bob's journal entry must carry the
		// call's id.
		alice.manager.dropCall(alice.call, AVDropReason.NormalCallClearing);
		until("both calls ended", () -> alice.ended() && bob.ended());
		assertEquals(AVDropReason.NormalCallClearing, bob.call.getDropReason());
		assertEquals(AVDropReason.NormalCallClearing, alice.call.getDropReason());
		assertEquals(bob.call.getId(), journal("bob").getU8sConnectionID());
	}

	@Test
	public void aCallNotAnsweredInTheRingTimeEndsWithConnectTimeoutOnBothSides() throws Exception
	{
		// The ring time is shortened to 1000 ms so an unanswered call times out within the test.
		replacement.server.domain(AVService.class).ringMillis = 1000;
		alice.manager.offerCall("sip:bob@uc.example", null, AVCallType.AudioVideo, "sip:alice@uc.example", call -> { });
		// Waiting for the ring first ensures the end comes from the timeout, not from a call that
		// never reached bob.
		until("bob's call rings", () -> bob.call != null);
		until("both calls ended", () -> alice.ended() && bob.ended());
		assertEquals(AVDropReason.ConnectTimeout, alice.call.getDropReason());
		assertEquals(AVDropReason.ConnectTimeout, bob.call.getDropReason());
		// A call that never connected is journalled with a total duration of 0.
		assertEquals(0, (int) Asn.<Integer>get(journal("bob"), "iDurationTotal"));
	}

	@Test
	public void aCallToAUserNotLoggedInEndsWithAGeneralError() throws Exception
	{
		// carol never logged in, so the call cannot reach her and ends with GeneralError.
		alice.manager.offerCall("sip:carol@uc.example", null, AVCallType.AudioOnly, "sip:alice@uc.example", call -> { });
		until("the call ended", alice::ended);
		assertEquals(AVDropReason.GeneralError, alice.call.getDropReason());
	}

	/** Alice calls Bob, who accepts once Alice has the server's call id; both end up connected. Gives the call as placed. */
	private AVCallContainer connect(AVCallType type) throws Exception
	{
		// The container as returned here, before the server named the call; the first test
		// compares it with the named one.
		AVCallContainer placed = alice.manager.offerCall("sip:bob@uc.example", null, type, "sip:alice@uc.example", call -> { });
		// The ids must match, not merely bob.call be set, so the accept waits until both sides
		// name the call alike.
		until("the call rings at bob's under alice's call id", () -> bob.call != null && bob.call.getId().equals(alice.call.getId()));
		assertTrue(bob.call.isIncoming());
		assertEquals("sip:alice@uc.example", bob.call.getRemoteUri());
		// The second argument is true only for an audio-only call.
		bob.manager.acceptCall(bob.call, type == AVCallType.AudioOnly, call -> { });
		until("connected on both sides", () -> alice.connected() && bob.connected());
		return placed;
	}

	private com.evvenex.asn.AsnNetDatabaseJournal journal(String user) throws Exception
	{
		JournalService journal = replacement.server.domain(JournalService.class);
		// The journal entry is written asynchronously, so this waits until bob's or alice's
		// journal holds one and returns the first.
		until(user + "'s journal entry", () -> !journal.journal(replacement.server.directory().user(user)).isEmpty());
		return journal.journal(replacement.server.directory().user(user)).get(0);
	}

	private class Party
	{
		final Media media = new Media();
		final VideoManager manager;
		/**
		 * Volatile because the subscriber sets these while the test thread reads them in its
		 * until() conditions.
		 */
		volatile AVCallContainer call;
		volatile Action action;

		Party(String user) throws Exception
		{
			WebServiceConnector connector = replacement.connector(user);
			manager = new VideoManager(connector, media);
			manager.addCallSubscriber(new EventListener<AVCallContainer>(AVCallContainer.class)
			{
				@Override
				public void onEvent(Action action, List<AVCallContainer> calls)
				{
					// Each event overwrites the last, so call and action describe the most recent
					// change.
					call = calls.get(0);
					Party.this.action = action;
				}
			});
			replacement.logIn(connector, user);
		}

		boolean connected()
		{
			// Both the state and isConnected must hold.
			return call.getCallState() == AVCallState.Connect && call.isConnected();
		}

		boolean ended()
		{
			// Ended means the call was removed and its state is Destroyed.
			return action == Action.REMOVED && call.getCallState() == AVCallState.Destroyed;
		}

		RtpSender sender(String kind)
		{
			// Senders without a track are skipped; null comes back when no sender has a track of
			// that kind.
			for (RtpSender sender : call.getPeerConnection().getSenders())
			{
				if (sender.track() != null && sender.track().kind().equals(kind))
				{
					return sender;
				}
			}
			return null;
		}

		MediaStreamTrack audio()
		{
			// The outgoing audio track, whose enabled() reflects hold.
			return sender("audio").track();
		}
	}

	/** The media side as AndroidAVCallMediaInterface sets it up, without telephony, camera hardware or tones. */
	private static class Media implements AVCallMediaInterface
	{
		volatile boolean waitingTone;
		private EglBase eglBase;

		@Override
		public void init()
		{
			// PeerConnectionFactory is initialized before anything else, and the EglBase made here
			// serves video sources and getEglBase.
			PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getContext()).createInitializationOptions());
			eglBase = EglBase.create();
		}

		@Override
		public boolean supportsVideoHwAcceleration()
		{
			// Reports hardware video acceleration as available.
			return true;
		}

		@Override
		public VideoCapturer createVideoCapturer(AVCameraDeviceInfo.CAM_FACING facing)
		{
			// Creates a capturer by a fixed device name with no events handler, whichever facing
			// is asked for.
			return new Camera1Enumerator(true).createCapturer("Camera 0, Facing front", null);
		}

		@Override
		public boolean isExternalCallInProgress()
		{
			// No call outside the app is ever reported, and the listener is dropped.
			return false;
		}

		@Override
		public void setExternalCallListener(AVCallMediaInterfaceExternalCallStateListener listener)
		{
		}

		@Override
		public void setWaitingTonePlaying(boolean playing)
		{
			waitingTone = playing;
		}

		@Override
		public String tracingDirectoryName()
		{
			return "";
		}

		@Override
		public AudioDeviceModule createJavaAudioDevice()
		{
			// Audio goes through WebRTC's Java audio device on the application context.
			return JavaAudioDeviceModule.builder(getContext()).createAudioDeviceModule();
		}

		@Override
		public VideoSource createVideoSource(PeerConnectionFactory factory, VideoCapturer capturer)
		{
			VideoSource source = factory.createVideoSource(capturer.isScreencast());
			// The capturer feeds the source's observer through a SurfaceTextureHelper on the
			// EglBase context, so eglBase must already exist.
			capturer.initialize(SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext()), getContext(), source.getCapturerObserver());
			return source;
		}

		@Override
		public EglBase getEglBase()
		{
			return eglBase;
		}

		@Override
		public Context getContext()
		{
			return RuntimeEnvironment.getApplication();
		}

		@Override
		public boolean isConnectionServiceIntegrationEnabled()
		{
			// No ConnectionService integration; setCallInProgress ignores its argument.
			return false;
		}

		@Override
		public void setCallInProgress(boolean inProgress)
		{
		}
	}
}
