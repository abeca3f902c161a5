/*
 * Shows the journal tab as alice sees it after three calls with bob, and serves as a fixture for
 * other journal tests through its package-private fields and helpers. openJournalTab starts a
 * server, journals the calls, logs in through the login screen, switches to the journal tab and
 * finds its RecyclerView. row, visibility, text, badge and assertRow then read that list and the
 * bottom navigation. Each openJournalTab must be followed by stop, which ends the server.
 */
package com.evvenex.apps.android.procallmobileng.component;

import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.logIn;
import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvenex.apps.android.procallmobileng.component.journal.JournalContactDetailActivity;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.JournalService;
import ucserver.UcServer;

/** The journal tab, from the app's start, after calls between alice and bob. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class JournalTabTest
{
	static final String ALICE = "sip:alice@uc.example";
	static final String BOB = "sip:bob@uc.example";

	UcServer server;
	MainActivity activity;
	RecyclerView list;

	/** Journals a call from bob yesterday, one to bob and one from bob today; alice logs in and opens the journal tab. */
	void openJournalTab() throws Exception
	{
		// Port 0 is passed; logIn reads the port in use back through getPort.
		server = UcServer.start(0);
		final JournalService journals = server.domain(JournalService.class);
		final Instant now = Instant.now();
		// Yesterday's call from bob lands under the Yesterday header; today's two calls are one
		// and two seconds old, so "in" sorts above "out".
		journals.addCallEntries("yesterday", BOB, ALICE, AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT, now.minus(Duration.ofDays(1)), 30);
		journals.addCallEntries("out", ALICE, BOB, AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEVIDEOCHAT, now.minusSeconds(2), 20);
		journals.addCallEntries("in", BOB, ALICE, AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT, now.minusSeconds(1), 5);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		logIn(activity, "alice", "alice-pw", server);
		// logIn only clicks; the main fragment appears once the login completes.
		waitFor(activity::isDisplayingMainFragment);
		((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.journal_tab);
		// Finds the list by position: the activity's first fragment holds the tabs' fragments, and
		// the third of them, index 2, is taken as the journal, whose view is the RecyclerView; a
		// change in fragment order breaks this lookup.
		list = (RecyclerView) activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(2).getView();
		// Five rows: Today header, in, out, Yesterday header, yesterday's call.
		waitFor(() -> list.getChildCount() == 5);
	}

	@After
	public void stop() throws Exception
	{
		server.stop();
	}

	View row(int position)
	{
		// Throws if no view holder exists at the position, as while the list lays out again;
		// visibility handles that case.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The visibility of the view in the row at the position, -1 while the list has no row there (being laid out again). */
	int visibility(int position, int id)
	{
		final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		// -1 matches none of VISIBLE, INVISIBLE or GONE, so waits on a visibility stay false until
		// the row exists.
		return holder == null ? -1 : holder.itemView.findViewById(id).getVisibility();
	}

	String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	String badge()
	{
		final TextView badge = activity.findViewById(R.id.bottom_navigation).findViewById(R.id.bottom_navigation_badge_text);
		// An absent or hidden badge reads as "", so waits on a count keep polling instead of
		// throwing.
		return badge == null || badge.getVisibility() != View.VISIBLE ? "" : badge.getText().toString();
	}

	/** Unread (red name and mark) and the direction of the row at the position. */
	void assertRow(int position, boolean unread, int direction)
	{
		assertEquals("Bob Brenner", text(row(position), R.id.contactName));
		// An unread row has a red name and a visible mark; a read one has a black name and an
		// invisible mark, not a gone one.
		assertEquals(unread ? Color.RED : Color.BLACK, ((TextView) row(position).findViewById(R.id.contactName)).getCurrentTextColor());
		assertEquals(unread ? View.VISIBLE : View.INVISIBLE, row(position).findViewById(R.id.unmarkedIcon).getVisibility());
		// The direction is checked by the drawable's resource id, read through Robolectric's
		// shadow.
		assertEquals(direction, shadowOf(((ImageView) row(position).findViewById(R.id.inOrOutImage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void listsTheCallsUnderTheirDaysNewestFirst() throws Exception
	{
		openJournalTab();
		assertEquals("Today", text(row(0), R.id.tvTitle));
		assertRow(1, true, R.drawable.journal_in_left_arrow);
		assertRow(2, false, R.drawable.journal_out_right_arrow);
		assertEquals("Yesterday", text(row(3), R.id.tvTitle));
		assertRow(4, true, R.drawable.journal_in_left_arrow);
		// Badge 2 counts the two unread incoming calls; the outgoing one is read.
		waitFor(() -> badge().equals("2"));

		// Tapping the contact picture starts the detail activity, which is built here from the
		// intent the main activity sent.
		row(4).findViewById(R.id.contact_image_container).performClick();
		final View details = Robolectric.buildActivity(JournalContactDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().findViewById(R.id.content_frame);
		assertEquals("Bob Brenner", text(details, R.id.contactName));
		// One line for each of the three calls with bob.
		assertEquals(3, text(details, R.id.journalCalls).split("\n").length);
	}
}
