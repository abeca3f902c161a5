/*
 * Logs in over https against a test server with its own certificate and follows that certificate
 * through the settings screens. A trust prompt at login is accepted. The test then opens Me, Info
 * and feedback and Certificates, checks that the detail screen shows the certificate's
 * fingerprint, deletes the entry, and expects both the list and the stored certificates to be
 * empty. The server is stopped in finally.
 */
package com.evvenex.apps.android.procallmobileng.component.settings;

import static com.evvenex.apps.android.procallmobileng.component.MainActivityLoginTest.waitFor;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.find;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.next;
import static com.evvenex.apps.android.procallmobileng.component.settings.SettingsApp.tap;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.model.CertificateWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ucserver.UcServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class CertificateTest
{
	/** Logging in over https asks to trust the server's own certificate; the overview lists it, shows it and deletes it. */
	@Test
	public void certificateTrustedAtLoginIsListedShownAndDeleted() throws Exception
	{
		// Port 0 lets the test server pick free ports, and the secure port is read back from it.
		final UcServer server = UcServer.start(0);
		try
		{
			final MainActivity main = SettingsApp.start();
			SettingsApp.logIn(main, "alice", "https://127.0.0.1:" + server.getSecurePort());
			// Login over https stops at a prompt about the certificate, and the main screen
			// appears only after it is accepted.
			confirm();
			waitFor(main::isDisplayingMainFragment);
			main.findViewById(R.id.me_tab).performClick();
			tap(main, "Info and feedback");
			final Activity info = next(main);
			tap(info, "Certificates");
			final Activity overview = next(info);
			tap(overview, "127.0.0.1");
			// The detail screen must show the fingerprint that CertificateWrapper computes from
			// the server's certificate.
			assertNotNull(find(next(overview).getWindow().getDecorView(), new CertificateWrapper(server.getCertificate()).getFingerPrint()));

			// The same entry is tapped again with the flag set, and the dialog this leads to is
			// confirmed.
			tap(overview, "127.0.0.1", true);
			confirm();
			waitFor(() -> find(overview.getWindow().getDecorView(), "127.0.0.1") == null);
			// Removing the entry from the list must also empty the stored certificates.
			assertTrue(Preferences.getStoredCertificates().isEmpty());
		}
		finally
		{
			server.stop();
		}
	}

	/**
	 * Waits until a dialog is showing and presses its positive button. Both the login prompt and
	 * the delete prompt use it.
	 */
	private static void confirm() throws InterruptedException
	{
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
