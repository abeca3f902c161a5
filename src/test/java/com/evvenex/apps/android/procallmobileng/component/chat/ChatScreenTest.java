package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.manager.ChatUser;
import com.evvenex.asnconnector.manager.ChatUserApp;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Alice's app from its start, logged in to the server replacement through the login screen, on
 * the chats tab; the others are apps of their own (ChatUserApp), whose messages wait for her.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public abstract class ChatScreenTest
{
	static final String ALICE = "sip:alice@uc.example";
	static final String BOB = "sip:bob@uc.example";
	/** A 4x4 PNG picture. */
	static final byte[] PICTURE = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4XmNgQAP/0QUwAQAjEQEA7fxZBQAAAABJRU5ErkJggg==");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	ServerReplacement uc;
	MainActivity main;

	@Before
	public void startServer() throws Exception
	{
		uc = new ServerReplacement();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts Alice's app, logs her in and waits for the chats tab to show this text. */
	void startApp(String chat) throws Exception
	{
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityLoginTest.logIn(main, "alice", "alice-pw", uc.server);
		until("main screen", main::isDisplayingMainFragment);
		((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.chats_tab);
		until("the chat listed", () -> find(main.getWindow().getDecorView(), chat) != null);
	}

	@After
	public void stop() throws Exception
	{
		uc.stop();
	}

	ChatUser user(String login) throws Exception
	{
		return ChatUserApp.isolated(uc, login, folder.newFolder());
	}

	/** A picture file of another app. */
	File picture(String name) throws Exception
	{
		File file = new File(folder.newFolder(), name);
		Files.write(file.toPath(), PICTURE);
		return file;
	}

	/** Runs the app's main thread, its clock going with the real one, until the condition holds (at most 60 s). */
	static void until(String what, Callable<Boolean> condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(50))
		{
			assertTrue(what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** The activity of this type that the app starts next, started as Android would. */
	static <T extends Activity> T started(Activity from, Class<T> type) throws Exception
	{
		return Robolectric.buildActivity(type, startedForResult(from, type).intent).setup().get();
	}

	/** Waits for the app to start an activity of this type (on any thread). */
	static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> type) throws Exception
	{
		ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
		until("started " + type.getSimpleName(), () ->
		{
			for (ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult(); found[0] == null && next != null; next = shadowOf(from).getNextStartedActivityForResult())
			{
				found[0] = next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName()) ? next : null;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Opens the chat of the chats tab that shows this name. */
	ChatActivity openChat(String name) throws Exception
	{
		click(main.getWindow().getDecorView(), name);
		return started(main, ChatActivity.class);
	}

	/** Clicks the clickable view around the shown text. */
	static void click(View root, String text)
	{
		View view = find(root, text);
		while (!view.hasOnClickListeners())
		{
			view = (View) view.getParent();
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View view, String text)
	{
		return find(view, View.NO_ID, text);
	}

	/** The shown text view (of this id, if not NO_ID) with the text. */
	static View find(View view, int id, String text)
	{
		if (view.getVisibility() != View.VISIBLE || view instanceof TextView && ((TextView) view).getText().toString().equals(text) && (id == View.NO_ID || view.getId() == id))
		{
			return view.getVisibility() == View.VISIBLE ? view : null;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), id, text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The shown texts in the view, in layout order. */
	public static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
		{
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
