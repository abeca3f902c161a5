/*
 * Walks bob through the pages the settings tab opens, then sets his presence and logs out. The
 * h2000dp qualifier gives a tall screen, so the data usage list lays out the row the test looks
 * for. Most pages are built with next and checked by the texts they show. Line settings is checked
 * only by the intent it sends. Alice's connector logs in late and watches bob's presence before
 * and after logout. A freshly started MainActivity at the end shows that the login is not
 * restored.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.waitFor;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.find;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.next;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.presence;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.line.LineSettingsActivity;
import com.evvenex.apps.android.procallmobileng.component.settings.certificate.CertificateOverviewActivity;
import com.evvenex.apps.android.procallmobileng.component.settings.notifications.NotificationSettingsActivity;
import com.evvenex.asn.AsnPresenceStateEnum;
import com.evvenex.asn.AsnPresenceStateFlags;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a tall screen, where the data usage page shows all its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class, qualifiers = "h2000dp")
public class SettingsPagesTest
{
	/** The settings tab opens its subpages and each page of info and feedback, sets the own presence and logs out for good. */
	@Test
	public void settingsTabOpensEachPageSetsPresenceAndLogsOut() throws Exception
	{
		final ServerReplacement uc = new ServerReplacement();
		try
		{
			final MainActivity main = SettingsApp.startInSettingsTab(uc.server, "bob");
			tap(main, "Settings");
			final Activity settings = next(main);
			tap(settings, "Notifications");
			// Under Robolectric the notification page shows the text saying push is unavailable.
			assertNotNull(find(((NotificationSettingsActivity) next(settings)).getWindow().getDecorView(), main.getString(R.string.settings_push_unavailable)));
			tap(settings, "Line settings");
			// Line settings is checked only by the class its intent names, without building that
			// activity.
			assertEquals(LineSettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

			tap(main, "Info and feedback");
			final Activity info = next(main);
			tap(info, "Licences");
			// The licence page puts its WebView first in webViewLayout, and the shadow records the
			// URL it was asked to load instead of rendering it.
			final WebView licences = (WebView) ((LinearLayout) next(info).findViewById(R.id.webViewLayout)).getChildAt(0);
			assertEquals("file:///android_asset/procall_mobile_licenseinfo.html", shadowOf(licences).getLastLoadedUrl());
			tap(info, "Version");
			final Activity version = next(info);
			// The version page fills in after it starts, so one version text is waited for before
			// the other is asserted.
			waitFor(() -> find(version.getWindow().getDecorView(), "7.1.0") != null);
			assertNotNull(find(version.getWindow().getDecorView(), "7.0.0"));
			tap(info, "Data usage");
			final Activity dataUsage = next(info);
			// find compares the whole text with contentEquals, so the spaces and the count in
			// parentheses must match the row exactly.
			waitFor(() -> find(dataUsage.getWindow().getDecorView(), "createSession    (1)") != null);
			tap(info, "Certificates");
			assertTrue(next(info) instanceof CertificateOverviewActivity);

			// Alice logs in only here, after the pages, to watch bob's presence.
			final WebServiceConnector alice = SettingsApp.otherUser(uc, "alice");
			tap(main, "Bob Brenner");
			tap(next(main), "Busy");
			// The state is compared as an int with the enum's value.
			waitFor(() -> presence(alice, "bob").getIPresenceState() == AsnPresenceStateEnum.EBUSY.getValue());

			tap(main, "Log out");
			// The new login screen is started from the application, not from main, so the test
			// waits on the application's shadow and opens it with next(null).
			waitFor(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
			assertTrue(((MainActivity) next(null)).isDisplayingLoginFragment());
			// After logout the server keeps the busy state and adds the offline flag, so bob's
			// state becomes the bitwise OR of the EBUSY and EOFFLINE values.
			waitFor(() -> presence(alice, "bob").getIPresenceState() == (AsnPresenceStateEnum.EBUSY.getValue() | AsnPresenceStateFlags.EOFFLINE.getValue()));
			// Starting the app again must land on the login screen.
			assertTrue(SettingsApp.start().isDisplayingLoginFragment());
		}
		finally
		{
			uc.stop();
		}
	}
}
