/*
 * Test fixture for calls between alice's app and bob. The constructor order matters: two fake
 * cameras, 1000 ms sounds and the needed permissions are set up before MainActivity is built and
 * logged in. Bob is a second client with his own connector and VideoManager. His call subscriber
 * stores the latest event in volatile fields, which bobConnected and bobEnded read from the test
 * thread. The static helpers drive the main looper and its clock, find views by text and click
 * them.
 */
package com.evvenex.apps.android.procallmobileng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest;
import com.evvenex.apps.android.procallmobileng.utils.AndroidAVCallMediaInterface;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.VideoManager;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallState;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpSender;

/**
 * The server replacement; a device with a front and a back camera; alice's app from its start, logged in through the
 * login screen; bob as the managers ProcallApp makes (connector and VideoManager with the app's media interface).
 */
public class CallParties
{
	/**
	 * Shared by alice's app and bob's connector.
	 */
	public final ServerReplacement uc = new ServerReplacement();
	public final ProcallApp app = (ProcallApp) RuntimeEnvironment.getApplication();
	public final MainActivity main;
	public final VideoManager bob;
	/**
	 * Volatile, so values written by bob's subscriber are seen by the test thread's waitFor
	 * conditions.
	 */
	public volatile AVCallContainer bobCall;
	public volatile Action bobAction;

	public CallParties() throws Exception
	{
		// The camera ids are the facing constants as strings, so front is "0" and back is "1".
		for (int facing : new int[] {CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK})
		{
			CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
			shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
			shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(String.valueOf(facing), camera);
		}
		// Every sound is reported as 1000 ms long with no preparation delay, so ringing can play
		// under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Granted on the application before the activity exists, so the app's permission checks
		// pass during calls.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityLoginTest.logIn(main, "alice", "alice-pw", uc.server);
		waitFor(main::isDisplayingMainFragment);
		// Bob gets his own connector, named "bob-phone", separate from alice's app.
		WebServiceConnector connector = uc.connector("bob-phone");
		bob = new VideoManager(connector, new AndroidAVCallMediaInterface(app));
		bob.addCallSubscriber(new EventListener<AVCallContainer>(AVCallContainer.class)
		{
			@Override
			public void onEvent(Action action, List<AVCallContainer> calls)
			{
				// Only the first container of each event is kept, and each event overwrites the
				// one before.
				bobCall = calls.get(0);
				bobAction = action;
			}
		});
		// Bob subscribes before logging in, so no call event after his login goes unrecorded.
		uc.logIn(connector, "bob");
		// Returns only once alice's app sees bob as available for video, so a test can call him
		// right away.
		waitFor(() -> bobContact().availableForVideoChat());
	}

	/** Bob as alice's app knows him. */
	public ContactWrapper bobContact()
	{
		List<ContactWrapper> found = app.getContactManager().findContactByPhoneNumberOrSip("sip:bob@uc.example");
		// Never null; before bob is known this is an empty wrapper, so waitFor conditions can call
		// methods on it.
		return found.isEmpty() ? new ContactWrapper() : found.get(0);
	}

	public boolean bobConnected()
	{
		// All three must hold: a container exists, its state is Connect, and it reports connected.
		return bobCall != null && bobCall.getCallState() == AVCallState.Connect && bobCall.isConnected();
	}

	public boolean bobEnded()
	{
		// Reflects only the latest event; any event after a REMOVED makes this false again.
		return bobAction == Action.REMOVED;
	}

	/** What the call's sender of this kind ("audio", "video") sends to the other side. */
	public static MediaStreamTrack sent(AVCallContainer call, String kind)
	{
		// Senders without a track are skipped; returns null if no track has this kind.
		for (RtpSender sender : call.getPeerConnection().getSenders())
		{
			if (sender.track() != null && sender.track().kind().equals(kind))
			{
				return sender.track();
			}
		}
		return null;
	}

	/** The activity the app started last, started as Android starts it. */
	public <T extends Activity> T started(Class<T> type) throws Exception
	{
		Intent[] intent = new Intent[1];
		// The one-element array carries the intent out of the lambda; this waits until the app has
		// started some activity.
		waitFor(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
		// Fails if the activity started last is of another type.
		assertEquals(type.getName(), intent[0].getComponent().getClassName());
		// Built from the captured intent, so the activity sees the extras the app put in it.
		return Robolectric.buildActivity(type, intent[0]).setup().get();
	}

	/** Runs the main looper (and its clock) until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition) throws Exception
	{
		// The assertion fails after 400 rounds, about 20 s. idleFor also advances the looper clock
		// by 50 ms per round, so delayed messages run.
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue(i < 400);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** The view showing this text (the screen's row, button...), clicked. */
	public static void click(View root, String text)
	{
		View view = find(root, text);
		// Climbs to the nearest ancestor that has a click listener, so the text can be inside a
		// row or button. A text that is not found throws here.
		while (!view.hasOnClickListeners())
		{
			view = (View) view.getParent();
		}
		view.performClick();
	}

	public static View find(View root, String text)
	{
		// Matches the whole text exactly; the search is depth-first, and the first match in child
		// order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
		{
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	public void stop() throws Exception
	{
		uc.stop();
	}
}
