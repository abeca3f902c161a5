/*
 * Creates the Telecom connection for an incoming call. findCall resolves the request's extra to
 * the video manager's AVCallContainer. A known call becomes a CallConnection with hold and mute
 * capabilities, a video state that follows the call type, and a VideoProvider for video calls. An
 * unknown call yields a failed connection with DisconnectCause.ERROR. If Telecom refuses the call,
 * the notification path in onCreateIncomingConnectionFailed takes over.
 */
package com.evvenex.apps.android.procallmobileng.connection;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.VideoProfile;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.utils.NotificationUtil;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telecom's side of the app's incoming AV calls (ProcallApp hands them over with
 * TelecomManager.addNewIncomingCall): a CallConnection for the call named by the extra
 * "EXTRA_AV_CONNECTION_ID".
 */
public class PhoneConnectionService extends ConnectionService
{
	private static final Logger LOG = LoggerFactory.getLogger(PhoneConnectionService.class);
	private static final String EXTRA_AV_CONNECTION_ID = "EXTRA_AV_CONNECTION_ID";

	@Override
	public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request)
	{
		final AVCallContainer call = findCall(request);
		// The request has no extras, no id, or an id the video manager does not return, so Telecom
		// gets a failed connection rather than one without a call.
		if (call == null)
		{
			LOG.error("Incoming connection without a known AV call");
			return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.ERROR));
		}
		// Only AudioVideo, DesktopSharing and ReverseDesktopSharing count as video here; every
		// other type, including a null type, is audio only.
		final boolean video = call.getCallType() == AVCallType.AudioVideo || call.getCallType() == AVCallType.DesktopSharing || call.getCallType() == AVCallType.ReverseDesktopSharing;
		final CallConnection connection = new CallConnection();
		// Hold and mute are offered for every call, whether audio only or video.
		connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE);
		connection.setVideoState(video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
		if (video)
		{
			// Only video connections get a VideoProvider; audio-only ones keep none.
			connection.setVideoProvider(new VideoProvider());
		}
		// Links the connection to the app's call object for the CallConnection's later handling.
		connection.setAVCallContainer(call);
		return connection;
	}

	/** Telecom refused the call (e.g. during an emergency call): the app's own notification shows it. */
	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request)
	{
		final AVCallContainer call = findCall(request);
		LOG.warn("Telecom refused the incoming call " + (call != null ? call.getId() : null));
		// Without a known call or id there is nothing to notify about; the warning above is the
		// only trace.
		if (call != null && call.getId() != null)
		{
			// Here any type other than AudioOnly is passed as video, and String.valueOf turns a
			// missing display name into the text "null".
			NotificationUtil.SHARED_INSTANCE.showNotificationAndStoreIdForIncomingCall(call.getId(), String.valueOf(call.getDisplayName()), call.getCallType() != AVCallType.AudioOnly);
		}
	}

	/**
	 * Returns null when the request has no extras or no EXTRA_AV_CONNECTION_ID; otherwise it
	 * returns the video manager's result for that id.
	 */
	@Nullable
	private static AVCallContainer findCall(ConnectionRequest request)
	{
		final Bundle extras = request.getExtras();
		final String callId = extras != null ? extras.getString(EXTRA_AV_CONNECTION_ID) : null;
		return callId != null ? ProcallApp.getInstance().getVideoManager().getCallByID(callId) : null;
	}
}
