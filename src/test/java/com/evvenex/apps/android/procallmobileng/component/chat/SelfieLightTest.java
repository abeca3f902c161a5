/*
 * Opens the camera picker from a chat's attachment dialog and checks the selfie illumination:
 * after the camera is switched, the flash toggle must show the illumination layout and push window
 * brightness to full, and a second toggle must hide the layout and drop the override.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.WindowManager;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.ChatUser;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SelfieLightTest extends ChatScreenTest
{
	/** The front camera's light brightens the screen while it shows, and gives the brightness back. */
	@Test
	public void theSelfieLightGivesTheScreenBrightnessBack() throws Exception
	{
		// Granting camera and audio permissions up front makes the app's permission checks report
		// them as granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Take a selfie");
		startApp("Take a selfie");
		ChatActivity chat = openChat("Bob Brenner");
		((MessageInput) chat.findViewById(R.id.messageInputField)).findViewById(R.id.attachmentButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.circleAddAttachmentFromCamera).performClick();
		// The send screen is built from the intent the chat started for a result, and the camera
		// screen it starts is then built in turn.
		MediaSendPreviewActivity send = Robolectric.buildActivity(MediaSendPreviewActivity.class, startedForResult(chat, MediaSendPreviewActivity.class).intent).setup().get();
		CameraPickerActivity camera = started(send, CameraPickerActivity.class);

		// The camera is switched before the flash toggle, so the toggle acts on the switched
		// camera.
		camera.findViewById(R.id.imageViewChangeCamera).performClick();
		camera.findViewById(R.id.imageViewFlashOnOff).performClick();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.relativeLayoutForSelfieIllumination).getVisibility());
		// A delta of 0 requires the brightness to be exactly 1f.
		assertEquals(1f, camera.getWindow().getAttributes().screenBrightness, 0);
		camera.findViewById(R.id.imageViewFlashOnOff).performClick();
		assertEquals(View.GONE, camera.findViewById(R.id.relativeLayoutForSelfieIllumination).getVisibility());
		// BRIGHTNESS_OVERRIDE_NONE removes the override, so the window follows the device's own
		// brightness again.
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, camera.getWindow().getAttributes().screenBrightness, 0);
	}
}
