/*
 * Bob calls alice's softphone address, the one with phys=SIPAV, and the call goes through Android
 * Telecom. The app registers a phone account, which the test enables. The shadow TelecomManager
 * then hands the incoming call to the app's connection service and returns its Connection. Answer,
 * hold, unhold and disconnect are called on that Connection as Telecom would call them. Each step
 * is checked on the Connection's state and on whether bob's sent audio track is enabled.
 */
package com.evvenex.apps.android.procallmobileng.connection;

import static com.evvenex.apps.android.procallmobileng.CallParties.sent;
import static com.evvenex.apps.android.procallmobileng.CallParties.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;

import com.evvenex.apps.android.procallmobileng.CallParties;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class PhoneConnectionServiceTest
{
	/** Bob calls alice's softphone: Telecom rings it through the app's calling account, she answers, holds, takes it back and hangs up. */
	@Test
	public void anIncomingSoftphoneCallThroughTelecom() throws Exception
	{
		CallParties parties = new CallParties();
		try
		{
			ShadowTelecomManager telecom = shadowOf((TelecomManager) parties.app.getSystemService(Context.TELECOM_SERVICE));
			// The app registers its phone account some time after it starts, so the test waits for
			// it before enabling it.
			waitFor(() -> !telecom.getAllPhoneAccountHandles().isEmpty());
			telecom.enablePhoneAccount(telecom.getAllPhoneAccountHandles().get(0), true);
			parties.bob.offerCall("sip:alice@uc.example;phys=SIPAV", null, AVCallType.AudioOnly, "sip:bob@uc.example", call -> { });
			waitFor(() -> !telecom.getAllIncomingCalls().isEmpty());
			// allowIncomingCall makes the shadow ask the app's connection service for the
			// Connection.
			Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
			assertEquals("Bob Brenner", connection.getCallerDisplayName());
			// The scheme-specific part drops the "sip:" scheme, leaving user@domain.
			assertEquals("bob@uc.example", connection.getAddress().getSchemeSpecificPart());

			connection.onAnswer();
			String connected = parties.app.getString(R.string.IDS_CONNECTED);
			// Active state alone is not enough; the status hint label must also show the connected
			// text.
			waitFor(() -> parties.bobConnected() && connection.getState() == Connection.STATE_ACTIVE && connected.contentEquals(connection.getStatusHints().getLabel()));
			connection.onHold();
			assertEquals(Connection.STATE_HOLDING, connection.getState());
			// Holding on alice's side disables the audio track on bob's call.
			waitFor(() -> !sent(parties.bobCall, "audio").enabled());
			connection.onUnhold();
			assertEquals(Connection.STATE_ACTIVE, connection.getState());
			waitFor(() -> sent(parties.bobCall, "audio").enabled());

			connection.onDisconnect();
			waitFor(parties::bobEnded);
			// The cause is LOCAL because alice ended the call.
			assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
		}
		finally
		{
			parties.stop();
		}
	}
}
