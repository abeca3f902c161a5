/*
 * Shares content into the app as another app would and checks that Bob receives it. share resolves
 * the intent through the package manager, builds the share screen, picks Bob's chat and confirms,
 * and expects the screen to finish. The test shares a text first and then a picture, and checks
 * Bob's side after each share.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.chat.forwardingAndSharing.ShareToProcallStartActivity;
import com.evvenex.asnconnector.manager.ChatUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShareIntoAppTest extends ChatScreenTest
{
	/** Another app shares a text, then a picture, with the app; each lands in the chat chosen. */
	@Test
	public void aSharedTextAndPictureLandInTheChosenChat() throws Exception
	{
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Send me the plan");
		startApp("Send me the plan");

		share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "The plan follows"));
		until("Bob has the text", () -> bob.messages(ALICE).contains("The plan follows"));
		// The picture is shared as a file Uri in EXTRA_STREAM. Bob's copy must match PICTURE byte
		// for byte.
		share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture("plan.png"))));
		until("Bob has the picture", () -> bob.file(ALICE, "plan.png") != null);
		assertArrayEquals(PICTURE, bob.file(ALICE, "plan.png"));
	}

	/** Shares as Android would start the app for it, and sends to Bob's chat. */
	static ShareToProcallStartActivity share(Intent intent) throws Exception
	{
		// The package manager must resolve this intent to ShareToProcallStartActivity, so the
		// manifest's share filter is part of what is tested.
		assertEquals(ShareToProcallStartActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ShareToProcallStartActivity share = Robolectric.buildActivity(ShareToProcallStartActivity.class, intent).setup().get();
		// getView is checked first because requireView throws IllegalStateException while the
		// fragment has no view.
		until("the chats to send to", () -> share.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView() != null
				&& find(share.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView(), "Bob Brenner") != null);
		View recipients = share.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView();
		click(recipients, "Bob Brenner");
		recipients.findViewById(R.id.fab).performClick();
		// The screen must finish once the send button is pressed.
		assertTrue(share.isFinishing());
		return share;
	}
}
