/*
 * Drives the app in Robolectric as alice through SettingsApp, while a second connector logged in
 * as bob reads her presence from the server replacement after each change. The test picks a
 * presence profile from the settings tab, sets a note, then reopens both screens to check the
 * stored values. Finally it sets the profile again from its details. Each returnResult hands a
 * finished screen's result to the main activity, as Android would on finish. The waits poll bob's
 * view until the server has applied each change. The finally block stops the server even when an
 * assertion fails.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.waitFor;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.find;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.next;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.presence;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.returnResult;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.tap;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.asn.AsnPresenceStateEnum;
import com.evvenex.asnconnector.ServerReplacement;
import com.evvenex.asnconnector.connection.WebServiceConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class PresenceTest
{
	/**
	 * Alice sets her presence profile from its row and from its details, and a note; Bob sees each.
	 * The details tell that the profile removes call forwarding.
	 */
	@Test
	public void presenceProfilesAndNoteReachOtherUsers() throws Exception
	{
		final ServerReplacement uc = new ServerReplacement();
		try
		{
			// Logs alice in over http at the replacement's port and returns only once the settings
			// tab shows "Log out".
			final MainActivity main = SettingsApp.startInSettingsTab(uc.server, "alice");
			final WebServiceConnector bob = SettingsApp.otherUser(uc, "bob");
			tap(main, "Alice Archer");
			// A tap only records the intent the main screen asked to start; next builds that
			// activity so the test can drive it.
			final Activity presenceScreen = next(main);
			tap(presenceScreen, "In a meeting");
			// The chosen profile is handed back as a result, and the main activity acts on it only
			// once it receives that result.
			returnResult(presenceScreen, main);
			// Each call to presence sends a fresh request with bob's connector, so the condition
			// polls the server until alice's note arrives.
			waitFor(() -> presence(bob, "alice").getAsnCustomNote().getU8sNote().equals("In a meeting"));
			assertEquals(AsnPresenceStateEnum.EBUSY.getValue(), (int) presence(bob, "alice").getIPresenceState());

			tap(main, "Note");
			final Activity noteScreen = next(main);
			tap(noteScreen, "Back tomorrow");
			tap(noteScreen, "OK");
			// The note reaches bob once OK is tapped, before the result goes back to the main
			// activity.
			waitFor(() -> presence(bob, "alice").getAsnCustomNote().getU8sNote().equals("Back tomorrow"));
			returnResult(noteScreen, main);
			// The tab shows the new note only after it receives the result.
			waitFor(() -> find(main.getWindow().getDecorView(), "Back tomorrow") != null);
			tap(main, "Note");
			// Reopening the note screen must show the saved note in its edit field.
			assertEquals("Back tomorrow", ((EditText) next(main).findViewById(R.id.noteEditText)).getText().toString());

			tap(main, "Alice Archer");
			final Activity profileScreen = next(main);
			// The profile screen marks the profile chosen earlier, and its information button
			// opens the details that name its effect on call forwarding.
			waitFor(() -> find(profileScreen.getWindow().getDecorView(), "In a meeting") != null);
			profileScreen.findViewById(R.id.informationBtn).performClick();
			waitFor(() -> find(profileScreen.getWindow().getDecorView(), "Remove call forwarding") != null);
			tap(profileScreen, "Set");
			returnResult(profileScreen, main);
			// Setting the same profile again from its details leaves bob seeing the same note.
			waitFor(() -> presence(bob, "alice").getAsnCustomNote().getU8sNote().equals("In a meeting"));
		}
		finally
		{
			uc.stop();
		}
	}
}
