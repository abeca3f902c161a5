/*
 * Ties one telecom Connection to one video-manager call so the system call UI mirrors that call
 * and forwards user actions back to it. setAVCallContainer must run first: it copies the number
 * and name, marks the connection initialized and subscribes to call events. Each event for the
 * held call updates the address, caller name and contact photo, maps the Alert and Connect states
 * to ringing, dialing or active, and sets a status hint from microphone permission and media
 * state. A REMOVED event disconnects and destroys the connection. Telecom callbacks go to the
 * video manager, and local hang-ups go through dropCallLocally, which also ends the video session
 * and the subscription.
 */
package com.evvenex.apps.android.procallmobileng.connection;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.StatusHints;
import android.telecom.TelecomManager;

import androidx.core.app.ActivityCompat;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.utils.ConnectionServiceTextProvider;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallState;
import com.evvenex.asnconnector.manager.objectwrapper.AVDropReason;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallConnection extends Connection {

    private static final Logger LOG = LoggerFactory.getLogger(CallConnection.class);

    /**
     * The call this connection mirrors; null until setAVCallContainer, then replaced by the newest
     * matching event object so hold, answer and drop act on current data.
     */
    @Nullable
    private AVCallContainer avCall = null;
    /**
     * Last state handled, so the ringing, dialing and active transitions run once per change
     * rather than on every event.
     */
    @Nullable
    private AVCallState lastCallState  = null;
    /**
     * Previous CTI number, kept to notice a number change and clear a caller name that belongs to
     * the old party.
     */
    @Nullable
    private String lastCtiRemoteNumber = null;
    /**
     * Once set, the contact lookup and the name and photo update are skipped for all later events.
     */
    @Nullable
    private ContactWrapper remoteContact = null;
    /**
     * Handle from addCallSubscriber; it is needed to unsubscribe before resubscribing and on
     * teardown.
     */
    @Nullable
    private UUID avSubscription = null;

    public CallConnection() {

        // Marks the connection as using VoIP audio mode, since the audio is carried by the app's
        // own media path.
        setAudioModeIsVoip(true);
    }

    /**
     * Order matters: the address is set before subscribing, so the contact lookup in the first
     * event can already read it through getAddress().
     */
    public void setAVCallContainer(@Nonnull AVCallContainer avCallContainer) {

        this.avCall = avCallContainer;
        updateNumberAndDisplayNameFromCall(avCallContainer);
        setInitialized();
        registerCallEvents();
    }

    /**
     * Returns false while no call is held, so events can only match after setAVCallContainer has
     * stored a call.
     */
    private boolean isEqualToCurrentCall(@Nonnull AVCallContainer call) {

        if (avCall != null) {
            return call.equals(avCall);
        }
        return false;
    }

    private void registerCallEvents() {

        // Dropping an earlier subscription keeps a repeated setAVCallContainer from leaving two
        // listeners that both handle the same events.
        if(avSubscription != null) {
            ProcallApp.getInstance().getVideoManager().removeSubscriber(avSubscription);
        }

        avSubscription = ProcallApp.getInstance().getVideoManager().addCallSubscriber(new EventListener<AVCallContainer>(AVCallContainer.class) {
            @Override
            public void onEvent(Action action, List<AVCallContainer> list) {
                // An event can carry several calls; only the one equal to the held call is
                // processed, the rest are ignored.
                for (AVCallContainer call : list) {

                    if (isEqualToCurrentCall(call)) {

                        String ctiRemoteNumberSC = call.getCtiRemoteNumberSC();

                        if (ctiRemoteNumberSC != null) {
                            // The CTI number becomes a tel URI, replacing the address set from the
                            // best remote number at setup.
                            Uri newAddress = Uri.fromParts(PhoneAccount.SCHEME_TEL, ctiRemoteNumberSC, null);
                            setAddress(newAddress, TelecomManager.PRESENTATION_ALLOWED);

                            // reset caller display name if CTI Remote number changed to prevent overlapping
                            if(lastCtiRemoteNumber != null
                                    && !lastCtiRemoteNumber.equals(ctiRemoteNumberSC)) {
                                setCallerDisplayName(null, TelecomManager.PRESENTATION_UNKNOWN);
                            }

                            lastCtiRemoteNumber = ctiRemoteNumberSC;
                        }

                        // Lookup repeats on every event until a contact is found, so an unmatched
                        // call resets the caller name each time.
                        if(remoteContact == null) {

                            // possible to get cached RemoteContact
                            remoteContact = call.getRemoteContact();

                            // if we could not get it from cache, try to find a local contact.
                            if(remoteContact == null) {
                                // Reads the address set earlier; for a tel URI the scheme-specific
                                // part is the number itself.
                                Uri currentAddress = getAddress();
                                String remoteAddress = currentAddress != null ? currentAddress.getSchemeSpecificPart() : null;
                                if (remoteAddress != null) {
                                    List<ContactWrapper> foundContacts = ProcallApp.getInstance().getContactManager().findContactByPhoneNumberOrSip(remoteAddress);
                                    if(foundContacts != null && !foundContacts.isEmpty()) {
                                        // When several contacts share the number, the first
                                        // returned one is used.
                                        remoteContact = foundContacts.get(0);
                                    }
                                }
                            }

                            if (remoteContact != null) {
                                setCallerDisplayName(remoteContact.getDisplayName(), TelecomManager.PRESENTATION_ALLOWED);

                                Bitmap contactImageBitmap = Images.getContactImageBitmap(remoteContact);

                                Bundle extras = new Bundle();
                                // The contact bitmap travels to the call UI in the connection
                                // extras under the key "data15".
                                extras.putParcelable("data15", contactImageBitmap);
                                setExtras(extras);
                            } else {

                                // if there no display name, display the phone number
                                setCallerDisplayName(null, TelecomManager.PRESENTATION_UNKNOWN);
                            }
                        }

                        AVCallState callState = call.getCallState();
                        // States other than Alert and Connect are recorded in lastCallState but
                        // trigger no telecom state change.
                        if(callState != null && callState != lastCallState) {

                            lastCallState = callState;

                            switch(callState) {
                                case Alert:
                                    // Ringback is requested in Alert for both directions; only the
                                    // incoming flag picks ringing or dialing.
                                    setRingbackRequested(true);
                                    if (call.isIncoming()) {
                                        setRinging();
                                    } else {
                                        setDialing();
                                    }
                                    break;
                                case Connect:
                                    setRingbackRequested(false);
                                    setActive();
                                    break;
                            }
                        }

                        // Checked on every matching event; a denied microphone hint takes
                        // precedence over any media connection hint.
                        if (ActivityCompat.checkSelfPermission(ProcallApp.getInstance().getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                            StatusHints statusHints = new StatusHints(Localization.localize(R.string.IDS_DENIED_ACCESS_TO_MEDIA_HARDWARE), null, null);
                            setStatusHints(statusHints);
                        } else {

                            // In Connect the hint tells three cases apart: media up, media lost
                            // after having been up once, or media not yet up at all.
                            if (callState == AVCallState.Connect) {
                                if (call.isConnected()) {

                                    StatusHints statusHints = new StatusHints(Localization.localize(R.string.IDS_CONNECTED), null, null);
                                    setStatusHints(statusHints);
                                } else {

                                    if (call.wasConnectedOnce()) {

                                        StatusHints statusHints = new StatusHints(Localization.localize(R.string.IDS_REESTABLISHING_MEDIA_CONNECTION_IN_PROGRESS), null, null);
                                        setStatusHints(statusHints);
                                    } else {
                                        StatusHints statusHints = new StatusHints(Localization.localize(R.string.IDS_AVCALLSTATE_CONNECTIONPENDING), null, null);
                                        setStatusHints(statusHints);
                                    }
                                }
                            }
                        }

                        // Removal ends the connection; a missing drop reason falls back to
                        // GeneralError, and the reason, the IDropped flag and direction pick the
                        // text and cause code.
                        if(action == Action.REMOVED) {
                            AVDropReason dropReason = call.getDropReason();
                            if (dropReason == null) {
                                dropReason = AVDropReason.GeneralError;
                            }
                            else{
                                dropReason = call.getDropReason();
                            }

                            String localizedReason = ConnectionServiceTextProvider.Companion.getTextForDropReason(dropReason, call.getIDropped(), call.isIncoming());

                            int reasonCode = ConnectionServiceTextProvider.Companion.getDisconnectCause(dropReason, call.getIDropped());

                            // An empty hint clears any earlier status text before the disconnect
                            // is reported.
                            StatusHints statusHints = new StatusHints("", null, null);
                            setStatusHints(statusHints);

                            setDisconnected(new DisconnectCause(reasonCode, localizedReason, "", ""));

                            // Unsubscribing and nulling the handle stops further events from
                            // reaching this destroyed connection.
                            if(avSubscription != null) {
                                ProcallApp.getInstance().getVideoManager().removeSubscriber(avSubscription);
                                avSubscription = null;
                            }

                            destroy();
                        }

                        // Keeps the newest object instance for later hold, answer and drop calls.
                        avCall = call;
                    }
                }
            }
        });
    }

    /**
     * The initial address uses the best remote number, while later events only use the CTI number;
     * a null name leaves the display name untouched.
     */
    private void updateNumberAndDisplayNameFromCall(@Nonnull AVCallContainer avCall) {
        String ctiRemoteNumberSC = avCall.getBestRemoteNumberSC();
        if (ctiRemoteNumberSC != null) {
            Uri newAddress = Uri.fromParts(PhoneAccount.SCHEME_TEL, ctiRemoteNumberSC, null);
            setAddress(newAddress, TelecomManager.PRESENTATION_ALLOWED);
        }

        String remoteDisplayName = avCall.getDisplayName();
        if (remoteDisplayName != null) {
            setCallerDisplayName(remoteDisplayName, TelecomManager.PRESENTATION_ALLOWED);
        }
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();

        // A user hang-up from the system UI is sent as a normal call clearing, not a reject.
        dropCallLocally(false);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        super.onCallAudioStateChanged(state);
        LOG.debug("onCallAudioStateChanged isMuted:"+state.isMuted()+" route:"+state.getRoute());
    }

    @Override
    public void onHold() {
        super.onHold();

        // The connection is marked on hold only when a call exists to forward the hold to.
        if (avCall != null) {
            ProcallApp.getInstance().getVideoManager().setHold(avCall, true);
            setOnHold();
        } else {
            LOG.error("Failed to setHold=true AV call because call object does not exist!");
        }
    }

    @Override
    public void onUnhold() {

        // Resuming needs both hold support and a connected phone account; otherwise the call is
        // ended with normal clearing instead of resuming.
        if( FeatureUtils.isHoldCallSupported() && ProcallApp.getInstance().isPhoneAccountConnected() ) {

            super.onUnhold();

            if (avCall != null) {
                ProcallApp.getInstance().getVideoManager().setHold(avCall, false);
                setActive();
            } else {
                LOG.error("Failed to setHold=false AV call because call object does not exist!");
            }

        } else {

            // abort connection without reason if not supported

            dropCallLocally(false);
        }
    }

    @Override
    public void onAnswer() {
        super.onAnswer();
        if (avCall != null) {
            // Marked active before the accept request is sent; the accept callback is empty, so
            // its result is not acted on.
            setActive();

            ProcallApp.getInstance().getVideoManager().acceptCall(avCall, false, new Callback<AVCallContainer>() {
                @Override
                public void call(@Nullable AVCallContainer object) {
                }
            });
        } else {
            LOG.error("Failed to accept AV call because call object does not exist!");
        }
    }

    @Override
    public void onAbort() {
        super.onAbort();

        // An abort ends the call like a hang-up, with normal clearing.
        dropCallLocally(false);
    }

    @Override
    public void onReject() {
        super.onReject();

        // Passing true makes dropCallLocally send AVDropReason.Reject instead of
        // NormalCallClearing.
        dropCallLocally(true);
    }

    @Override
    public void onPlayDtmfTone(char c) {
        super.onPlayDtmfTone(c);

        // The tone character is sent as a one-character string, with no call reference passed
        // along.
        ProcallApp.getInstance().getVideoManager().sendDTMF(c + "");
    }

    @Override
    public void onDeflect(Uri address) {
        super.onDeflect(address);
    }

    @Override
    public void onPostDialContinue(boolean proceed) {
        super.onPostDialContinue(proceed);
    }

    /**
     * Public teardown: ends the video session, reports a local disconnect, sends the drop,
     * unsubscribes and destroys, in that order; avCall may be null here and is passed to dropCall
     * unchanged.
     */
    public void dropCallLocally(boolean rejected) {

        // The id serves only the log line below; "UNKNOWN" stands in when no call or id exists.
        String id = "UNKNOWN";
        if( avCall != null && avCall.getId() != null) {
            id = avCall.getId();
        }

        LOG.debug("CallConnection (ConnenctionService): dropCallLocally ID: " + id);

        // only the app's own video provider holds a session to destroy
        Connection.VideoProvider provider = getVideoProvider();
        // Only the app's own video provider subclass holds a session to destroy; other provider
        // types are left as they are.
        if( provider instanceof com.evvenex.apps.android.procallmobileng.connection.VideoProvider ) {
            ((com.evvenex.apps.android.procallmobileng.connection.VideoProvider) provider).destroySession();
        }

        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));

        AVDropReason dropReason = rejected ? AVDropReason.Reject : AVDropReason.NormalCallClearing;

        ProcallApp.getInstance().getVideoManager().dropCall(avCall, dropReason);

        if(avSubscription != null) {
            ProcallApp.getInstance().getVideoManager().removeSubscriber(avSubscription);
        }

        destroy();
    }
}
