/*
 * Checks that the call window offers "Make a call" once Bob's call on the desk phone is held, and
 * that a number typed on the numpad is dialled from that line. The hold comes after the window
 * opens, so the window must react to the state change. The test waits for the new number to appear
 * in the window.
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
public class DeskMakeCallTest
{
	/** With bob's call held on alice's desk phone, "Make a call" calls the number typed from that line, and the window shows the new call. */
	@Test
	public void aHeldLineMakesAnotherCall() throws Exception
	{
		CallParties parties = new CallParties();
		try
		{
			CtiService cti = parties.uc.server.domain(CtiService.class);
			CtiService.Call fromBob = cti.call("+49 30 5550-202", "+49 30 5550-201");
			CallActivity window = parties.started(CallActivity.class);
			// The call is held only after the window is open, so the button must appear from the
			// hold event.
			cti.hold(fromBob, "+49 30 5550-201");
			View screen = window.getWindow().getDecorView();
			waitFor(() -> find(screen, window.getString(R.string.IDS_MAKE_CALL)) != null);
			click(screen, window.getString(R.string.IDS_MAKE_CALL));
			NumpadActivity numpad = parties.started(NumpadActivity.class);
			"200".chars().forEach(key -> click(numpad.getWindow().getDecorView(), String.valueOf((char) key)));
			click(numpad.getWindow().getDecorView(), numpad.getString(R.string.numpad_call));
			// The numpad closes and the new call's number appears in the call window.
			waitFor(() -> numpad.isFinishing() && find(screen, "200") != null);
		}
		finally
		{
			parties.stop();
		}
	}
}
