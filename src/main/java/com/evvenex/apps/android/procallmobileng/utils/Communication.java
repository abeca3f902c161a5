/*
 * Builds Android intents for leaving the app or acting on a contact, and sends each one through
 * start, which adds the new-task flag for non-activity contexts and turns a missing handler into a
 * logged false. A problem report becomes a mail with the device facts and an optional log zip
 * shared by content URI. onAction routes a contact action to the chat screen, the call screen, the
 * dialer or a system app. Calls inside the app go through startCall, with either the own SIP
 * address or the first SIP line's id as the line.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatActivity;
import com.evvenex.apps.android.procallmobileng.component.video.AVCallActivity;
import com.evvenex.apps.android.procallmobileng.model.AndroidDeviceInformation;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;
import com.evvenex.procallclient.Action;
import com.evvenex.procallclient.contact.ContactWrapperDetail;

import java.io.File;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands things to other apps (problem reports by e-mail, links and files to share) and acts on contacts: calls, chats, mails. */
public final class Communication
{
	private static final Logger LOG = LoggerFactory.getLogger(Communication.class);

	private Communication()
	{
	}

	/**
	 * Opens an e-mail with the text, the device's facts and the zipped logs attached. False when no
	 * app takes it.
	 */
	public static boolean sendProblemReport(@Nullable Activity activity, @Nullable String text, boolean userInitiated, @Nullable File zippedLogs)
	{
		// With no activity the report starts from the application context, so it can be sent even
		// without an activity.
		final Context context = activity != null ? activity : ProcallApp.getInstance();
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type asks for apps that handle e-mail messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, (userInitiated ? "Feedback: " : "Problem report: ") + Localization.localize(R.string.IDS_OEM_PN_CLIENTMOBILEAPPSTORENAME_SHORT));
		// A null text still leaves the two line breaks in front of the device facts.
		intent.putExtra(Intent.EXTRA_TEXT, (text != null ? text : "") + "\n\n" + AndroidDeviceInformation.getDeviceInfos(context));
		if (zippedLogs != null)
		{
			// The log zip is shared as a content URI from the FileProvider under the package name
			// plus ".fileprovider"; the read grant lets the receiving app open it.
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", zippedLogs));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		return start(context, intent);
	}

	public static void shareLink(@Nonnull Activity activity, @Nonnull String link)
	{
		start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
	}

	public static void shareFile(@Nonnull Activity activity, @Nonnull Uri uri, @Nullable String mimeType)
	{
		// Without a MIME type the file is offered to apps that accept any type.
		final Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType != null ? mimeType : "*/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The chooser has no title of its own and makes the user pick an app each time.
		start(activity, Intent.createChooser(intent, null));
	}

	/** What a contact's button or detail does: a call, a text, audio or video chat, an e-mail, a map or a web page. */
	public static void onAction(@Nonnull AbstractActivity activity, @Nonnull Action action, @Nullable ContactWrapper contact, @Nullable ContactWrapperDetail<?> detail)
	{
		// When no branch matches, nothing happens, e.g. for CALL without a detail; TEXT_CHAT
		// without a contact but with a value falls to the switch's default and is only logged.
		final String value = detail != null ? detail.getValue() : null;
		final String ownSip = ProcallApp.getInstance().getContactManager().getOwnSipAddress();
		if (action == Action.TEXT_CHAT && contact != null)
		{
			start(activity, new Intent(activity, ChatActivity.class).putExtra("conversation_wrapper", new ChatWrapper(ownSip, contact)));
		}
		else if ((action == Action.AUDIO_CHAT || action == Action.VIDEO_CHAT) && (value != null || contact != null && contact.getSipUri() != null))
		{
			// A detail's value wins over the contact's SIP URI, and the own SIP address goes in as
			// the line the call comes from; VIDEO_CHAT maps to AudioVideo, AUDIO_CHAT to
			// AudioOnly.
			startCall(activity, value != null ? value : contact.getSipUri(), action == Action.VIDEO_CHAT ? AVCallType.AudioVideo : AVCallType.AudioOnly, ownSip);
		}
		else if (action == Action.CALL && value != null)
		{
			// A plain call may still go through the softphone; makeCallDialog decides.
			makeCallDialog(activity, value);
		}
		else if (value != null)
		{
			switch (action)
			{
				case SMS:
					start(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", value, null)));
					break;
				case EMAIL:
					start(activity, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null)));
					break;
				case MAP:
					// The value is URL-encoded as a map search query, and geo:0,0 sets no fixed
					// position; "Main St 1" becomes q=Main%20St%201.
					start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(value))));
					break;
				case WEB:
					start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(value.contains("://") ? value : "http://" + value)));
					break;
				default:
					LOG.warn("No way to act on " + action);
			}
		}
	}

	/** Calls the number from this device's softphone line, else with the phone's dialer. */
	public static void makeCallDialog(@Nonnull AbstractActivity activity, @Nonnull String number)
	{
		// The softphone path needs both a SIP line and a device set up as a softphone; if either
		// is missing, the number goes to the phone's dialer, where ACTION_DIAL only prefills it.
		final LineWrapper line = ProcallApp.getInstance().getCtiManager().getFirstSipLine();
		if (line != null && ProcallApp.getInstance().isSoftphoneDevice())
		{
			startCall(activity, number, AVCallType.AudioOnly, line.getLineId());
		}
		else
		{
			start(activity, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
		}
	}

	/** Opens the call screen for an outgoing call to the address or number, from lineId (the own address the call comes from). */
	public static void startCall(@Nonnull Context context, @Nonnull String toSipOrNumber, @Nonnull AVCallType type, @Nullable String lineId)
	{
		start(context, new Intent(context, AVCallActivity.class).putExtra("toSipOrNumber", toSipOrNumber).putExtra("type", type).putExtra("lineId", lineId));
	}

	/** The first contact with this number or address, if any. */
	@Nullable
	public static ContactWrapper findContactWrapperForNumber_xx(@Nonnull String number)
	{
		final List<ContactWrapper> contacts = ProcallApp.getInstance().getContactManager().findContactByPhoneNumberOrSip(number);
		// A null or empty result gives null; with several matches the first one wins.
		return contacts != null && !contacts.isEmpty() ? contacts.get(0) : null;
	}

	private static boolean start(@Nonnull Context context, @Nonnull Intent intent)
	{
		// Starting an activity from a non-activity context, such as the application context, needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
			// Without an app for the intent, startActivity throws ActivityNotFoundException; it is
			// logged and turned into false, a result that only sendProblemReport passes on.
			context.startActivity(intent);
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			LOG.warn("No app for " + intent);
			return false;
		}
	}
}
