/*
 * Posts and removes the app's Android notifications: text chat and missed-call notifications, an
 * incoming-call notification under a fixed id with answer and reject actions, and the notification
 * channels they use. It is used through SHARED_INSTANCE, and initialize must run first. Every path
 * that posts or cancels gets the NotificationManager from the stored context, and it skips its
 * work while that context is null. Chat and journal notifications are kept in two static maps from
 * a caller key to the generated notification id. A later notification for the same key therefore
 * replaces the earlier one and can be cancelled by key. After each change to these maps, the app's
 * extra badge count is computed again from them.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.evvenex.apps.android.procallmobileng.Constants;
import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.video.AVCallActivity;
import com.evvenex.apps.android.procallmobileng.component.video.AVIncomingCallActivity;
import com.evvenex.apps.android.procallmobileng.connection.IncomingCallHeadUpNotificationService;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationUtil {
    /**
     * Single shared instance; the key maps and the id counter are static, so every instance shares
     * them.
     */
    public static final NotificationUtil SHARED_INSTANCE = new NotificationUtil();

    private static final Logger LOG = LoggerFactory.getLogger(NotificationUtil.class);

    /**
     * Channel ids registered with the system on Android O and later; getNotificationChannels
     * creates CHANNEL_ID_PERSISTENCE with importance NONE and CHANNEL_ID_BACKGROUND_CALL with
     * importance LOW.
     */
    public static final String CHANNEL_ID_PERSISTENCE = "contacts";
    public static final String CHANNEL_ID_MISSED_CALL = "missed_calls";
    public static final String CHANNEL_ID_BACKGROUND_CALL = "background_call";
    /**
     * Ids of channels that are no longer created; deleteNotificationChannels removes them from the
     * system each time the channel list is built.
     */
    @Deprecated
    @Nonnull
    private static final String CHANNEL_ID_DEPRECATED = "PROCALL";
    @Deprecated
    @Nonnull
    private static final String CHANNEL_ID_INCOMING_CALL = "softphone_and_videochat";
    public static final String CHANNEL_ID_INCOMING_CALL_WITHOUT_CONNECTION_SERVICE = "incoming_calls_without_connection_service";
    public static final String CHANNEL_ID_TEXT_CHAT = "textchat";
    /**
     * Fixed id of the incoming-call notification, so a second incoming call replaces the first and
     * cancelNotificationForIncomingCall needs no call id.
     */
    private static final int NOTIFICATION_ID_INCOMING_CALL = 62333;

    /**
     * Set by initialize; while it is null, getNotificationManager returns null and isScreenLocked
     * reports the screen as locked.
     */
    @Nullable
    private Context applicationContext;

    @Nullable private static SoundHelper player;

    private static int uniqueId = 100;

    /**
     * Hands out ids for chat and journal notifications, starting at 100 and rising by one per call
     * (100, 101, 102, ...); it is synchronized so concurrent posts never get the same id.
     */
    public static synchronized int getUniqueNotificationId() {
        return uniqueId++;
    }

    /**
     * Map a caller-chosen key to the id of the notification shown for it; addBubbleIndication
     * looks up chat keys as chat ids. Every access locks the map itself.
     */
    @Nonnull private static HashMap<String, Integer> textChatNotificationIds = new HashMap<>();
    @Nonnull private static HashMap<String, Integer> journalNotificationIds = new HashMap<>();

    public enum NotificationType {
        Chat(0),
        Journal(1),
        Call(2),
        Audio(3),
        Video(4);
        @Nonnull public final Integer rawValue;
        NotificationType(@Nonnull Integer rawValue) {
            this.rawValue = rawValue;
        }
    }

    /**
     * Removes every notification of the app, forgets all stored keys and sets the extra badge
     * count to 0, which matches the now empty maps.
     */
    public static void cancelAllNotifications(@Nonnull NotificationManager notificationManager) {
        notificationManager.cancelAll();
        synchronized (journalNotificationIds) {
            journalNotificationIds.clear();
        }
        synchronized (textChatNotificationIds) {
            textChatNotificationIds.clear();
        }
        ProcallApp.getInstance().addAdditionalNotificationCount(0);
    }

    /**
     * Shows a chat notification only when chat notifications are enabled in Preferences; when they
     * are disabled nothing is posted or stored, so containsKeyForTextChat stays false for the id.
     */
    public void showNotificationAndStoreIdForTextChat(String title, String message, int iconId, @Nonnull NotificationType notificationType, @Nullable PendingIntent onClickIntent, @Nonnull String id) {
        if (Preferences.isNotificationForTextChatEnabled()) {
            showNotificationAndStoreId(title, message, iconId, notificationType, onClickIntent, id, textChatNotificationIds);
        }
    }

    /**
     * Works like the chat variant, but it is gated by the missed-call preference and stores the id
     * in the journal map.
     */
    public void showNotificationAndStoreIdForJournal(String title, String message, int iconId, @Nonnull NotificationType notificationType, @Nullable PendingIntent onClickIntent, @Nonnull String id) {
        if (Preferences.isNotificationForMissedCallsEnabled()) {
            showNotificationAndStoreId(title, message, iconId, notificationType, onClickIntent, id, journalNotificationIds);
        }
    }

    /**
     * Posts the incoming-call notification under the fixed id, but only when incoming-call
     * notifications are enabled and initialize has provided a context; otherwise nothing happens
     * and nothing is logged.
     */
    public void showNotificationAndStoreIdForIncomingCall(@Nonnull String callId, @Nonnull String callerName, boolean hasVideo) {
        if (Preferences.isNotificationForIncomingCallsEnabled()) {
            NotificationManager notificationManager = getNotificationManager();
            if (notificationManager != null) {
                Notification notification = getIncomingCallNotification(callId, callerName, hasVideo);
                notificationManager.notify(NOTIFICATION_ID_INCOMING_CALL, notification);
            }
        }
    }

    /**
     * Builds an ongoing, high-priority call notification. Tapping it, or the full-screen intent,
     * opens AVIncomingCallActivity; the accept action opens AVCallActivity with auto-accept
     * extras; the decline action sends the rejection to IncomingCallHeadUpNotificationService. It
     * takes its context from the app instance rather than applicationContext.
     */
    @Nonnull
    private static Notification getIncomingCallNotification(@Nonnull String callId, @Nonnull String callerName, boolean hasVideo) {
        final Context context = ProcallApp.getInstance().getApplicationContext();

        Intent fullscreenIntent = new Intent(context, AVIncomingCallActivity.class);
        fullscreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        fullscreenIntent.putExtra("incomingCallCallId", callId);
        fullscreenIntent.putExtra("incomingCallCallerName", callerName);
        fullscreenIntent.putExtra("incomingCallHasVideo", hasVideo);
        fullscreenIntent.putExtra("incomingCallFromBackground", ProcallApp.getInstance().isInBackground());
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this activity and request
        // code 0, so the extras always carry the current call id; the answer intent below targets
        // another component and so gets its own pending intent.
        PendingIntent fullscreenPendingIntent = PendingIntent.getActivity(context, 0, fullscreenIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent answerIntent = new Intent(context, AVCallActivity.class);
        answerIntent.setAction("incomingCallAccepted");
        answerIntent.putExtra("autoAcceptCallID", callId);
        // Audio-only auto-accept is the inverse of hasVideo, so a voice call is answered with
        // audio only.
        answerIntent.putExtra("autoAcceptAudioOnly", !hasVideo);
        answerIntent.putExtra("incomingCallFromBackground", ProcallApp.getInstance().isInBackground());

        PendingIntent answerPendingIntent = PendingIntent.getActivity(context, 0, answerIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action acceptAction = new NotificationCompat.Action(R.drawable.phone_pick_up, context.getString(R.string.IDS_CALL_ANSWER), answerPendingIntent);

        // reject intent
        Intent rejectIntent = new Intent(context, IncomingCallHeadUpNotificationService.class);
        rejectIntent.setAction("incomingCallRejected");
        rejectIntent.putExtra("incomingCallCallId", callId);
        // FLAG_UPDATE_CURRENT keeps a single pending intent for the service and overwrites its
        // call id extra with the latest call's id.
        PendingIntent rejectPendingIntent = PendingIntent.getService(context, 0, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action declineAction = new NotificationCompat.Action(R.drawable.phone_hang_up, context.getString(R.string.IDS_REJECT_CALL), rejectPendingIntent);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_INCOMING_CALL_WITHOUT_CONNECTION_SERVICE)
        .setSmallIcon(R.drawable.phone_receiver3).setContentIntent(fullscreenPendingIntent).setOngoing(true).setContentTitle(callerName);
        // The content text is the localized incoming-call string; for video calls it is followed
        // by " - " and the localized video chat string.
        final StringBuilder contentText = new StringBuilder(Localization.localize(R.string.IDS_INCOMING_CALL));
        if (hasVideo) {
            contentText.append(" - ");
            contentText.append(Localization.localize(R.string.IDS_SETTINGS_NOTIFICATION_VIDEOCHAT));
        }
        builder.setContentText(contentText);
        // Actions are added decline first, then accept, and that is the order in which they are
        // shown.
        builder.addAction(declineAction);
        builder.addAction(acceptAction);
        // A full-screen intent with high priority lets the system open AVIncomingCallActivity
        // directly, for example on a locked device, instead of only showing the notification.
        builder.setFullScreenIntent(fullscreenPendingIntent, true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_CALL);
        // On Android O and later the channel's settings decide sound and vibration, so these sound
        // and default settings only take effect on older versions.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        builder.setDefaults(Notification.DEFAULT_ALL);
        return builder.build();
    }

    /**
     * Posts the notification first and then stores its id under the key. If the key already had a
     * notification, put returns the old id and that notification is cancelled. For example, key
     * "A" is stored with 105 and a new message is posted as 106: put returns 105, notification 105
     * is cancelled and "A" now maps to 106. The id is stored even when nothing could be posted
     * because the manager was missing.
     */
    private void showNotificationAndStoreId(String title, String message, int iconId, @Nonnull NotificationType notificationType, @Nullable PendingIntent onClickIntent, @Nonnull String id, @Nonnull HashMap<String, Integer> map) {
        int notificationId = showNotification(title, message, iconId, notificationType, onClickIntent);
        Integer replacedNotificationId;
        synchronized (map) {
            // In case a notification with the same id already exists replace it
            replacedNotificationId = map.put(id, notificationId);
        }
        if (replacedNotificationId != null) {
            NotificationManager notificationManager = getNotificationManager();
            if (notificationManager != null) {
                notificationManager.cancel(replacedNotificationId);
            }
        }
        addBubbleIndication();
    }

    public void cancelNotificationByKeyForTextChat(@Nonnull String id) {
        cancelNotificationByKey(id, textChatNotificationIds);
    }

    public void cancelNotificationByKeyForJournal(@Nonnull String id) {
        cancelNotificationByKey(id, journalNotificationIds);
    }

    /**
     * Removes the incoming-call notification by its fixed id; logs an error when initialize has
     * not provided a context.
     */
    public void cancelNotificationForIncomingCall() {
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID_INCOMING_CALL);
        } else {
            LOG.error("Notification Manager not available.");
        }
    }

    /**
     * Removes the key under the map's lock, then cancels its notification outside the lock and
     * computes the badge count again; an unknown key only logs an error and leaves the count
     * unchanged.
     */
    private void cancelNotificationByKey(@Nonnull String id, @Nonnull HashMap<String, Integer> map) {
        Integer notificationId;
        synchronized (map) {
            notificationId = map.get(id);
            map.remove(id);
        }

        if (notificationId != null) {
            if (getNotificationManager() != null) {
                getNotificationManager().cancel(notificationId);
            }
            addBubbleIndication();

        } else {
            LOG.error("EListenerService.cancelNotificationByKey: id is null.");
        }
    }

    public boolean containsKeyForTextChat(@Nonnull String id) {
        return containsKey(id, textChatNotificationIds);
    }

    public boolean containsKeyForJournal(@Nonnull String id) {
        return containsKey(id, journalNotificationIds);
    }

    /**
     * Reads under the map's lock so it never sees a concurrent put or remove halfway through.
     */
    private boolean containsKey(@Nonnull String id, @Nonnull HashMap<String, Integer> map) {
        boolean containsKey;
        synchronized (map) {
            containsKey = map.containsKey(id);
        }
        return containsKey;
    }

    /**
     * Wakes the screen if needed, builds a notification whose channel, category, sound and
     * priority depend on the type, and posts it under a fresh id. The id is returned even when the
     * manager or context is missing and nothing was posted.
     */
    private int showNotification(String title, String message, int iconId, NotificationType notificationType, @Nullable PendingIntent onClickIntent) {
        unlockScreenIfLocked();

        if (onClickIntent == null) {
            // Without an intent from the caller, a tap opens MainActivity.
            onClickIntent = createDefaultPendingIntent();
        }

        // The large icon is the tinted drawable recoloured to the product color; when no drawable
        // is found, the notification has no large icon.
        Drawable drawable = Images.getTintedDrawable(iconId);
        Bitmap bitmap = null;
        if (drawable != null) {
            bitmap = Images.changeBitmapColor(Images.getBitmapFromDrawable(drawable), Constants.PRODUCT_SPECIFIC_COLOR.getDefaultColor());
        }
        int uniqueNotificationId = getUniqueNotificationId();
        if ((getNotificationManager() != null) && (applicationContext != null)) {
            // Channels are registered again before each post so that the channel chosen below
            // exists on Android O and later.
            registerNotificationChannels();

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(applicationContext)
                            .setSmallIcon(R.drawable.notification_small_icon)
                            .setLargeIcon(bitmap)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(false)
                            .setColor(Constants.PRODUCT_SPECIFIC_COLOR.getDefaultColor());

            // Journal goes to the missed-call channel, Chat to the text chat channel, and Call,
            // Audio and Video to the incoming-call channel.
            if (notificationType == NotificationType.Journal) {
                mBuilder.setChannelId(CHANNEL_ID_MISSED_CALL);
            } else if (notificationType == NotificationType.Chat) {
                mBuilder.setChannelId(CHANNEL_ID_TEXT_CHAT);
            } else {
                mBuilder.setChannelId(CHANNEL_ID_INCOMING_CALL_WITHOUT_CONNECTION_SERVICE);
            }
            // From Lollipop on, the notification gets high priority and private lock-screen
            // visibility; on older versions a ticker with the title and message, separated by a
            // newline, is set instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            } else {
                mBuilder.setTicker(title + "\n" + message);
            }

            // The pattern waits 500 ms and then vibrates for 500 ms, once; on Android O and later
            // the channel's vibration settings apply instead.
            mBuilder.setVibrate(new long[] { 500, 500 });

            mBuilder.setContentIntent(onClickIntent);
            // Call, Audio and Video get the bundled ringtone1 raw resource as sound, maximum
            // priority and an empty full-screen intent with highPriority false. All other types
            // use the message category and the default notification sound.
            if (((notificationType == NotificationType.Call || notificationType == NotificationType.Audio || notificationType == NotificationType.Video))){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setCategory(Notification.CATEGORY_CALL);
                }
                mBuilder.setSound(Uri.parse("android.resource://" + applicationContext.getPackageName() + "/" + R.raw.ringtone1));
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX).setFullScreenIntent(createEmptyPendingIntent(), false);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
                }
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            // Start new activity when the user clicks the notification text. Cancel the notification after opening the activity.

            getNotificationManager().notify(uniqueNotificationId, mBuilder.build());
        } else {
            LOG.error("EListenerService.createNotificationChannel: notificationManager is null.");
        }

        return uniqueNotificationId;
    }


    /**
     * A pending intent for an empty Intent, used only to give call notifications a full-screen
     * intent; FLAG_ONE_SHOT lets it be sent only once.
     */
    private PendingIntent createEmptyPendingIntent() {
        return PendingIntent.getActivity(applicationContext, 0, new Intent(), PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Opens MainActivity; FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
     * MainActivity instead of stacking a new one, and FLAG_ONE_SHOT lets the pending intent be
     * sent only once.
     */
    private PendingIntent createDefaultPendingIntent() {
        Intent intent = new Intent(applicationContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The request code is a dummy, as we do not need this information in any way.
        PendingIntent defaultPendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        return defaultPendingIntent;
    }

    /**
     * Computes the extra badge count. Each chat key whose chat is unknown or has no unread
     * incoming messages counts one, and each journal key counts one. With three chat keys, one of
     * them with unread messages, and two journal keys, the count is 2 + 2 = 4. The two maps are
     * locked one after the other, not together.
     */
    private void addBubbleIndication() {
        int newAdditionalCount = 0;
        synchronized (textChatNotificationIds) {
            for (String id : textChatNotificationIds.keySet()) {
                final ChatWrapper chat = ProcallApp.getInstance().getChatManager().getChat(id);
                if(chat == null || !chat.hasUnreadIncomingMessages()) {
                    newAdditionalCount++;
                }
            }
        }
        synchronized (journalNotificationIds) {
            newAdditionalCount += journalNotificationIds.size();
        }
        ProcallApp.getInstance().addAdditionalNotificationCount(newAdditionalCount);
    }

    /**
     * Must run before notifications can be posted or cancelled: it stores the context used to get
     * the notification and power managers, and it registers the channels.
     */
    public void initialize(@Nonnull Context context) {
        applicationContext = context;
        registerNotificationChannels();
    }

    /**
     * Does nothing before Android O, where channels do not exist, and nothing before initialize,
     * when there is no manager.
     */
    public void registerNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager();
            if(notificationManager != null) {
                notificationManager.createNotificationChannels(getNotificationChannels());
            }
        }
    }

    @Nonnull
    private List<NotificationChannel> getNotificationChannels() {
        // On Android O and later, returns the five channels of the app and, while building the
        // list, deletes the deprecated channels, before the caller registers the new ones; below O
        // the list is empty.
        final List<NotificationChannel> notificationChannels = new ArrayList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannels.add(getNotificationChanneforIncomingCalls(CHANNEL_ID_INCOMING_CALL_WITHOUT_CONNECTION_SERVICE, R.string.IDS_JOURNAL_INCOMMING_CALLS, R.string.IDS_JOURNAL_INCOMMING_CALLS, NotificationManager.IMPORTANCE_MAX));
            notificationChannels.add(getNotificationChannel(CHANNEL_ID_MISSED_CALL, R.string.IDS_MY_CALL, R.string.IDS_PROPPAGEDESC_ANRUFE, NotificationManager.IMPORTANCE_HIGH));
            notificationChannels.add(getNotificationChannel(CHANNEL_ID_BACKGROUND_CALL, R.string.IDS_CALL_CONNECTED, R.string.IDS_CALL_CONNECTED, NotificationManager.IMPORTANCE_LOW));
            notificationChannels.add(getNotificationChannel(CHANNEL_ID_TEXT_CHAT, R.string.IDS_SETTINGS_NOTIFICATION_TEXTCHAT, R.string.IDS_SETTINGS_NOTIFICATION_TEXTCHAT_DESC, NotificationManager.IMPORTANCE_HIGH));
            notificationChannels.add(getNotificationChannel(CHANNEL_ID_PERSISTENCE, R.string.IDS_DATABASE, R.string.IDS_PROPPAGEDESC_DATABASES, NotificationManager.IMPORTANCE_NONE));
            deleteNotificationChannels();
        }
        return notificationChannels;
    }

    /**
     * Extends the base channel with the default ringtone, ringtone usage, lights and vibration,
     * and sets its importance to IMPORTANCE_HIGH in place of the argument. The vibration pattern
     * has 120 entries of 500 ms each, alternating a 500 ms pause and 500 ms of vibration, so it
     * lasts 120 × 500 ms = 60 s.
     */
    @Nonnull
    private NotificationChannel getNotificationChanneforIncomingCalls(@Nonnull String id, int localizationResourceId, int localizationResourceIdForDescription, int importance) {
        final NotificationChannel notificationChannel = getNotificationChannel(id, localizationResourceId, localizationResourceIdForDescription, importance);
        notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        notificationChannel.enableVibration(true);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        final int vibrationArrayLength = 120;
        final long[] vibrationDuration = new long[vibrationArrayLength];
        Arrays.fill(vibrationDuration, 500L);
        notificationChannel.setVibrationPattern(vibrationDuration);
        return notificationChannel;
    }

    @Deprecated
    private void deleteNotificationChannels() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getNotificationManager();
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel(CHANNEL_ID_DEPRECATED);
                notificationManager.deleteNotificationChannel(CHANNEL_ID_INCOMING_CALL);
            }
        }
    }

    /**
     * Logs the names of all channels registered for the app, one per line, at debug level.
     */
    public void printAllRegisteredNotificationChannels() {
       NotificationManager notificationManager = getNotificationManager();
       if (notificationManager != null) {
           List<NotificationChannel> l = notificationManager.getNotificationChannels();
           final StringBuilder sb = new StringBuilder("List of all registered notification channels:\n");
           if(l != null) {
               l.stream().forEach(e -> {
                   sb.append(e.getName());
                   sb.append("\n");
               });
               LOG.debug(sb.toString());
           }
       }
    }

    /**
     * Creates a channel with the given id and importance, and takes its name and description from
     * the two localized resource ids.
     */
    @Nonnull
    private NotificationChannel getNotificationChannel(@Nonnull String id, int localizationResourceId, int localizationResourceIdForDescription, int importance) {
        final NotificationChannel notificationChannel = new NotificationChannel(id, Localization.localize(localizationResourceId), importance);
        notificationChannel.setDescription(Localization.localize(localizationResourceIdForDescription));
        return notificationChannel;
    }

    /**
     * Returns null until initialize has stored a context; callers check for null and then skip
     * their work.
     */
    @Nullable
    private NotificationManager getNotificationManager() {
        if (applicationContext == null) {
            return null;
        }
        return ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * When the screen is off, a full wake lock with ACQUIRE_CAUSES_WAKEUP turns it on and a
     * partial wake lock keeps the CPU running. Both are acquired with a 10 s timeout and released
     * after 5 s on the UI thread. The isHeld checks make sure only locks that are still held get
     * released.
     */
    private void unlockScreenIfLocked() {
        if (isScreenLocked()) {
            if (applicationContext != null) {
                PowerManager powerManager = ((PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE));
                if (powerManager != null) {
                    PowerManager.WakeLock wakeLockDirty = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ucclient:MH24_SCREENLOCK");
                    wakeLockDirty.acquire(10000);
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ucclient:MH24_SCREENLOCK");
                    wakeLock.acquire(10000);

                    UIThread.runDelayed(() -> {
                        if (wakeLockDirty.isHeld()) {
                            wakeLockDirty.release();
                        }
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }, 5000);
                }
                else {
                    LOG.error("EListenerService.unlockScreenIfLocked: powerManager is null.");
                }
            }
        }
    }

    /**
     * Reports the screen as locked when it is not on, using isScreenOn before KitKat Watch and
     * isInteractive from then on; it also reports true when there is no context or no
     * PowerManager.
     */
    public boolean isScreenLocked() {

        boolean screenLocked = true;
        if (applicationContext != null) {
            PowerManager powerManager = ((PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE));
            if (powerManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    screenLocked = !powerManager.isScreenOn();
                } else {
                    screenLocked = !powerManager.isInteractive();
                }
            }
            else {
                LOG.error("Could not check if screen is locked because powerManager was null.");
            }
        }
        return screenLocked;
    }
}
