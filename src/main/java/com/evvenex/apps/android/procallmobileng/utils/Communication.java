package com.evvenex.apps.android.procallmobileng.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.model.AndroidDeviceInformation;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands things to other apps: problem reports by e-mail, links and files to share. */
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
		final Context context = activity != null ? activity : ProcallApp.getInstance();
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, (userInitiated ? "Feedback: " : "Problem report: ") + Localization.localize(R.string.IDS_OEM_PN_CLIENTMOBILEAPPSTORENAME_SHORT));
		intent.putExtra(Intent.EXTRA_TEXT, (text != null ? text : "") + "\n\n" + AndroidDeviceInformation.getDeviceInfos(context));
		if (zippedLogs != null)
		{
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
		final Intent intent = new Intent(Intent.ACTION_SEND).setType(mimeType != null ? mimeType : "*/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(activity, Intent.createChooser(intent, null));
	}

	private static boolean start(@Nonnull Context context, @Nonnull Intent intent)
	{
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try
		{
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
