/*
 * Exercises a journal row's long-press dialog and its tap-open action menu, using a JournalTabTest
 * instance as a fixture rather than as a test. openJournalTab starts the server and shows five
 * journal rows. chooseInDialog long-presses a row's call info and clicks an entry of the newest
 * dialog. menu reads a row's action-menu visibility, and startedActivity takes the next activity
 * the main activity started off Robolectric's queue.
 */
package com.evvenex.apps.android.procallmobileng.component;

import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A journal row's menus: mark read, delete, chat with and call back its contact. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class JournalRowMenuTest
{
	private final JournalTabTest tab = new JournalTabTest();

	@After
	public void stop() throws Exception
	{
		// JUnit does not run the fixture's own @After for a field object, so its server is stopped
		// here.
		tab.stop();
	}

	/** Long press on the row's call info, then the dialog's entry. */
	private void chooseInDialog(int position, int entry)
	{
		tab.row(position).findViewById(R.id.callInfoContainer).performLongClick();
		final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// performItemClick needs a view, so the entry's view is built from the dialog's adapter.
		entries.performItemClick(entries.getAdapter().getView(entry, null, entries), entry, entry);
	}

	private int menu(int position)
	{
		return tab.visibility(position, R.id.journalActionMenu);
	}

	private String startedActivity()
	{
		return shadowOf(tab.activity).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void marksReadDeletesAndCallsBackOrChats() throws Exception
	{
		tab.openJournalTab();
		// Entry 0 on row 1, today's unread incoming call, marks it read: its mark hides and the
		// unread badge drops from 2 to 1.
		chooseInDialog(1, 0);
		waitFor(() -> tab.visibility(1, R.id.unmarkedIcon) == View.INVISIBLE && tab.badge().equals("1"));
		chooseInDialog(1, 1);
		// Entry 1 deletes that row, leaving the Today header, the outgoing call, the Yesterday
		// header and yesterday's call, so row 1 is now the read outgoing call.
		waitFor(() -> tab.list.getChildCount() == 4);
		tab.assertRow(1, false, R.drawable.journal_out_right_arrow);

		// A plain click on the call info opens the row's action menu, whose chat and call-back
		// buttons each start an activity.
		tab.row(1).findViewById(R.id.callInfoContainer).performClick();
		assertEquals(View.VISIBLE, menu(1));
		tab.row(1).findViewById(R.id.actionMenuChatBtn).performClick();
		assertEquals(".component.chat.ChatActivity", startedActivity());
		tab.row(1).findViewById(R.id.callBackBtn).performClick();
		assertEquals(".component.video.AVCallActivity", startedActivity());

		tab.row(3).findViewById(R.id.callInfoContainer).performClick();
		// Opening row 3's menu closes row 1's; the wait covers visibility returning -1 while the
		// list lays out again.
		waitFor(() -> menu(1) == View.GONE && menu(3) == View.VISIBLE);
		// A second click on the same row closes its menu.
		tab.row(3).findViewById(R.id.callInfoContainer).performClick();
		assertEquals(View.GONE, menu(3));
	}
}
