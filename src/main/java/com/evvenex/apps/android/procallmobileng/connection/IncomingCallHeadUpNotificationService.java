/*
 * Handles intents from the incoming-call notification. For a rejection while the app is in the
 * background it goes foreground with a minimal notification, tries to resume the previous login,
 * and drops the call 2 seconds after a login result, plus again after 10 seconds as a fallback,
 * then leaves foreground; in the foreground the call is dropped at once. Any other action only
 * leaves foreground. START_NOT_STICKY keeps the system from restarting the service after it is
 * killed.
 */
package com.evvenex.apps.android.procallmobileng.connection;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.utils.NotificationUtil;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebServiceConnectorListenerAdapter;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingCallHeadUpNotificationService extends Service {

	@Nonnull
	private static final Logger LOG = LoggerFactory.getLogger(IncomingCallHeadUpNotificationService.class);

	static final boolean WORKAROUND_FOR_RTCSP_1276 = true;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent.getAction();
		// The call id comes from the "incomingCallCallId" extra and may be null, which is then
		// passed on to dropCall.
		final String callId = intent.getStringExtra("incomingCallCallId");
		LOG.debug("AVCALLEVENT: onStartCommand: " + action + ": Call ID: " + callId);

		if (action != null) {

			if (action.equals("incomingCallRejected")) {

				// A silent, short-lived notification used only for the startForeground call below:
				// minimum priority, auto-cancel, zero timeout, no lights.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				builder.setPriority(Notification.PRIORITY_MIN);
				builder.setOngoing(false);
				builder.setAutoCancel(true);

				builder.setTimeoutAfter(0);
				builder.setChannelId("contacts");

				builder.setLights(Color.TRANSPARENT, 0, 0);

				if (ProcallApp.getInstance().isInBackground()) {
					startForeground(114116, builder.build());

					// try to log in again, then drop the rejected call
					Callback<Boolean> logInCallback = new Callback<Boolean>() {
						@Override
						public void call(@Nullable Boolean object) {
							// Runs for both login success and failure, since the Boolean result is
							// ignored; the 2 second delay runs before the drop.
							UIThread.runDelayed(new Runnable() {
								@Override
								public void run() {
									LOG.debug("AVCALLEVENT: Dropping on successful login " + callId);
									ProcallApp.getInstance().getVideoManager().dropCall(callId, AVDropReason.Reject);
									stopForeground(true);
								}
							}, 2000);
						}
					};

					new WebServiceConnectorLoginCallback(ProcallApp.getInstance().getConnector()).resumeIfUserWasLoggedInCallback(logInCallback);

					// if we won't receive a logInSucceeded we will drop this call after given time.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							ProcallApp.getInstance().getVideoManager().dropCall(callId, AVDropReason.Reject);
							stopForeground(true);
						}
					}, 10 * 1000);

					// The incoming-call notification is removed right away while login and drop
					// continue in the background.
					NotificationUtil.SHARED_INSTANCE.cancelNotificationForIncomingCall();
				} else {
					ProcallApp.getInstance().getVideoManager().dropCall(callId, AVDropReason.Reject);
					LOG.debug("AVCALLEVENT: dropping call ID: " + callId);
				}
			} else if (action.equals("actionStopForegroundAction")) {
				LOG.debug("IncomingCallHeadUpNotificationService: ACTION_STOP_FOREGROUND_ACTION");
				stopForeground(true);
			} else {
				LOG.debug("IncomingCallHeadUpNotificationService: else");
				stopForeground(true);
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Inner helper that turns the connector's login events into a single callback for the first
	 * outcome.
	 */
	public class WebServiceConnectorLoginCallback {

		@Nonnull
		private WebServiceConnector connector;

		public WebServiceConnectorLoginCallback(@Nonnull WebServiceConnector connector) {
			this.connector = connector;
		}

		public void resumeIfUserWasLoggedInCallback(@Nullable final Callback<Boolean> callback) {

			WebServiceConnectorListenerAdapter loginListener = new WebServiceConnectorListenerAdapter() {

				// Guards against a second login event: only the first success or failure is
				// reported, then the listener removes itself.
				boolean calledOnce = false;

				@Override
				public void logInSucceeded(AsnContact myContact, AsnNegotiateServerConnectionResult availabilityResult, @Nullable AsnConfigSTUNandTURNList turnConfig,
										   boolean isPushSettingAvailable) {
					if (!calledOnce) {
						calledOnce = true;
						if (callback != null) {
							callback.call(true);
						}
						connector.removeListener(this);
					}
				}

				@Override
				public void logInFailed(@Nonnull WebServiceConnector.ConnectionError connectionError, @Nonnull String message) {
					if (!calledOnce) {
						calledOnce = true;
						if (callback != null) {
							callback.call(false);
						}
						connector.removeListener(this);
					}
				}
			};

			// The listener is added before resuming, so a result raised during
			// resumeIfUserWasLoggedIn is not missed.
			connector.addListener(loginListener);
			connector.resumeIfUserWasLoggedIn();
		}
	}
}
