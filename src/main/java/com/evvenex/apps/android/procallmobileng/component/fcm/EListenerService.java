/*
 * Receives Firebase Cloud Messaging callbacks: it stores refreshed push tokens, logs dropped
 * messages, and dispatches data messages by their "cmd" value to chat, incoming-call,
 * dropped-call, missed-call journal and HTTP ping handling. A data message is ignored unless the
 * stored logged-in flag is set. When an "enc" field decrypts to JSON, each field is read from that
 * object; otherwise the same key is read from the plain data map. Chat and journal handlers show
 * or cancel notifications keyed by conversation or connection id, while call handlers pass the
 * data to the video manager. The static helpers decide whether a remote SIP URI names a phone
 * number, which flags softphone calls.
 */
package com.evvenex.apps.android.procallmobileng.component.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.TaskStackBuilder;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.chat.ChatActivity;
import com.evvenex.apps.android.procallmobileng.component.journal.JournalContactDetailActivity;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.Localization;
import com.evvenex.apps.android.procallmobileng.utils.NotificationUtil;
import com.evvenex.asn.AsnAVCallAndConnectionID;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnConversationType;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;
import com.evvenex.asn.AsnOptionalParam;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnOptionalParameters;
import com.evvenex.asn.AsnUserStaticRights;
import com.evvenex.asnconnector.connection.http.HTTPRequest;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.procallclient.Action;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for push callbacks. The service keeps no fields of its own, so everything a message
 * needs comes from the message itself or from the application singleton's managers.
 */
public class EListenerService extends FirebaseMessagingService {
    private static final Logger LOG = LoggerFactory.getLogger(EListenerService.class);

    /**
     * A non-empty token is handed to the settings manager. A null or empty token is only logged
     * and never reaches the settings manager.
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);

        if(!StringUtils.isNullOrEmpty(newToken)) {
            LOG.debug("FCM: New token received");
            ProcallApp.getInstance().getSettingsManager().setPushToken(newToken);
        } else {
            LOG.error("FCM: New token is empty");
        }
    }

    /**
     * Only logs that the messaging service dropped pending messages. Nothing is replayed or
     * re-fetched here.
     */
    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

        LOG.warn("FCM: some push messages are deleted...");
    }


    /**
     * Applies the login gate, optionally decrypts, then branches on "cmd". Each branch reads its
     * fields from the decrypted object when there is one and from the plain map otherwise, so the
     * key names must match in both forms.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> msgData = message.getData();

        // only the data keys are logged, the values may contain credentials
        String debugMsgInfo = "FCM: Received Push Notification " +
                "from=" + (message.getFrom() != null ? message.getFrom() : "null") + " " +
                "to=" + (message.getTo() != null ? message.getTo() : "null") + " " +
                "prio=" + message.getPriority() + " " +
                "sent=" + message.getSentTime() + " " +
                "ttl=" + message.getTtl() + " " +
                "orig_prio=" + message.getOriginalPriority() + " " +
                "msg_type=" + (message.getMessageType() != null ? message.getMessageType() : "null") + " " +
                "msg_id=" + (message.getMessageId() != null ? message.getMessageId() : "null") + " " +
                "coll_key=" + (message.getCollapseKey() != null ? message.getCollapseKey() : "null") + " " +
                "data=" + (message.getData() != null ? message.getData().keySet() : "null");

        // The log line built above holds data keys only, never values, because values such as the
        // ping password must not reach the log.
        LOG.debug(debugMsgInfo);


        // Messages arriving while no user is logged in are dropped before any decryption, manager
        // access or notification work.
        if(!Preferences.readUserWasLoggedInFlag()) {
            LOG.warn("FCM: There is no LoggedIn user. " + debugMsgInfo + " is ignored");
            return;
        }

        // A message without "cmd" falls through to the final else and is only logged.
        String cmd = msgData.get("cmd");
        if(cmd != null) {
            // A JSONException from any getString on the decrypted object, for example a missing
            // "callid", ends handling of the whole message and lands in the catch at the bottom.
            try {
                // Stays null when "enc" is absent or decryption returns null. Every field read
                // below then falls back to the plain data map.
                JSONObject decryptedJSONData = null;
                String encryptedData = msgData.get("enc");
                if(encryptedData != null) {

                    decryptedJSONData = decryptToJson(encryptedData);
                }

                if(decryptedJSONData == null) {
                    LOG.warn("FCM: decryption failed, decrypted msg == null");
                } else {
                    // Only the JSON key names are logged, for the same reason the values were kept
                    // out of the earlier log line.
                    LOG.debug("FCM: Encrypted Push notification data: " + decryptedJSONData.names());
                }


                if(cmd.equals("chatreadstatechanged")) {
                    // Chat notifications need the static right to exchange user-to-user messages.
                    // Without it the message is only logged as an error.
                    boolean hasReadChatPermission = ProcallApp.getInstance().getContactManager()
                            .hasStaticRight(AsnUserStaticRights.EUSERRIGHTSSENDUSERUSER);
                    if(hasReadChatPermission) {
                        // optString yields an empty string for a missing key, whereas the plain
                        // map yields null. Later checks therefore test for both null and empty.
                        String conversationId = (decryptedJSONData != null) ?  decryptedJSONData.optString("conversationid"):
                                msgData.get("conversationid");
                        String conversationType = (decryptedJSONData != null) ?  decryptedJSONData.optString("conversationtype") :
                                msgData.get("conversationtype");
                        String convsequenceid = (decryptedJSONData != null) ?  decryptedJSONData.optString("convseqid") :
                                msgData.get("convseqid");

                        String messagePreview = (decryptedJSONData != null) ?  decryptedJSONData.optString("messagepreview") :
                                msgData.get("messagepreview");

                        String conversationName = (decryptedJSONData != null) ?  decryptedJSONData.optString("conversationname") :
                                msgData.get("conversationname");

                        String senderDisplayName = (decryptedJSONData != null) ?  decryptedJSONData.optString("senderdisplayname") :
                                msgData.get("senderdisplayname");

                        String senderSip = (decryptedJSONData != null) ?  decryptedJSONData.optString("sendersip") :
                                msgData.get("sendersip");

                        // The type string is compared textually with String.valueOf of the
                        // MULTI_USER value. A differently formatted number, such as one with
                        // leading zeros, counts as a single-user conversation.
                        boolean isMultiUser = StringUtils.getNonnull(conversationType).equals(String.valueOf(AsnConversationType.MULTI_USER.getValue()));
                        // Only a case-insensitive "true" marks the message as read. A missing
                        // value in the plain map counts as unread, while a missing "read" in
                        // decrypted JSON throws JSONException.
                        boolean read = "true".equalsIgnoreCase((decryptedJSONData != null)
                                ?  decryptedJSONData.getString("read")
                                : msgData.get("read"));

                        // Without a conversation id, no notification can be keyed or cancelled, so
                        // the message is rejected.
                        if(conversationId != null && !conversationId.isEmpty()) {
                            // The title falls back from the sender display name to the sender SIP
                            // address and finally to the localized unknown text.
                            String chatNotificationTitle = StringUtils.getNonnull(senderDisplayName, StringUtils.getNonnull(senderSip, this.getString(R.string.IDS_UNKNOWN)));
                            String groupOrConversationName = StringUtils.getNonnull(conversationName, this.getString(R.string.IDS_GROUP));

                            // An unread message shows a notification. A read one removes any
                            // notification still shown for the same conversation.
                            if(!read) {
                                if(StringUtils.isNullOrEmpty(messagePreview)) {
                                    messagePreview = this.getString(R.string.IDS_NEW_MESSAGE);
                                }

                                // If the chat manager does not know the conversation yet, a
                                // temporary wrapper is built from the push fields so that the
                                // notification can still open a chat.
                                ChatWrapper conversationDBChat = ProcallApp.getInstance().getChatManager().getChat(conversationId);

                                if (conversationDBChat == null) {
                                    String ownSIP = ProcallApp.getInstance().getContactManager().getOwnSipAddress();

                                    if (isMultiUser) {
                                        // A group chat starts with an empty participant list and
                                        // carries the group or conversation name.
                                        conversationDBChat = new ChatWrapper(ownSIP, conversationId, new ArrayList<>(), groupOrConversationName);

                                    } else { // single user conversation
                                        // A single-user chat gets a freshly generated unique fake
                                        // contact filled with the sender's name and SIP address as
                                        // its partner.
                                        AsnNetDatabaseContact fakeContact = ContactWrapper.newUniqueFakeDatabaseContact();
                                        fakeContact.setU8sDisplayName(chatNotificationTitle);
                                        fakeContact.setU8sSIPAddress(senderSip);

                                        conversationDBChat = new ChatWrapper(ownSIP, conversationId, new ContactWrapper(fakeContact));

                                    }
                                }

                                // Remains null unless an event was successfully added. The light
                                // wrapper below then carries no event.
                                AsnChatEvent gradedAsnChatEvent = null;
                                // add the message to the chat so it can be shown before the conversation is fetched
                                if(!StringUtils.isNullOrEmpty(convsequenceid) && !StringUtils.isNullOrEmpty(senderSip)) {
                                    // Builds an event from the sender's SIP address, then
                                    // overwrites the message text with the preview so that it
                                    // matches the notification body.
                                    AsnChatEvent asnChatEvent = conversationDBChat.generateChatEvent(StringUtils.getNonnull(senderSip), -1);

                                    if (asnChatEvent.getAsnChatMessage() != null) {
                                        asnChatEvent.getAsnChatMessage().setU8sMessage(messagePreview);
                                    }
                                    try {
                                        // Integer.valueOf throws NumberFormatException for a
                                        // non-numeric id such as "12a". The catch then leaves the
                                        // event out, but the notification is still shown.
                                        int convSeqId = Integer.valueOf(convsequenceid);
                                        asnChatEvent.setIConvSequenceID(convSeqId);

                                        ProcallApp.getInstance().getChatManager().addEventFromPushNotification(conversationDBChat, asnChatEvent);

                                        gradedAsnChatEvent = asnChatEvent;
                                    } catch (Exception e) {
                                        LOG.error("FCM: Invalid sequenceId", e);
                                        gradedAsnChatEvent = null;
                                    }

                                }

                                // The activity receives a light copy of the chat wrapper that
                                // includes the added event, if any.
                                Intent intent = new Intent(this, ChatActivity.class);
                                intent.putExtra("conversation_wrapper", ChatWrapper.generateLightChatWrapper(conversationDBChat, gradedAsnChatEvent));

                                // addNextIntentWithParentStack adds the activity's
                                // manifest-declared parents, so pressing back from the opened chat
                                // goes to those parents instead of leaving the app.
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                                stackBuilder.addNextIntentWithParentStack(intent);
                                // The request code is derived from the conversation id, so each
                                // conversation gets its own PendingIntent. Two ids with the same
                                // hash share one. FLAG_ONE_SHOT lets the intent fire once.
                                PendingIntent pendingIntent = stackBuilder.getPendingIntent(conversationId.hashCode(), PendingIntent.FLAG_ONE_SHOT);

                                // A group message is titled "Sender@Group", while a single-user
                                // message uses the sender title alone.
                                String notificationTitle = chatNotificationTitle + (isMultiUser ? "@" + groupOrConversationName : "");

                                // The notification is stored under the conversation id. That key
                                // is what the cancel call for read messages uses.
                                NotificationUtil.SHARED_INSTANCE.showNotificationAndStoreIdForTextChat(
                                        notificationTitle,
                                        messagePreview,
                                        R.drawable.message,
                                        NotificationUtil.NotificationType.Chat,
                                        pendingIntent,
                                        conversationId);
                            } else {
                                LOG.debug("FCM: Received 'chatreadstatechanged' notification but message is already read");
                                NotificationUtil.SHARED_INSTANCE.cancelNotificationByKeyForTextChat(conversationId);
                            }
                        } else {
                            LOG.error("FCM: Received 'chatreadstatechanged' notification without a valid 'conversationid'");
                        }
                    } else {
                        LOG.error("FCM: Received 'chatreadstatechanged' notification but user has no EUSERRIGHTSSENDUSERUSER right");
                    }
                } else if(cmd.equals("avnewcall")) {
                    // In the decrypted form all four fields are required, because getString throws
                    // on a missing key. In the plain map, each missing field is simply null.
                    String callId = (decryptedJSONData != null) ? decryptedJSONData.getString("callid") : msgData.get("callid");
                    String callerDisplayName = (decryptedJSONData != null) ? decryptedJSONData.getString("callerdisplayname") : msgData.get("callerdisplayname");
                    String callerSip = (decryptedJSONData != null) ? decryptedJSONData.getString("callersip") : msgData.get("callersip");
                    String callTypeString = (decryptedJSONData != null) ? decryptedJSONData.getString("calltype") : msgData.get("calltype");
                    // A missing call type in the plain map stays null and later maps to Undefined.
                    Integer callType = (callTypeString != null)? Integer.parseInt(callTypeString) : null;


                    if(StringUtils.isNullOrEmpty(callId)) {
                        LOG.error("FCM: Received 'avnewcall' notification without a valid 'callid'");
                    } else {

                        // if there are no CallerDisplayName use CallerSipAddress
                        if(callerDisplayName == null || TextUtils.isEmpty(callerDisplayName)){
                            callerDisplayName = ContactWrapper.formatSipAddressForUser(callerSip);
                        }

                        // The push is acted on only while the app is in the background. In the
                        // foreground it is only logged.
                        if (ProcallApp.getInstance().isInBackground()) {

                            // Maps the raw integer onto a known call type by comparing each type's
                            // rawValue. Missing or unmatched values stay Undefined.
                            AVCallType callType_ = AVCallType.Undefined;
                            if(callType != null){
                                if(callType.equals(AVCallType.AudioOnly.rawValue)){
                                    callType_ = AVCallType.AudioOnly;
                                }else if(callType.equals(AVCallType.AudioVideo.rawValue)){
                                    callType_ = AVCallType.AudioVideo;
                                }else if(callType.equals(AVCallType.DesktopSharing.rawValue)){
                                    callType_ = AVCallType.DesktopSharing;
                                }else if(callType.equals(AVCallType.ReverseDesktopSharing.rawValue)){
                                    callType_ = AVCallType.ReverseDesktopSharing;
                                }
                            }

                            // The connection id carries only the call id taken from the push.
                            AsnAVCallAndConnectionID connectionID = new AsnAVCallAndConnectionID();
                            connectionID.setU8sCallID(callId);

                            ContactWrapper contactWrapper = new ContactWrapper(callerDisplayName);
                            AVCallContainer callContainer = new AVCallContainer(callType_,
                                    null, connectionID, null,
                                    contactWrapper, callerSip != null ? callerSip : "",
                                    "", null, null, true);
                            // The remote URI is the raw caller SIP string, possibly null, whereas
                            // the constructor above received an empty string in its place.
                            callContainer.setRemoteUri(callerSip);
                            // isSoftphoneCall is evaluated for the container override and again
                            // for the video manager call. Both receive the same caller SIP value.
                            callContainer.setSoftphoneLocalOverride(isSoftphoneCall(callerSip));

                            ProcallApp.getInstance().getVideoManager().didReceiveNewCallPush(callContainer, isSoftphoneCall(callerSip), ProcallApp.getInstance().isSoftphoneDevice());
                        } else {
                            LOG.debug("FCM: Ignored 'avnewcall' notification while in foreground");
                        }
                    }
                } else if(cmd.equals("avdropcall")) {
                    // A dropped call is handled in the foreground too. The incoming-call
                    // notification is cancelled first, then the video manager is told which call
                    // id ended.
                    String callId = (decryptedJSONData != null) ? decryptedJSONData.getString("callid") : msgData.get("callid");

                    if(StringUtils.isNullOrEmpty(callId)) {
                        LOG.error("FCM: Received 'avdropcall' notification without a valid 'callId'");
                    } else {
                        NotificationUtil.SHARED_INSTANCE.cancelNotificationForIncomingCall();
                        ProcallApp.getInstance().getVideoManager().didReceiveDropCallPush(callId);
                    }
                } else if(cmd.equals("journalreadstatechanged")) {
                    // A null connection id is rejected right here. An empty one passes this check
                    // and is filtered out by the later duplicate check.
                    String connectionid = (decryptedJSONData != null) ? decryptedJSONData.getString("connectionid") : msgData.get("connectionid");
                    // Same read rule as for chat: only "true" in any letter case counts as read.
                    boolean read = "true".equalsIgnoreCase((decryptedJSONData != null) ? decryptedJSONData.getString("read") : msgData.get("read"));

                    if(connectionid == null) {
                        LOG.error("FCM: Received 'journalreadstatechanged' notification without a valid 'connectionid'");
                    } else if(!read){
                        // A missing call type ends the whole handler early, so no journal
                        // notification is shown.
                        String strCalltype = (decryptedJSONData != null) ? decryptedJSONData.getString("calltype") : msgData.get("calltype");
                        Integer calltype = null;
                        if(strCalltype != null){ calltype = Integer.parseInt(strCalltype); }
                        else{
                            LOG.error("FCM: EListenerService.onMessageReceived: callTypeString is null.");
                            return;
                        }
                        // Instant-message journal entries never produce a missed-call
                        // notification.
                        if(calltype.intValue()!= AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEIM.getValue()){
                            String callerDisplayName = (decryptedJSONData != null) ? decryptedJSONData.getString("callerdisplayname") : msgData.get("callerdisplayname");
                            String phoneNumber = (decryptedJSONData != null) ? decryptedJSONData.getString("phonenumber") : msgData.get("phonenumber");

                            String callerInformation;
                            // The caller shown prefers the display name, then the phone number,
                            // then the localized unknown text.
                            if(TextUtils.isEmpty(callerDisplayName)){
                                if(TextUtils.isEmpty(phoneNumber)){
                                    callerInformation = Localization.localize(R.string.IDS_UNKNOWN);
                                }
                                else{
                                    callerInformation = phoneNumber;
                                }
                            }else{
                                callerInformation = callerDisplayName;
                            }

                            // An existing notification for this connection id suppresses a second
                            // one. Entries with an empty caller text or id are skipped as well.
                            if(NotificationUtil.SHARED_INSTANCE.containsKeyForJournal(connectionid) || TextUtils.isEmpty(callerInformation) || TextUtils.isEmpty(connectionid)){
                                LOG.debug("FCM: Ignored 'journalreadstatechanged' notification!!! connectionid:" + connectionid + " callerInformation:" + callerInformation);
                                return;
                            }
                            Intent intent = new Intent(this, JournalContactDetailActivity.class);
                            // Uses the stored journal entry when the journal manager knows the
                            // connection. Otherwise it builds an unread entry with zero duration,
                            // the current time as start time, and the call type as a "CallType"
                            // optional parameter.
                            AsnNetDatabaseJournal journalEntry = ProcallApp.getInstance().getJournalManager().search(connectionid);
                            if(journalEntry == null){
                                journalEntry = new AsnNetDatabaseJournal();
                                journalEntry.setIReadFlag(0);
                                journalEntry.setIDurationTotal(0);
                                journalEntry.setU8sConnectionID(connectionid);
                                journalEntry.setU8sPhoneNumber(phoneNumber==null?"":phoneNumber);
                                journalEntry.setU8sContactName(callerDisplayName==null?"":callerDisplayName);
                                journalEntry.setStStartTime(AsnDateUtil.getAsnSystemTime(new Date()));

                                AsnOptionalParameters params = new AsnOptionalParameters();
                                AsnOptionalParam param = new AsnOptionalParam();
                                param.setKey("CallType");
                                AsnOptionalParamChoice value = new AsnOptionalParamChoice();
                                value.setIntegerdata(calltype);
                                param.setValue(value);
                                params.add(param);
                                journalEntry.setOptionalParams(params);
                            }
                            // Despite its key name, the extra holds the whole journal entry, not
                            // just an id.
                            intent.putExtra("journalId", journalEntry);

                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                            stackBuilder.addNextIntentWithParentStack(intent);
                            // As for chat, the request code comes from the hash of the key, here
                            // the connection id.
                            PendingIntent pendingIntent = stackBuilder.getPendingIntent(connectionid.hashCode(), PendingIntent.FLAG_ONE_SHOT);
                            String msg;
                            // Video and audio-video chats use the missed video chat text and audio
                            // chats use the missed audio chat text; every other type gets the
                            // generic missed-call text without the caller.
                            if(calltype.intValue() == AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOVIDEOCHAT.getValue()
                                    || calltype.intValue() == AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEVIDEOCHAT.getValue()){
                                msg = Localization.localize(R.string.IDS_TEXTCHAT_MISSED_VIDEOCHAT_INCOMING, new Object[]{callerInformation});
                            }
                            else if(calltype.intValue() == AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT.getValue()){
                                msg = Localization.localize(R.string.IDS_TEXTCHAT_MISSED_AUDIOCHAT_INCOMING, new Object[]{callerInformation});
                            }
                            else {
                                msg = Localization.localize(R.string.IDS_MISSED_CALL);
                            }
                            boolean isVideo = (calltype.intValue() == AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOVIDEOCHAT.getValue()
                                    || calltype.intValue() == AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEVIDEOCHAT.getValue());
                            boolean isAudio = calltype.intValue() == AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEAUDIOCHAT.getValue();
                            // The icon follows the same three-way split as the message text, using
                            // the video chat action drawable, a headset, or a phone receiver.
                            int icon = isVideo ? Images.getDrawableResourceIdFromAction(Action.VIDEO_CHAT) : isAudio ? R.drawable.headset : R.drawable.phone_receiver3;

                            // The notification is stored under the connection id, which is the key
                            // checked by containsKeyForJournal and used by the cancel call for
                            // read entries.
                            NotificationUtil.SHARED_INSTANCE.showNotificationAndStoreIdForJournal(
                                    callerInformation,
                                    msg,
                                    icon,
                                    NotificationUtil.NotificationType.Journal,
                                    pendingIntent,
                                    connectionid);
                        }
                        else {
                            LOG.debug("FCM: Ignored 'journalreadstatechanged' notification since calltype is EJOURNALCALLTYPEIM");
                        }
                    } else {
                        LOG.debug("FCM: Ignored 'journalreadstatechanged' notification since it is already read");
                        NotificationUtil.SHARED_INSTANCE.cancelNotificationByKeyForJournal(connectionid);
                    }
                } else if(cmd.equals("ping")) {
                    // A ping carries a target URL, a request body and credentials. In decrypted
                    // JSON all four keys must be present, or getString throws.
                    String url = (decryptedJSONData != null) ? decryptedJSONData.getString("url") : msgData.get("url");
                    String body = (decryptedJSONData != null) ? decryptedJSONData.getString("body") : msgData.get("body");
                    String username = (decryptedJSONData != null) ? decryptedJSONData.getString("username") : msgData.get("username");
                    String password = (decryptedJSONData != null) ? decryptedJSONData.getString("password") : msgData.get("password");
                    // The URL is mandatory. A missing body is sent as an empty string instead.
                    if(StringUtils.isNullOrEmpty(url)) {
                        LOG.warn("FCM: Ignored push notification with cmd='" + cmd + "' - 'url' was missing");
                    } else {
                        try {
                            URL resultURL = new URL(url);

                            if(body == null) {
                                body = "";
                            }

                            // The success log is written only when execute returns without
                            // throwing an IOException.
                            HTTPRequest requester = new HTTPRequest(resultURL, body, username, password);
                            requester.execute();
                            LOG.debug("FCM: Received push notification with cmd='" + cmd + "' and successfully called url='" + url + "'");
                        } catch (MalformedURLException e) {
                            LOG.error("FCM: Ignored push notification with cmd='" + cmd + "' - MalformedURLException", e);
                        } catch (IOException e) {
                            LOG.error("FCM: Ignored push notification with cmd='" + cmd + "' - IOException", e);
                        }
                    }
                } else {
                    LOG.warn("FCM: Ignored push  notification with unknown cmd='" + cmd + "'");
                }
            } catch (JSONException e) {
                LOG.warn("FCM: decryption failed, decrypted msg == null");
                e.printStackTrace();
            }
        } else {
            LOG.debug("FCM: Received notification with null command and ignored");
        }
    }



    /**
     * Returns the decrypted JSON, or null when no key is set, when the key is not 16 bytes
     * (AES-128) or when any decryption or parsing step fails. The decoded data holds the IV
     * followed by the ciphertext; for example, 48 bytes split into a 16-byte IV and 32 bytes,
     * which is two AES blocks.
     */
    @Nullable
    private JSONObject decryptToJson(@Nonnull String data) {
        if(ProcallApp.getInstance().getEncKey() != null) {
            byte[] key = StringUtils.base64StringToByteArray(ProcallApp.getInstance().getEncKey());

            if(key.length == 16) {
                // the first 16 bytes are the IV, the rest is the encrypted payload
                byte[] ivAndData = StringUtils.base64StringToByteArray(data);
                byte[] iv = Arrays.copyOf(ivAndData, 16);
                byte[] encData = Arrays.copyOfRange(ivAndData, 16, ivAndData.length);

                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

                try {
                    // With NoPadding nothing is stripped after decryption, so the full decrypted
                    // bytes are read as UTF-8 and parsed as JSON. A ciphertext that is not a
                    // multiple of 16 bytes raises IllegalBlockSizeException, which is caught
                    // below.
                    Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
                    byte[] decodedData = cipher.doFinal(encData);
                    String decodedText = new String(decodedData, "UTF-8");

                    return new JSONObject(decodedText);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException | JSONException e) {
                    LOG.warn("FCM: Error in decrypting push notification", e);
                }
            }
        } else {
            LOG.error("FCM: Could not decrypting push notification because no encryption-key was present");
        }
        return null;
    }


    /**
     * Examples: "sip:anonymous@host" is false because it contains "anonymous", and "tel:123" is
     * false because it lacks the "sip:" prefix. Otherwise the part left after removing the prefix
     * and domain must pass isPhoneNumber.
     */
    public static boolean isSoftphoneCall(@Nullable String remoteURI){
        // true for a non-anonymous SIP URI whose user part is a phone number
        return !StringUtils.isNullOrEmpty(remoteURI) &&
                !remoteURI.contains("anonymous") &&
                hasSIPPrefix(remoteURI) &&
                StringUtils.isPhoneNumber(getPhoneNumberFromCallId(remoteURI));
    }

    /**
     * The prefix check is case-sensitive, so "SIP:" does not match. A null id is false.
     */
    public static boolean hasSIPPrefix(@Nullable String callId){
        return callId != null && callId.startsWith("sip:");
    }

    @Nonnull
    public static String getPhoneNumberFromCallId(@Nonnull String callId) {
        return ContactWrapper.removeDomainFromSipAddress(ContactWrapper.removeSipPrefix(callId));
    }
}
