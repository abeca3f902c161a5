/*
 * Checks the path of a gallery picture from the chat's attachment dialog, through the send preview
 * and the media picker, to Bob's download. The nested provider stands in for the media store, and
 * the static pictures array is shared by the test and the provider's query. Robolectric delivers
 * no activity results on its own, so each result is handed back by hand. pick builds the picker,
 * taps grid cells and forwards the picker's result to the send screen, and previewed reads which
 * picture the send screen currently shows. The test ends by recreating the send screen from its
 * saved state.
 */
package com.evvenex.apps.android.procallmobileng.component.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.asnconnector.manager.ChatUser;
import com.stfalcon.chatkit.messages.MessageInput;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class GalleryPictureTest extends ChatScreenTest
{
	/** The device's gallery: its pictures, newest first. */
	public static class Gallery extends ContentProvider
	{
		/**
		 * Must be set before the provider is queried, because query reads its length.
		 */
		static File[] pictures;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Each row carries two values, a running id and the file path, so the projection must
			// name exactly two columns; with any other count MatrixCursor.addRow throws
			// IllegalArgumentException. For example, {beach, harbour} gives the rows (1, beach
			// path) and (2, harbour path).
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < pictures.length; i++)
			{
				cursor.addRow(new Object[] {i + 1, pictures[i].getPath()});
			}
			return cursor;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	/**
	 * A picture chosen in the gallery is previewed, then replaced by another one (the first one
	 * dropped in the gallery again), sent and downloaded by Bob. The preview page comes back when
	 * the send screen is restored after the app's process was ended.
	 */
	@Test
	public void aPictureChosenInTheGalleryIsPreviewedSentAndDownloaded() throws Exception
	{
		Gallery.pictures = new File[] {picture("beach.png"), picture("harbour.png")};
		// Registering under MediaStore.AUTHORITY sends the app's media-store queries to Gallery.
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
		ChatUser bob = user("bob");
		bob.open(ALICE);
		bob.send(ALICE, "Any pictures?");
		startApp("Any pictures?");
		ChatActivity chat = openChat("Bob Brenner");
		((MessageInput) chat.findViewById(R.id.messageInputField)).findViewById(R.id.attachmentButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.circleAddAttachmentFromGallery).performClick();
		// The request code is kept so that the send screen's result can be delivered back to the
		// chat later.
		ShadowActivity.IntentForResult sendRequest = startedForResult(chat, MediaSendPreviewActivity.class);
		ActivityController<MediaSendPreviewActivity> sendScreen = Robolectric.buildActivity(MediaSendPreviewActivity.class, sendRequest.intent).setup();
		MediaSendPreviewActivity send = sendScreen.get();

		pick(send, 0);
		assertEquals(Gallery.pictures[0].getPath(), previewed(send));
		send.findViewById(R.id.addButton).performClick();
		// Tapping cell 0 again and then cell 1 is expected to leave a single thumbnail, the
		// harbour picture, so the second tap on cell 0 undoes the earlier pick.
		pick(send, 0, 1);
		assertEquals(1, ((ViewGroup) send.findViewById(R.id.imageThumbnailLayout)).getChildCount());
		assertEquals(Gallery.pictures[1].getPath(), previewed(send));

		send.findViewById(R.id.sendButton).performClick();
		// This hands the send screen's result to the chat under the original request code, which
		// starts the upload to Bob.
		shadowOf(chat).callOnActivityResult(sendRequest.requestCode, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		until("Bob has the picture", () -> bob.file(ALICE, "harbour.png") != null);
		// The downloaded bytes must equal PICTURE exactly, not merely exist.
		assertArrayEquals(PICTURE, bob.file(ALICE, "harbour.png"));

		Bundle saved = new Bundle();
		// The state is taken from the first send screen, and a second instance is built from it,
		// as after the process was ended.
		sendScreen.saveInstanceState(saved);
		Fragment page = Robolectric.buildActivity(MediaSendPreviewActivity.class, sendRequest.intent).setup(saved).get().getSupportFragmentManager().getFragments().get(0);
		// The restored activity's first fragment must be the harbour preview page; any other
		// fragment type fails the cast with ClassCastException.
		assertEquals(Gallery.pictures[1].getPath(), ((MediaPreviewImageFragment) page).getImageFileName());
	}

	/**
	 * Returns the file name of the first resumed image preview page, passing over pages that are
	 * attached but not resumed, or null if no such page exists.
	 */
	private static String previewed(MediaSendPreviewActivity send)
	{
		for (Fragment page : send.getSupportFragmentManager().getFragments())
		{
			if (page instanceof MediaPreviewImageFragment && page.isResumed())
			{
				return ((MediaPreviewImageFragment) page).getImageFileName();
			}
		}
		return null;
	}

	/** The gallery the send preview opens: taps these pictures, then done. */
	private static void pick(MediaSendPreviewActivity send, int... taps) throws Exception
	{
		// Fails unless the send screen last started MediaPickerActivity for a result.
		ShadowActivity.IntentForResult request = startedForResult(send, MediaPickerActivity.class);
		MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().visible().get();
		// Idling the main looper lets the picker's list fragment lay out its grid before its
		// children are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		RecyclerView grid = (RecyclerView) picker.getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView();
		for (int tap : taps)
		{
			// getChildAt counts laid-out children, not adapter positions.
			grid.getChildAt(tap).performClick();
		}
		shadowOf(picker).clickMenuItem(R.id.done);
		// The picker's result code and intent are forwarded under the send screen's request code.
		// Idling afterwards lets the preview update before the caller checks it.
		shadowOf(send).callOnActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
