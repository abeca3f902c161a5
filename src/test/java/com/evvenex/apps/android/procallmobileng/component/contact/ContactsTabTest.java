/*
 * Drives the contacts app against a UC server to check presence in the favourites tab. The test
 * waits for Bob's row to load, reads its presence icon, logs Bob in from a second connector and
 * then polls until the icon changes. The server is stopped in the finally block, so a failed
 * assertion does not leave it running.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.row;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class ContactsTabTest
{
	/** Bob, alice's favourite, is offline until he logs in. */
	@Test
	public void favouritesShowTheirPresenceAndItsChanges() throws Exception
	{
		ContactsApp app = new ContactsApp();
		try
		{
			// The row appears only after the favourites load asynchronously, so checking its icon
			// before this wait would find no row.
			waitFor("bob", () -> row(app.main, R.id.contactName, "Bob Brenner") != null);
			assertEquals(R.drawable.offline, presence(row(app.main, R.id.contactName, "Bob Brenner")));
			app.uc.logIn(app.uc.connector("bob-phone"), "bob");
			// A presence change reaches the view only after a server round trip, so the test polls
			// instead of asserting once.
			waitFor("bob available", () -> presence(row(app.main, R.id.contactName, "Bob Brenner")) == R.drawable.available);
		}
		finally
		{
			app.uc.stop();
		}
	}

	/**
	 * Gets the drawable resource id that the presence view's background was built from, using
	 * Robolectric's shadow. If the row has no such view, this throws a NullPointerException.
	 */
	private static int presence(View row)
	{
		return shadowOf(row.findViewById(R.id.absentState_material_design).getBackground()).getCreatedFromResId();
	}
}
