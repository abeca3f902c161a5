package com.evvenex.apps.android.procallmobileng;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest;
import com.evvenex.apps.android.procallmobileng.component.fcm.EListenerService;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.asn.AsnChatTextMessageOperation;
import com.evvenex.asn.UTF8StringList;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The app started as Android starts it (ProcallApp, MainActivity; the process name and WorkManager as on a device),
 * alice logged in through the login screen to the server replacement, her phone's push token given to the app as FCM
 * gives it.
 */
public class AppUnderTest
{
	public final ServerReplacement server = new ServerReplacement();
	public final ActivityController<MainActivity> main;
	public final EListenerService push = Robolectric.setupService(EListenerService.class);

	public AppUnderTest() throws Exception
	{
		ProcallApp.getInstance().getApplicationInfo().processName = ProcallApp.getInstance().getPackageName();
		WorkManager.initialize(ProcallApp.getInstance(), new Configuration.Builder().build());
		main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivityLoginTest.logIn(main.get(), "alice", "alice-pw", server.server);
		waitFor(main.get()::isDisplayingMainFragment);
		push.onNewToken("token-of-alices-phone");
		waitFor(() -> Preferences.readPushEncryptionKey() != null);
	}

	/** The user leaves the app (home button). */
	public void toBackground()
	{
		main.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Bob, logged in on a phone of his own, writes to alice; the conversation's id. */
	public String bobWrites(String text) throws Exception
	{
		final WebServiceConnector bob = server.connector("bobs-phone");
		server.logIn(bob, "bob");
		final AsnChatTextMessageOperation message = new AsnChatTextMessageOperation();
		message.getAsnArgument().setU8sRecipientURIs(new UTF8StringList(List.of("sip:alice@uc.example")));
		message.getAsnArgument().setU8sMessage(text);
		final BlockingQueue<String> sent = new ArrayBlockingQueue<>(1);
		bob.execute(message, (done, error) -> sent.add(done.getAsnResult().getU8sConversationID()));
		return sent.poll(20, TimeUnit.SECONDS);
	}

	public boolean loggedIn()
	{
		return !server.server.sessionsOf(server.server.directory().user("alice")).isEmpty();
	}

	/** Runs the main looper until the condition holds (20 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
