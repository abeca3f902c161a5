package com.evvenex.apps.android.procallmobileng.component.settings;

import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.asn.AsnGetAndSubscribePresenceArgument;
import com.evvenex.asn.AsnGetAndSubscribePresenceOperation;
import com.evvenex.asn.AsnPresence;
import com.evvenex.asn.UTF8StringList;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ucserver.UcServer;

/** The app as a user sees it: started, logged in through the login screen, driven by taps on texts. */
final class SettingsApp
{
	private SettingsApp()
	{
	}

	/** Starts the app; a second passes, as before a user has typed anything (the app starts its managers then). */
	static MainActivity start()
	{
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return activity;
	}

	static void logIn(MainActivity activity, String user, String server)
	{
		((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
		((EditText) activity.findViewById(R.id.passwordTextInputEditText)).setText(user + "-pw");
		((EditText) activity.findViewById(R.id.serverIpInputField)).setText(server);
		activity.findViewById(R.id.loginBtn).performClick();
	}

	/** Logs the user in over http and opens the settings tab. */
	static MainActivity startInSettingsTab(UcServer server, String user) throws InterruptedException
	{
		final MainActivity activity = start();
		logIn(activity, user, "http://127.0.0.1:" + server.getPort());
		waitFor(activity::isDisplayingMainFragment);
		activity.findViewById(R.id.me_tab).performClick();
		waitFor(() -> find(activity.getWindow().getDecorView(), "Log out") != null);
		return activity;
	}

	/** The shown text view with this text, or null. */
	static TextView find(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
		{
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			final TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** Taps (or long-presses) the text's row: its nearest view that listens. */
	static void tap(Activity activity, String text, boolean longPress) throws InterruptedException
	{
		waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
		View view = find(activity.getWindow().getDecorView(), text);
		while (!(longPress ? view.isLongClickable() : view.hasOnClickListeners()))
		{
			view = (View) view.getParent();
		}
		if (longPress)
		{
			view.performLongClick();
		}
		else
		{
			view.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(Activity activity, String text) throws InterruptedException
	{
		tap(activity, text, false);
	}

	/** Starts the activity that the last one (or the app, for null) asked for, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception
	{
		final Intent intent = from != null ? shadowOf(from).getNextStartedActivity() : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** Hands the finished activity's result to the one that started it, as the system does. */
	static void returnResult(Activity from, Activity to) throws InterruptedException
	{
		waitFor(from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's presence as the viewer's connector gets it from the server. */
	static AsnPresence presence(WebServiceConnector viewer, String user)
	{
		final AsnGetAndSubscribePresenceOperation operation = new AsnGetAndSubscribePresenceOperation();
		final AsnGetAndSubscribePresenceArgument argument = new AsnGetAndSubscribePresenceArgument();
		argument.setSeqContactIDs(new UTF8StringList(List.of("sip:" + user + "@uc.example")));
		operation.setAsnArgument(argument);
		final CompletableFuture<AsnGetAndSubscribePresenceOperation> answered = new CompletableFuture<>();
		viewer.executeInParallel(operation, (answer, exception) -> answered.complete(answer));
		try
		{
			return answered.get(20, TimeUnit.SECONDS).getAsnResult().getSeqSubscribedPresence().get(0);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Another user's connector, logged in to the server replacement. */
	static WebServiceConnector otherUser(ServerReplacement uc, String user) throws Exception
	{
		final WebServiceConnector connector = uc.connector(user + "-device");
		uc.logIn(connector, user);
		return connector;
	}
}
