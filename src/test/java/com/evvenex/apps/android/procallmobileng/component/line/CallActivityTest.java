/*
 * Drives the call window for alice's desk phone through a simulated CTI service. Bob's call rings
 * and is held, then Dan's call rings. The window must mark only Dan's row, send typed digits to
 * Bob's call, and redirect both calls through the numpad before it closes. The CTI event listener
 * and the main-looper idle only make sure the first call was handled before the hold. Each helper
 * step waits on the screen or on the server's call state.
 */
package com.evvenex.apps.android.procallmobileng.component.line;

import static com.evvenex.apps.android.procallmobileng.CallParties.click;
import static com.evvenex.apps.android.procallmobileng.CallParties.find;
import static com.evvenex.apps.android.procallmobileng.CallParties.waitFor;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.evvenex.apps.android.procallmobileng.CallParties;
import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.util.StringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ucserver.CtiService;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class CallActivityTest
{
	/**
	 * The desk phone number. Every simulated call is addressed to it.
	 */
	private static final String DESK = "+49 30 5550-201";

	/**
	 * Bob's and then Dan's call ring on alice's desk phone, which holds bob's: the call window opens and marks Dan's
	 * call, the one not held (looked up by connection id and number: CallFragment:438), dials digits into bob's call
	 * and redirects both; then it closes.
	 */
	@Test
	public void theDeskPhoneCallWindow() throws Exception
	{
		CallParties parties = new CallParties();
		try
		{
			CtiService cti = parties.uc.server.domain(CtiService.class);
			// Events are added from the CTI thread while waitFor reads the list, so a
			// copy-on-write list is used.
			List<Action> events = new CopyOnWriteArrayList<>();
			parties.app.getCtiManager().addCallSubscriber(new EventListener<AsnCtiCallInformation>(AsnCtiCallInformation.class)
			{
				@Override
				public void onEvent(Action action, List<AsnCtiCallInformation> calls)
				{
					events.add(action);
				}
			});
			CtiService.Call fromBob = cti.call("+49 30 5550-202", DESK);
			// Waiting for the first event and then idling the main looper makes the app process
			// Bob's ringing call before it is held.
			waitFor(() -> !events.isEmpty());
			shadowOf(Looper.getMainLooper()).idle();
			cti.hold(fromBob, DESK);
			// started returns the activity that the app launched for the ringing call.
			CallActivity window = parties.started(CallActivity.class);
			CtiService.Call fromDan = cti.call("+44 20 7946 0301", DESK);
			View screen = window.getWindow().getDecorView();
			// Rows appear asynchronously, so both rows must be present and Dan's marked before the
			// check on Bob's row.
			waitFor(() -> row(screen, fromDan) != null && row(screen, fromBob) != null && marked(row(screen, fromDan)));
			assertFalse(marked(row(screen, fromBob)));

			click(screen, window.getString(R.string.IDS_DIAL_DIGITS));
			NumpadActivity digits = parties.started(NumpadActivity.class);
			"12#".chars().forEach(key -> click(digits.getWindow().getDecorView(), String.valueOf((char) key)));
			// The simulated call records the digits it received, and they arrive on Bob's call.
			waitFor(() -> fromBob.digits.toString().equals("12#"));

			// Each round opens a new numpad, types 200, presses call and waits until that call's
			// target is 200 and the numpad is closing.
			for (CtiService.Call call : new CtiService.Call[] {fromBob, fromDan})
			{
				click(screen, window.getString(R.string.IDS_CALL_REDIRECT));
				NumpadActivity redirect = parties.started(NumpadActivity.class);
				"200".chars().forEach(key -> click(redirect.getWindow().getDecorView(), String.valueOf((char) key)));
				click(redirect.getWindow().getDecorView(), redirect.getString(R.string.numpad_call));
				waitFor(() -> "200".equals(call.to) && redirect.isFinishing());
			}
			// With both calls redirected, the window has nothing left and closes.
			waitFor(window::isFinishing);
		}
		finally
		{
			parties.stop();
		}
	}

	/** The row of the call's contact (by its remote number) in the window. */
	private static View row(View screen, CtiService.Call call)
	{
		// Looks for the caller's number in the app's formatting and goes two parents up to the
		// row. Returns null while the number is not shown.
		View number = find(screen, StringUtils.formatPhoneNumber(call.from));
		return number == null ? null : (View) number.getParent().getParent();
	}

	private static boolean marked(View row)
	{
		// Only a plain colour background with the default colour of LIGHT_TINT counts as marked.
		// Any other background counts as unmarked.
		return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == Constants.LIGHT_TINT.getDefaultColor();
	}
}
