/*
 * Checks that a call ringing on alice's desk phone opens the call window by itself, and that its
 * hang-up button ends the call. The test waits for the button, clicks it, and then waits until the
 * server no longer knows the call and the window is closing.
 */
package com.evvenex.apps.android.procallmobileng.component.line;

import static com.evvenex.apps.android.procallmobileng.CallParties.click;
import static com.evvenex.apps.android.procallmobileng.CallParties.find;
import static com.evvenex.apps.android.procallmobileng.CallParties.waitFor;

import android.view.View;

import com.evvenex.apps.android.procallmobileng.CallParties;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.CtiService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class DeskCallHangUpTest
{
	/** Bob's call ringing on alice's desk phone opens the call window with no further event; hanging up ends it on both ends and closes the window. */
	@Test
	public void aRingingCallOpensTheWindowAndHangsUp() throws Exception
	{
		CallParties parties = new CallParties();
		try
		{
			CtiService cti = parties.uc.server.domain(CtiService.class);
			// Nothing is waited for or idled before started, so the window has to open from the
			// ringing call alone.
			CtiService.Call fromBob = cti.call("+49 30 5550-202", "+49 30 5550-201");
			CallActivity window = parties.started(CallActivity.class);
			View screen = window.getWindow().getDecorView();
			// The hang-up button shows only once the window has the call, so it is waited for
			// before the click.
			waitFor(() -> find(screen, window.getString(R.string.IDS_HANGUP)) != null);
			click(screen, window.getString(R.string.IDS_HANGUP));
			// cti.call looks the call up by id and returns null once it has ended on the server.
			waitFor(() -> cti.call(fromBob.id) == null && window.isFinishing());
		}
		finally
		{
			parties.stop();
		}
	}
}
