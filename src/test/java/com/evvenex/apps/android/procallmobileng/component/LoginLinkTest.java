/*
 * Starts the main activity from a "uclogin" link naming the server address, port, ssl off, user
 * and password, plus a valueless autologin flag, with no typing in the login screen. The test
 * waits until the main screen shows and the server holds a session for alice, then until the
 * favourites list Bob Brenner. The server is stopped even when a wait fails.
 */
package com.evvenex.apps.android.procallmobileng.component;

import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.waitFor;

import android.content.Intent;
import android.net.Uri;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.UcServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class LoginLinkTest
{
	/** A login link with autologin logs in with the link's server, user and password and shows that user's favourites. */
	@Test
	public void logsInWithTheLinksParameters() throws Exception
	{
		final UcServer server = UcServer.start(0);
		try
		{
			// Only the port varies; it is the port the server took when started with 0.
			final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("uclogin://127.0.0.1?port=" + server.getPort() + "&ssl=0&user=alice&pass=alice-pw&autologin"));
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
			// Both checks are needed: the main screen alone does not prove the server saw a login.
			waitFor(() -> activity.isDisplayingMainFragment() && !server.sessionsOf(server.directory().user("alice")).isEmpty());
			waitFor(() -> ContactsApp.row(activity, R.id.contactName, "Bob Brenner") != null);
		}
		finally
		{
			server.stop();
		}
	}
}
