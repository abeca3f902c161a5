/*
 * Drives the login screen against a local server and holds helpers other tests share. logIn fills
 * user, password and server address and clicks login without waiting. waitFor then runs the main
 * looper between short sleeps until a condition holds or its rounds run out. The test first saves
 * a server URL with a malformed port as the preferred login parameters, then logs in with a wrong
 * and then the right password.
 */
package com.evvenex.apps.android.procallmobileng.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.asnconnector.connection.WebserviceLoginParameters;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.UcServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class MainActivityLoginTest
{
	/**
	 * A wrong password keeps the login screen with the error; the right one opens the four tabs.
	 * A server address mistyped at the last start doesn't stop the login.
	 */
	@Test
	public void logsInThroughTheLoginScreen() throws Exception
	{
		final UcServer server = UcServer.start(0);
		try
		{
			final WebserviceLoginParameters mistyped = new WebserviceLoginParameters();
			// "72x4" is not a valid port; logIn overwrites the field with the real address.
			mistyped.setServerUrl("http://127.0.0.1:72x4");
			Preferences.savePreferredLoginParameters(mistyped);
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			logIn(activity, "alice", "wrong", server);
			final TextView error = activity.findViewById(R.id.errorMessage);
			// Waiting also for the button to be enabled again ends the first attempt before the
			// second login starts.
			waitFor(() -> error.getText().length() > 0 && activity.findViewById(R.id.loginBtn).isEnabled());
			assertTrue(activity.isDisplayingLoginFragment());
			assertEquals(activity.getString(R.string.IDS_ERROR_LOGIN_INVALID_CREDENTIALS), error.getText().toString());

			logIn(activity, "alice", "alice-pw", server);
			waitFor(activity::isDisplayingMainFragment);
			final BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
			assertEquals(View.VISIBLE, tabs.getVisibility());
			assertEquals(4, tabs.getMenu().size());
		}
		finally
		{
			server.stop();
		}
	}

	public static void logIn(MainActivity activity, String user, String password, UcServer server)
	{
		((EditText) activity.findViewById(R.id.editTextUsername)).setText(user);
		((EditText) activity.findViewById(R.id.passwordTextInputEditText)).setText(password);
		((EditText) activity.findViewById(R.id.serverIpInputField)).setText("http://127.0.0.1:" + server.getPort());
		activity.findViewById(R.id.loginBtn).performClick();
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// At most 300 rounds with a 50 ms sleep each, about 15 s; each round runs the main
		// looper's due tasks so updates posted from other threads take effect.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a condition that never held fails here instead of
		// returning silently.
		assertTrue(condition.getAsBoolean());
	}
}
