/*
 * Checks that the strip of recent contacts on the main screen is ordered by the latest call. Two
 * call entries are written to the server's journal, sixty seconds apart. The test waits for the
 * newer party to appear and then inspects the container that holds the entries.
 */
package com.evvenex.apps.android.procallmobileng.component.contact;

import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.find;
import static com.evvenex.apps.android.procallmobileng.component.contact.ContactsApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.JournalService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class RecentContactsTest
{
	/** Calls with bob and then carol: the strip shows carol, then bob. */
	@Test
	public void theStripShowsWhomTheUserLastCalled() throws Exception
	{
		ContactsApp app = new ContactsApp();
		try
		{
			// The journal domain of the test server takes call entries directly, so no real call
			// has to be set up.
			JournalService journal = app.uc.server.domain(JournalService.class);
			// First call: alice to bob, a minute ago, 30 seconds long. Because it is older, bob
			// should come second.
			journal.addCallEntries("c1", "sip:alice@uc.example", "sip:bob@uc.example", AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT, Instant.now().minusSeconds(60), 30);
			// Second call: carol to alice, at the present moment. This shows that incoming calls
			// count as well, and it should come first.
			journal.addCallEntries("c2", "sip:carol@uc.example", "sip:alice@uc.example", AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT, Instant.now(), 30);
			waitFor("carol in the strip", () -> find(app.main.getWindow().getDecorView(), R.id.bottom_display_name, "Carol Brandt") != null);
			View carol = find(app.main.getWindow().getDecorView(), R.id.bottom_display_name, "Carol Brandt");
			// Goes two parents up from the name text to the strip container. This depends on how
			// the entry layout is nested.
			ViewGroup strip = (ViewGroup) ((View) carol.getParent()).getParent();
			// Exactly two entries are expected. The one at index 1 is the older call, bob.
			assertEquals(2, strip.getChildCount());
			assertEquals("Bob Brenner", ((TextView) strip.getChildAt(1).findViewById(R.id.bottom_display_name)).getText().toString());
		}
		finally
		{
			app.uc.stop();
		}
	}
}
