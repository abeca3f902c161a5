/*
 * Checks the rating prompt, the notification switches and the feedback page together, against one
 * test server. The stored preferences are set up so that starting the app shows the rating prompt.
 * Closing the prompt sets the next prompt date. Switching chat notifications off changes the push
 * types the server holds for alice. The feedback entries launch a share intent and a store intent.
 * Finally the app is started again under prompt conditions, and no new prompt may appear while the
 * deadline lies ahead.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.waitFor;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.next;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.fcm.EListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import ucserver.SettingsService;
import ucserver.UcServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class FeedbackAndNotificationsTest
{
	/**
	 * On a second day with a login the app asks for a rating, and when closed not again for 28 days; the
	 * notification switches change what the device is registered for; the feedback page shares a report with the
	 * zipped logs and sends a rating request to the store page, which puts the prompt off for 165 days.
	 */
	@Test
	public void ratingPromptNotificationSwitchesAndFeedback() throws Exception
	{
		final UcServer server = UcServer.start(0);
		try
		{
			final SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("UserDefaults", 0);
			// A last usage far in the past together with one earlier login is what the app needs
			// before it asks for a rating at start.
			preferences.edit().putString("LastAppUsage", "2000-01-01").putInt("CountOfLogins", 1).commit();
			// The push token is delivered before the app starts, so the device can be registered
			// for pushes at login.
			Robolectric.setupService(EListenerService.class).onNewToken("push-token");
			final MainActivity main = SettingsApp.startInSettingsTab(server, "alice");
			final AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(rating.isShowing());
			// The neutral button closes the prompt, and idling the looper lets the click's handler
			// store the next date.
			rating.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(28, daysUntilNextRatingPrompt(preferences));

			final SettingsService settings = server.domain(SettingsService.class);
			// The server's push-type value for alice starts at 7 and is expected to become 5 after
			// the chat switch. Only these exact values are compared.
			waitFor(() -> Integer.valueOf(7).equals(settings.pushTypes("alice")));
			tap(main, "Settings");
			final Activity settingsPage = next(main);
			tap(settingsPage, "Notifications");
			next(settingsPage).findViewById(R.id.notification_settings_textchat_setting).findViewById(R.id.stateSwitch).performClick();
			waitFor(() -> Integer.valueOf(5).equals(settings.pushTypes("alice")));

			tap(main, "Info and feedback");
			final Activity info = next(main);
			tap(info, "Send feedback");
			// Send feedback starts an ACTION_SEND intent whose stream is a .zip file.
			final Intent report = shadowOf(info).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, report.getAction());
			assertTrue(((Uri) report.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(".zip"));
			tap(info, "Do you like the app?");
			waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
			// The rating entry opens the store's details page for the app's own package.
			assertEquals("market://details?id=" + main.getPackageName(), shadowOf(info).getNextStartedActivity().getDataString());
			assertEquals(165, daysUntilNextRatingPrompt(preferences));

			// The prompt conditions are restored, yet assertSame shows that no new dialog was
			// created while the 165-day deadline lies ahead.
			preferences.edit().putString("LastAppUsage", "2000-01-01").putInt("CountOfLogins", 5).commit();
			SettingsApp.start();
			assertSame(rating, ShadowAlertDialog.getLatestAlertDialog());
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Reads the stored next-prompt time in milliseconds, subtracts the current time and divides by
	 * the milliseconds in a day, then rounds. For example, 28 days less a few milliseconds rounds
	 * to 28. A missing key reads as 0 and gives a large negative count.
	 */
	private static long daysUntilNextRatingPrompt(SharedPreferences preferences)
	{
		return Math.round((preferences.getLong("ShowPlayStoreRatingDialogNextDate", 0) - System.currentTimeMillis()) / 86400000.0);
	}
}
