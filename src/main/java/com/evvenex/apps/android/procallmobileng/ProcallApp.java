/*
 * Holds the client's process-wide state as the Android Application: one server connector, lazily
 * built data managers with Preferences and database adapters, and the Telecom phone-account
 * integration. onCreate publishes the instance and runs getInstance's one-time setup, while
 * getInstance calls from other threads wait on a read-write lock held from class loading until
 * then. Lifecycle callbacks count started activities; entering the foreground resumes the session
 * and subscribes to CTI call events, and entering the background either shows an ongoing-call
 * notification or persists data and logs out. Connector callbacks drive login feedback and
 * certificate prompts, and incoming audio/video calls go to Telecom or to a notification.
 */
package com.evvenex.apps.android.procallmobileng;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.ExceptionActivity;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.component.line.CallActivity;
import com.evvenex.apps.android.procallmobileng.component.settings.certificate.CertificateActivity;
import com.evvenex.apps.android.procallmobileng.component.video.AVCallActivity;
import com.evvenex.apps.android.procallmobileng.component.video.AVIncomingCallActivity;
import com.evvenex.apps.android.procallmobileng.connection.PhoneConnectionService;
import com.evvenex.apps.android.procallmobileng.db.ChatDBHelper;
import com.evvenex.apps.android.procallmobileng.db.ContactDBHelper;
import com.evvenex.apps.android.procallmobileng.db.DatabaseOpenHelper;
import com.evvenex.apps.android.procallmobileng.db.ExceptionDBHelper;
import com.evvenex.apps.android.procallmobileng.db.FileTransferDBHelper;
import com.evvenex.apps.android.procallmobileng.db.GroupClusterDBHelper;
import com.evvenex.apps.android.procallmobileng.db.JournalDBHelper;
import com.evvenex.apps.android.procallmobileng.db.LineDBHelper;
import com.evvenex.apps.android.procallmobileng.db.PersistenceWorker;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.log.AndroidLoggerFactory;
import com.evvenex.apps.android.procallmobileng.model.AndroidDeviceInformation;
import com.evvenex.apps.android.procallmobileng.utils.AndroidAVCallMediaInterface;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.apps.android.procallmobileng.utils.Crypt;
import com.evvenex.apps.android.procallmobileng.utils.DocumentUtils;
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils;
import com.evvenex.apps.android.procallmobileng.utils.FixCursorWindow;
import com.evvenex.apps.android.procallmobileng.utils.Images;
import com.evvenex.apps.android.procallmobileng.utils.LogUtils;
import com.evvenex.apps.android.procallmobileng.utils.NotificationUtil;
import com.evvenex.apps.android.procallmobileng.utils.ProblemDetectionUtils;
import com.evvenex.apps.android.procallmobileng.utils.SystemMonitor;
import com.evvenex.apps.android.procallmobileng.utils.SystemMonitorInterface;
import com.evvenex.apps.android.procallmobileng.utils.UIHelper;
import com.evvenex.apps.android.procallmobileng.utils.UIThread;
import com.evvenex.apps.android.procallmobileng.utils.UpdateUIBroadcastReceiver;
import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnAppsRegisterPushTypeFlags;
import com.evvenex.asn.AsnCallDirection;
import com.evvenex.asn.AsnClientContentGroupClusterList;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.AsnCtiCallStatus;
import com.evvenex.asn.AsnCtiLineInfo;
import com.evvenex.asn.AsnNegotiateServerConnectionResult;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnPhoneLine;
import com.evvenex.asnconnector.AsnConnectorFramwork;
import com.evvenex.asnconnector.connection.LocalizationProvider;
import com.evvenex.asnconnector.connection.RequestFactory;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.connection.WebServiceConnectorListener;
import com.evvenex.asnconnector.connection.WebserviceLoginParameters;
import com.evvenex.asnconnector.connection.http.TrustCertificateUserInteraction;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.AbstractManager;
import com.evvenex.asnconnector.manager.CTIManager;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.FileTransferManager;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.asnconnector.manager.PersistenceManager;
import com.evvenex.asnconnector.manager.SettingsManager;
import com.evvenex.asnconnector.manager.VideoManager;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallContainer;
import com.evvenex.asnconnector.manager.objectwrapper.AVCallType;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.LineInfoWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper;
import com.evvenex.asnconnector.util.ErrorReportUtil;
import com.evvenex.asnconnector.util.PerformanceMeasurement;
import com.evvenex.asnconnector.util.SerialExecutionQueue;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.procallclient.controller.ChatGroupController;
import com.evvenex.procallclient.controller.JournalContactController;
import com.evvenex.procallclient.util.Localization;
import com.evvenex.procallclient.util.ObservableList;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the global application create point.
 *
 * @see android.app.Application
 */
public class ProcallApp extends Application implements WebServiceConnectorListener, TrustCertificateUserInteraction {
    /**
     * Read only in fireCatchableExceptionOccured, where it decides whether the report dialog opens
     * at once; it only matters when ALLOW_CATCHABLE_EXCEPTIONS is true.
     */
    private static final boolean ASK_FOR_PROBLEM_REPORT_IMMEDIATELY = false;
    /**
     * Set to true by the lifecycle callbacks once an ExceptionActivity is created; nothing in this
     * class sets it back to false.
     */
    public boolean exceptionShutdownPhase = false;
    /**
     * While false, fireCatchableExceptionOccured rethrows every exception it is given, wrapped in
     * a RuntimeException, instead of carrying on.
     */
    private static final boolean ALLOW_CATCHABLE_EXCEPTIONS = false;
    /**
     * This is needed to registrate this class as application entry point.
     */
    @Nullable
    private static ProcallApp INSTANCE;
    /**
     * A simple logger to show logs.
     */
    @Nonnull
    private static final Logger LOG = LoggerFactory.getLogger(ProcallApp.class);

    /**
     * Its write lock is taken in the static block below and released only in onCreate, so
     * getInstance calls from other threads block on the read lock until INSTANCE is published. The
     * thread that loaded the class still gets the read lock, because a ReentrantReadWriteLock lets
     * the write-lock holder acquire read locks as well.
     */
    @Nonnull
    private static final ReentrantReadWriteLock instanceLock = new ReentrantReadWriteLock();

    private static final @Nonnull
    Object sync = new Object();
    /**
     * The only one connector to communicate with the server
     */
    @Nullable
    private WebServiceConnector connector;
    /**
     * Serial background worker
     */
    @Nullable
    private SerialExecutionQueue backgroundWorker;

    /**
     * Created on first use by getDbHelper under dbHelperLock.
     */
    @Nullable
    private DatabaseOpenHelper dbHelper;
    /**
     * Created in initialize from the first-install time; stays null if reading the package info
     * there fails.
     */
    @Nullable
    private Crypt crypt;

    /**
     * Telecom account for the softphone integration. registerConnectionService sets it from
     * TelecomManager or from a new registration, and unregisterPhoneAccount clears it.
     */
    @Nullable
    private PhoneAccount phoneAccount;
    /**
     * Marks that getInstance has started its one-time setup. It is set before the setup steps run,
     * so a nested getInstance call during setup returns the instance without repeating them;
     * volatile makes the new value visible to other threads.
     */
    private volatile boolean initialized;

    /**
     * Starts as true, so the first activity start counts as entering the foreground and runs
     * appDidEnterForeground.
     */
    private boolean isInBackground = true;
    /**
     * Becomes true once the saved-state task queued by getConnector has run; stays false if there
     * is no background worker to run it.
     */
    private boolean initialLoaded = false;
    /**
     * Line ids passed to setCallWindowHidden; a line listed here doesn't reopen CallActivity on
     * its line events. Only touched on the UI thread, as the asserts in its accessors check.
     */
    private Set<String> hiddenCallWindowIds = new HashSet<>();
    /**
     * Number of started but not yet stopped activities. Reaching zero or below means the app has
     * gone to the background.
     */
    private int activeActivityCount = 0;
    /**
     * Held through weak references so that a destroyed activity stored here can still be garbage
     * collected; the getters return null once it is gone.
     */
    @Nullable
    private WeakReference<AbstractActivity> currentActivity = null;
    @Nullable
    private WeakReference<MainActivity> rootActivity = null;
    /**
     * Global subscription for all events from all data contents
     */
    @Nullable
    private AppSubscription subscription;
    /**
     * The manager for all chats.
     */
    @Nullable
    private ChatManager chatManager;
    /**
     * The manager for all contacts & group &  ASN client configuration.
     */
    @Nullable
    private ContactManager contactManager;
    /**
     * Built on first use from the chat and contact managers.
     */
    @Nullable
    private ChatGroupController chatGroupController;
    /**
     * Built on first use from the contact and journal managers.
     */
    @Nullable
    private JournalContactController journalContactController;

    /**
     * The manager for all journal entries (calls, missed calls ...).
     */
    @Nullable
    private JournalManager journalManager;
    /**
     * The manager for all file transfer entries (e.g. uploads, downloads).
     */
    @Nullable
    private FileTransferManager fileTransferManager;
    /**
     * The manager to load all lines and control cti interface.
     */
    @Nullable
    private CTIManager ctiManager;
    /**
     * The manager to store all persistent data
     */
    @Nullable
    private PersistenceManager persistenceManager;
    /**
     * The manager for all audio & video calls.
     */
    @Nullable
    private VideoManager videoManager;
    /**
     * The manager for all settings.
     */
    @Nullable
    private SettingsManager settingsManager;
    /**
     * Cached adapter built once by getSettingsPersistence and shared by the connector (device id)
     * and SettingsManager.
     */
    @Nullable
    private SettingsManager.Persistence settingsPersistance;
    /**
     * Id to subscription for audio & video calls.
     */
    @Nullable
    private UUID videoSubscriptionId;
    /**
     * Id to subscription for cti.
     */
    @Nullable
    private UUID ctiSubscriptionId;
    /**
     * Map with the line ids as key and the corresponding line subscription ids as value.
     */
    @Nonnull
    final HashMap<String, UUID> callSubscriptionIds = new HashMap<>();
    /**
     * Started in onCreate; appDidEnterForeground also turns on periodic system-info logging
     * through it.
     */
    @Nonnull
    private SystemMonitor systemMonitor = new SystemMonitor();
    /**
     * The callback that should be executed when an activity is started
     */
    @Nullable
    private static Callable onActivityStartedCall;

    /**
     * Each member that is built on first use has its own read-write lock. A getter that wins
     * tryLock on the write lock builds the member if needed; a caller that loses waits on the read
     * lock and then either finds the finished member or throws because none was built.
     */
    @Nonnull
    private final ReentrantReadWriteLock connectorLock = new ReentrantReadWriteLock();
    private @Nonnull
    final ReentrantReadWriteLock chatManagerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock fileTransferManagerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock journalManagerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock persistenceManagerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock contactManagerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock ctiManagerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock videoManagerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock settingsManagerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock settingsPersistanceLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock journalContactControllerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock chatGroupControllerLock = new ReentrantReadWriteLock();
    @Nonnull
    private final ReentrantReadWriteLock dbHelperLock = new ReentrantReadWriteLock();
    /**
     * Id of the ongoing-call notification shown while in the background; a new id is taken on each
     * show, and this one is used to cancel it.
     */
    @Nullable
    private Integer callInBackgroundNotificationID;
    /**
     * Public cached thread pool: threads are created on demand and idle ones are reused.
     */
    @Nonnull
    public final ExecutorService executorService = Executors.newCachedThreadPool();

    static {
        // held until onCreate has set INSTANCE
        instanceLock.writeLock().lock();
    }

    /**
     * Returns the published application and runs the one-time setup on the first call. Taking the
     * read lock makes callers wait until onCreate has set INSTANCE and released the write lock; if
     * INSTANCE is still null after that, a NullPointerException is thrown. Setup order: install
     * data, crash handler, lifecycle tracking, localizer, alarms, Firebase, then the delayed
     * manager creation.
     */
    public static @Nonnull
    ProcallApp getInstance() {
        instanceLock.readLock().lock();
        try {
            if (INSTANCE == null) {
                LOG.error("ProcallApp.getInstance: INSTANCE is null.");
                throw new NullPointerException("ProcallApp was not instanciated.");
            }

            if (INSTANCE.initialized) {
                return INSTANCE;
            }

            INSTANCE.initialized = true;
            LOG.info("Version: " + INSTANCE.getVersionName());
            AndroidLoggerFactory.writeDeviceInfoLog(INSTANCE, false);
            // initialize must come first: it creates the background worker that getConnector later
            // needs to read saved state, and the Crypt helper.
            INSTANCE.initialize();
            INSTANCE.registerNewUncaughtExceptionHandler();
            INSTANCE.registerNewActivityLifecycleCallbacks();
            INSTANCE.initializeLocalizer();
            INSTANCE.initializeFontInstances();
            INSTANCE.initializeMidnightAlarms();
            INSTANCE.initializeFirebaseApp();
            INSTANCE.initializeManagerInstances();

            return INSTANCE;
        } finally {
            instanceLock.readLock().unlock();
        }
    }

    /**
     * Publishes the app's data directory as the DATA_DIR system property, seeds Crypt with the
     * first-install time written as a decimal string, and creates the serial background worker.
     * Any exception is only printed, which leaves crypt and backgroundWorker null;
     * readApplicationSavedState then queues nothing.
     */
    private void initialize() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            System.setProperty("DATA_DIR", new File(packageInfo.applicationInfo.dataDir).getAbsolutePath());
            String seed = String.valueOf(packageInfo.firstInstallTime);
            LOG.info("Datadir "+ packageInfo.applicationInfo.dataDir+" -> "+new File(packageInfo.applicationInfo.dataDir).exists());
            crypt = new Crypt(seed);
            backgroundWorker = new SerialExecutionQueue(50, "ProcallApp background worker-queue");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs a default handler that reports, stores and shows crashes. The handler that was
     * installed before is captured first, so it can still be called at the end.
     */
    private void registerNewUncaughtExceptionHandler() {
        final Thread.UncaughtExceptionHandler originalUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, final Throwable e) {
                // don't create report/screen for known issue, it just spams.
                if (e instanceof java.lang.InternalError && e.getMessage() != null && e.getMessage().contains("Thread starting during runtime shutdown")) {
                    return;
                }

                @Nullable
                AbstractActivity activity = ProcallApp.this.getCurrentActivity();
                // Reporting is best effort: getVideoManager or the report itself can throw, and
                // any such exception is swallowed so the handler carries on.
                try {
                    Boolean activeCall = ProcallApp.this.getVideoManager().getActiveCall() != null;
                    ErrorReportUtil.sendProblemReport("Uncaught Exception in " + ((activity != null) ? activity.getClass().getSimpleName() : "Background") + " activeCall:" + activeCall + " !!!\n", e);
                } catch (Exception e1) {
                }
                LOG.error("UncaughtException " + getVersionName(), e);
                // Crashes whose message mentions ViewHolder, Inconsistency or RecyclerView stop
                // here: the current activity is refreshed, and neither the crash screen nor the
                // previous handler runs.
                if (e.getMessage()!=null && (e.getMessage().contains("ViewHolder") || e.getMessage().contains("Inconsistency") || e.getMessage().contains("RecyclerView"))) {
                    if (activity != null) {
                        activity.refresh();
                    }
                    return;
                }

                // For every other crash, the cached database content is cleared before the crash
                // screen starts.
                ProcallApp.this.clearApplicationSavedState();
                try {
                    // The exception is saved through ExceptionDBHelper, whose completion counts
                    // the latch down. Waiting at most 2 seconds limits how long the crash path can
                    // stall if the save never reports back.
                    CountDownLatch written = new CountDownLatch(1);
                    new ExceptionDBHelper().save(Collections.singletonList(e), null, result -> written.countDown());
                    written.await(2, TimeUnit.SECONDS);
                    AndroidLoggerFactory.writeCrashLog("UncaughtException " + getVersionName(), e);
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // NEW_TASK is required when starting an activity from the application context, and
                // CLEAR_TASK replaces whatever task stack existed with ExceptionActivity.
                startActivity(new Intent(ProcallApp.this, ExceptionActivity.class).putExtra("exception", e).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                // Calling the previously installed handler afterwards lets the platform's own
                // crash handling, which normally ends the process, still happen.
                if (originalUncaughtExceptionHandler != null) {
                    originalUncaughtExceptionHandler.uncaughtException(thread, e);
                } else {
                    LOG.error("ProcallApp.uncaughtException: ProcallApp.originalUncaughtExceptionHandler is null.");
                }
            }
        });
    }

    /**
     * Keeps currentActivity and rootActivity up to date and turns the balance of started and
     * stopped activities into foreground and background transitions.
     */
    private void registerNewActivityLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity instanceof ExceptionActivity) {
                    exceptionShutdownPhase = true;
                }
                if (activity instanceof MainActivity) {
                    setRootActivity((MainActivity) activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LOG.debug("onActivityStarted {}", activity.getClass().getSimpleName());
                setCurrentActivity(activity);

                // Example: in the background, starting activity A makes the count 1 and switches
                // to the foreground. If B starts before A stops, the count is 2 and the else
                // branch only re-checks the connection; when A then stops, the count is 1 and the
                // app stays in the foreground.
                activeActivityCount++;
                if (activeActivityCount > 0 && isInBackground == true) {
                    isInBackground = false;
                    appDidEnterForeground();
                } else if (!isInBackground) {
                    //check if connection was closed unexpectedly
                    getConnector().resumeIfUserWasLoggedIn();
                }

                // A callback set through addOnActivityStartedCall runs once, at the next activity
                // start, and is cleared even if it throws.
                if (onActivityStartedCall != null) {
                    try {
                        onActivityStartedCall.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    onActivityStartedCall = null;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Stopping the last started activity moves the app to the background.
                activeActivityCount--;
                if (activeActivityCount <= 0) {
                    isInBackground = true;
                    appDidEnterBackground(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Each reference is cleared only if it still points at the destroyed activity,
                // because a newer activity may already have replaced it.
                if (activity == getCurrentActivity()) {
                    setCurrentActivity(null);
                }
                if (activity instanceof MainActivity && getRootActivity() == activity) {
                    setRootActivity(null);
                }
                LOG.info("Destroyed Activity" + activity.toString());
            }
        });
    }

    /**
     * Routes the shared client library's localizer to the Android resource-based lookup of this
     * app.
     */
    private void initializeLocalizer() {
        Localization.localizer = (key) -> com.evvenex.apps.android.procallmobileng.utils.Localization.localize(key);
    }

    /**
     * Schedules UpdateUIBroadcastReceiver for the next local midnight and then every
     * AlarmManager.INTERVAL_DAY. The alarm runs on elapsed-realtime time, so the first trigger is
     * the current elapsed time plus the milliseconds left until midnight; later triggers repeat by
     * that interval and don't re-align to the wall clock.
     */
    private void initializeMidnightAlarms() {
        PendingIntent midnightBroadcastingPI = PendingIntent.getBroadcast(this, 0, new Intent(this, UpdateUIBroadcastReceiver.class), 0);
        long firstTrigger = SystemClock.elapsedRealtime() + millisecondsToNextMidnight();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (am != null) {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTrigger, AlarmManager.INTERVAL_DAY, midnightBroadcastingPI);
        } else {
            LOG.error("ProcallApp.setMidnightAlarms: am is null.");
        }
    }

    /**
     * Initializes Firebase and requests the instance token asynchronously. A non-empty token is
     * passed to SettingsManager as the push token; an empty token or a failed task is only logged.
     * A warning is also logged when the user has restricted the app in the background.
     */
    private void initializeFirebaseApp() {
        FirebaseApp.initializeApp(this);
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult().getToken();
                    if (!StringUtils.isNullOrEmpty(token)) {
                        getSettingsManager().setPushToken(token);
                        LOG.debug("FCM: FirebaseInstanceId received token");
                    } else {
                        LOG.error("FCM: FirebaseInstanceId received an empty token");
                    }
                } else {
                    LOG.error("FCM: FirebaseInstanceId could not receive token");
                }
            }
        });
        if (AndroidDeviceInformation.isBackgroundRestricted(this)) {
            LOG.warn("FCM: BackgroundRestricted:true, FCM may not deliver messages to apps which were put into background restriction by the user!!!");
        }
    }

    /**
     * Touches every manager getter one second after setup so that each manager exists. The Handler
     * is bound to the looper of the thread running getInstance's first setup, which is onCreate's
     * thread, so the getters run there; the connector is created by the first getter that needs
     * it.
     */
    private void initializeManagerInstances() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            LOG.debug("ProcallApp.getInstance: will try to initialize all managers, if they are not initialized yet (investigating RTCSP-1262)");

            getContactManager();
            getChatManager();
            getJournalManager();
            getCtiManager();
            getVideoManager();
            getSettingsManager();
            getFileTransferManager();
            getPersistenceManager();
        }, 1000);
    }


    /**
     * Returns the installed version name, or "Unknown" when the app's own package can't be found.
     */
    @Nonnull
    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
            return "Unknown";
        }
    }

    /**
     * Holds a single callback for the next activity start; a second call before that start
     * replaces the first.
     */
    public static void addOnActivityStartedCall(Callable call) {
        ProcallApp.onActivityStartedCall = call;
    }

    /**
     * Cancels the ongoing-call notification if an id was ever stored; the id itself is kept.
     */
    private void cancelCallInBackgroundNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            if (callInBackgroundNotificationID != null) {
                mNotifyMgr.cancel(callInBackgroundNotificationID);
            }
        }
    }

    /**
     * Shows a low-priority, ongoing notification for the active audio/video call while the app is
     * in the background. Nothing is shown when no video manager exists yet or a Telecom phone
     * account is connected. Any earlier such notification is cancelled first and a new unique id
     * is taken. The title uses the call's display name, or the unknown-name string, and a tap
     * opens AVCallActivity through a one-shot PendingIntent.
     */
    private void showCallInBackgroundNotification() {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.phone_receiver3);
        if (videoManager != null && !isPhoneAccountConnected()) {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                cancelCallInBackgroundNotification();

                callInBackgroundNotificationID = NotificationUtil.getUniqueNotificationId();
                NotificationUtil.SHARED_INSTANCE.initialize(this);
                AVCallContainer call = videoManager.getActiveCall();
                String callerDisplayName;
                if (call != null && call.getDisplayName() != null) {
                    callerDisplayName = call.getDisplayName();
                } else {
                    callerDisplayName = getString(R.string.IDS_UNKNOWN);
                }
                String text = com.evvenex.apps.android.procallmobileng.utils.Localization.localize(R.string.IDS_SIPAV_CALL_WITH, callerDisplayName);
                mBuilder.setContentTitle(text);

                mBuilder.setPriority(Notification.PRIORITY_LOW);
                mBuilder.setOngoing(true); // non dismissable
                mBuilder.setChannelId("background_call");
                mBuilder.setAutoCancel(true); // close notification after user interaction
                mBuilder.setVibrate(new long[]{}); // Vibration pattern disable
                mBuilder.setLights(0, 0, 0); // LED disable
                Intent resultIntent = new Intent(this, AVCallActivity.class);

                // CLEAR_TOP together with SINGLE_TOP brings an existing AVCallActivity to the
                // front instead of stacking another copy.
                int notificationFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
                resultIntent.addFlags(notificationFlags);
                int requestCode = 0;
                int flags = PendingIntent.FLAG_ONE_SHOT;
                PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, resultIntent, flags);
                mBuilder.setContentIntent(pendingIntent);

                mBuilder.setStyle(new NotificationCompat.InboxStyle());
                // CATEGORY_CALL is set only on API 21 and later.
                if (Build.VERSION.SDK_INT >= 21) {
                    mBuilder.setCategory(Notification.CATEGORY_CALL);
                }
                mNotifyMgr.notify(callInBackgroundNotificationID, mBuilder.build());
            } else {
                LOG.error("ProcallApp.showNotificationsIfNeeded: mNotifyMgr is null.");
            }
        }
    }

    /**
     * A safe way to exit your application after a crash.
     *
     * @param millisDelay Milliseconds to wait until kill and restart the application.
     */
    public static void killAndRestartApplication(int millisDelay) {
        // Schedules MainActivity through an RTC alarm millisDelay milliseconds from now, then ends
        // the process with System.exit(0). FLAG_CANCEL_CURRENT replaces any earlier pending
        // restart that uses the same request code. If AlarmManager is unavailable, the process
        // still exits but no restart is scheduled. INSTANCE must already be set.
        final Intent intent = new Intent(INSTANCE, MainActivity.class);
        final PendingIntent activity = PendingIntent.getActivity(INSTANCE, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) ProcallApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        if (mgr != null) {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + millisDelay, activity);
        } else {
            LOG.error("ProcallApp.killAndRestartApplication: mgr is null.");
        }
        System.exit(0);
    }

    /**
     * This method calculates the next number of milli seconds until the
     * next midnight (00:00 @ of the next day).<br><br>
     * Maybe you were looking for this one when an app should refresh at midnight, a day changes
     * or does something different while collecting/displaying data.
     *
     * @return number of milli seconds, between the current time and the next midnight (00:00 o'clock).
     */
    private static long millisecondsToNextMidnight() {
        // Moves a calendar for the current time one day ahead and zeroes its time fields. Example:
        // at 22:30:00.000 local time the target is tomorrow at 00:00, so 5,400,000 ms are
        // returned. Calendar.add also handles month and year rollovers.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        return midnight.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * Counts the activities that can handle the intent, passing the flags value shown to the
     * query. Returns 0 when the instance isn't set yet or the query throws.
     */
    public static int installedAppCountForIntent(Intent intent) {
        try {
            if (INSTANCE != null) {
                return INSTANCE.getPackageManager().queryIntentActivities(intent, 128).size();
            }
        } catch (Exception e) {
            LOG.error("No Application found for that action: " + StringUtils.getNonnull(intent.getAction()));
        }

        return 0;
    }

    /**
     * Builds the app's folder inside the public Documents directory, named by the localized short
     * app name and ending with a slash; the file transfer adapter saves files there.
     */
    public static String getStoragePath() {
        String applicationName = com.evvenex.apps.android.procallmobileng.utils.Localization.localize(R.string.IDS_OEM_PN_CLIENTMOBILEAPPSTORENAME_SHORT);
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + applicationName + "/";
    }

    /**
     * Sets up debug aids and localization, publishes INSTANCE and runs getInstance's setup, then
     * wires notifications, call events, the Telecom account and the system monitor. The finally
     * block releases the write lock taken in the static block even if setup throws, so threads
     * waiting in getInstance are freed.
     */
    @Override
    public void onCreate() {
        // assertions are only enabled while a debugger is connected
        UniversalAssert.enableAssertions = Debug.isDebuggerConnected();
        PerformanceMeasurement.ENABLED = FeatureUtils.isDebugVersion();

        // Lets the connector library translate its keys through this app's string resources.
        LocalizationProvider.setResources(new LocalizationProvider.LocalizationResources() {
            @Nonnull
            @Override
            public String localize(@Nonnull String key) {
                // Looks up a string resource by name (in full, so that a key of digits, such as a
                // number, isn't taken for an id). When none exists, the key itself is returned
                // instead of failing.
                int id = getResources().getIdentifier(getPackageName() + ":string/" + key, null, null);
                if (id != 0) {

                    return getString(id);
                } else {
                    return key;
                }
            }
        });

        // register ErrorReporting
        if (!FeatureUtils.isDebugVersion()) {
            ErrorReportUtil.initErrorReporting(this);
        }

        FixCursorWindow.fix();

        ProblemDetectionUtils.enableLeakCanaryOnlyInTestMode();
        ProblemDetectionUtils.enableVMStrictModeInDebugMode();

        if (INSTANCE == null) {
            try {
                INSTANCE = this;
                getInstance();
            } finally {
                instanceLock.writeLock().unlock();
            }
        }

        NotificationUtil.SHARED_INSTANCE.initialize(getApplicationContext());
        // Creates the video manager, and with it the connector, on this thread if they don't exist
        // yet.
        registerForAVCallEvents();
        // Checks the Telecom phone account without prompting the user; the prompting variant runs
        // when the app enters the foreground.
        registerConnectionService(false);
        // Keeps the phone account in step with SIP lines as they are added or removed.
        registerSipLineUpdate();
        systemMonitor.startMonitoring();
        super.onCreate();
    }

    /**
     * Runs when an activity starts while the app counts as being in the background.
     */
    private void appDidEnterForeground() {
        LOG.info("appDidEnterForeground");

        systemMonitor.startLogSystemInfoPeriodicallyInForeground(3000);
        AbstractActivity currentActivity = getCurrentActivity();
        // Local data is marked dirty unless the incoming-call screen is the current activity.
        boolean notInAVCall = (currentActivity == null || !(currentActivity instanceof AVIncomingCallActivity));
        if (notInAVCall) {
            PersistenceWorker.setDataDirty();
        }
        getConnector().resumeIfUserWasLoggedIn();
        // The global subscription is created only once and kept across background periods; only
        // onTerminate ends it.
        if (subscription == null) {
            subscription = new AppSubscription(this);
            subscription.subscribeGlobal();
        }

        // CTI call events are subscribed on each foreground entry and dropped again in
        // appDidEnterBackground or on hang-up.
        registerForCtiCallEvents();
        // Here the Telecom check may prompt the user, through checkPhoneAccountStatus.
        registerConnectionService(true);
        boolean phoneAccountConnected = isPhoneAccountConnected();
        if (phoneAccountConnected && currentActivity != null) {
            currentActivity.requestSoftphoneCallPermission(new Callback<Boolean>() {
                @Override
                public void call(@Nullable Boolean result) {
                    if (result != null && result == false) {
                        LOG.warn("Missing softphone call permissions");
                    }
                }
            });
        }

        if (currentActivity != null) {
            currentActivity.onDidEnterForeground();
        }

        // Sends a debug-level report saying whether the Telecom integration is active, together
        // with the device id.
        ErrorReportUtil.sendMessage("Android ConnectionService Usage", ErrorReportUtil.Level.DEBUG, new ErrorReportUtil.Extra("connectionServiceEnabled", phoneAccountConnected, true), new ErrorReportUtil.Extra("uniqueDeviceID", getConnector().getUniqueDeviceID(), true));
    }

    /**
     * Lets the current activity react first, then either keeps an active call visible or persists
     * and logs out (through prepareForBackground), drops the CTI subscriptions and deletes zipped
     * log files older than seven days.
     */
    private void appDidEnterBackground(Activity activity) {
        LOG.info("appDidEnterBackground");
        AbstractActivity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.onDidEnterBackground();
        }

        prepareForBackground();
        unregisterForCtiCallEvents();

        //delete zipped log files older than 7 days
        LogUtils.deleteLogZipFilesOlderThanNDays(7);
    }

    /**
     * Asks the video manager asynchronously whether a call is active. With a call, the
     * ongoing-call notification is shown and the session stays logged in; without one,
     * persistAndLogout runs.
     */
    public void prepareForBackground() {
        getVideoManager().hasActiveCall(new Callback<Boolean>() {
            @Override
            public void call(Boolean hasCall) {
                if (hasCall) {
                    ProcallApp.this.showCallInBackgroundNotification();
                } else {
                    ProcallApp.this.persistAndLogout();
                }
            }
        });
    }

    /**
     * Logs out without a relogin, removes the ongoing-call notification, re-checks the phone
     * account without prompting and then starts persisting data.
     */
    private void persistAndLogout() {
        logout(false);
        cancelCallInBackgroundNotification();
        registerConnectionService(false);

        PersistenceWorker.startPersistingData();
    }

    /**
     * Clears the connection text in the current activity and asks the connector to log out. For a
     * relogin, the settings manager is unregistered first, but only if it already exists: the
     * field is read directly, so logging out never creates it.
     */
    public void logout(boolean isRelogin) {
        AbstractActivity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.clearConnectionInfoInSubtitleArea();
        }
        if (isRelogin) {
            if (settingsManager != null) {
                settingsManager.unregister();
            }
        }
        getConnector().logout(isRelogin);
    }

    @Override
    public void onTerminate() {
        // Ends the global subscription if one was created; otherwise only an error is logged.
        if (subscription != null) {
            subscription.unsubscribeGlobal();
        } else {
            LOG.error("ProcallApp.onTerminate: subscription is null. Cannot unsubscribeGlobal.");
        }
        super.onTerminate();
    }

    public void login(WebserviceLoginParameters parameters) {
        // Non-null parameters go to the connector, which is created if needed; null is only
        // logged.
        if (parameters != null) {
            getConnector().login(parameters);
        } else {
            LOG.error(ProcallApp.class.getCanonicalName() + ".login: parameters is null.");
        }
    }

    public boolean isInBackground() {
        // Reports the background whenever no current activity is known, whatever the counter-based
        // flag says.
        if (getCurrentActivity() == null) {
            return true;
        }

        return isInBackground;
    }

    /**
     * Queues a task on the serial background worker: if the user was logged in and the app is in
     * the foreground, the connector resumes with the stored credentials, and completeListener is
     * then called with true in every case. getConnector calls this while still holding its write
     * lock, so the task's own getConnector call loses tryLock and waits on the read lock until the
     * connector is published. With no backgroundWorker nothing is queued and completeListener is
     * never called.
     */
    private void readApplicationSavedState(@Nonnull final Callback<Boolean> completeListener) throws MalformedURLException {
        Runnable readPersistedDataTask = () -> {
            if (Preferences.readUserWasLoggedInFlag()) {
                if (!isInBackground()) {
                    getConnector().resumeWithStoredCredentials();
                }
            }
            completeListener.call(true);
        };
        if (backgroundWorker != null) {
            backgroundWorker.run(readPersistedDataTask);
        }
    }

    /**
     * Method to clear the cache
     */
    public void clearApplicationSavedState() {
        // Clears the whole database through DatabaseOpenHelper, creating the helper if it doesn't
        // exist yet.
        getDbHelper().clearDB();
    }

    @Nullable
    public PhoneAccount getPhoneAccount() {
        return phoneAccount;
    }

    public String getConnectionServiceId() {
        // Id used for the Telecom PhoneAccountHandle: the package name followed by
        // ".connectionService".
        return getApplicationContext().getPackageName() + ".connectionService";
    }

    public boolean isInitialLoaded() {
        return initialLoaded;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LOG.warn("Low Memory-------------------------------------");
    }

    public void openLoginFragment() {
        // Restarts the MainActivity stack unless the root activity exists and already shows the
        // login screen; newActivityStack also finishes the current activity.
        MainActivity activity = getRootActivity();
        if (activity == null || !activity.isDisplayingLoginFragment()) {
            newActivityStack(MainActivity.class, getCurrentActivity());
        }
    }

    public void activateMainFragment() {
        // Switches the root activity to the main screen only if it exists and isn't showing that
        // screen already.
        MainActivity activity = getRootActivity();
        if (activity != null && !activity.isDisplayingMainFragment()) {
            activity.activateMainFragment();
        }
    }

    @Override
    public void logInSucceeded(AsnContact ownContact, AsnNegotiateServerConnectionResult result, @Nullable AsnConfigSTUNandTURNList stunturnList, boolean isResume) {
        // The login result data isn't used here; the UI is only switched to the main screen, on
        // the UI thread.
        UIThread.runImmediately(new Runnable() {
            @Override
            public void run() {
                activateMainFragment();
            }
        });
    }

    @Override
    public void logInFailed(@Nonnull final WebServiceConnector.ConnectionError error, @Nonnull final String messageToDisplay) {
        // Turns each connection error into feedback for the user on the UI thread; when there is
        // no current activity, nothing is shown.
        UIThread.runImmediately(new Runnable() {
            @Override
            public void run() {
                try {
                    AbstractActivity currentActivity = getCurrentActivity();
                    if (currentActivity != null) {
                        if (error == WebServiceConnector.ConnectionError.INVALID_SERVER_VERSION) {
                            currentActivity.showMessageToUser(AbstractActivity.MessageType.Error, messageToDisplay, null);
                        } else if (error == WebServiceConnector.ConnectionError.LICENSE_NOT_VALID) {
                            currentActivity.showMessageToUser(AbstractActivity.MessageType.Error, messageToDisplay, null);
                        } else if (error == WebServiceConnector.ConnectionError.AUTH) {
                            // For authentication errors, the stored login is marked invalid and
                            // the login screen opens once the user has dismissed the error.
                            currentActivity.showError(messageToDisplay, new Callback<Void>() {
                                @Override
                                public void call(Void parameter) {
                                    Preferences.setLoginParametersValid(false);
                                    openLoginFragment();
                                }
                            });
                        } else if (error == WebServiceConnector.ConnectionError.NETWORK) {
                            currentActivity.setConnectionInfoInSubtitleArea(messageToDisplay);
                        } else if ((error == WebServiceConnector.ConnectionError.TRAFFIC)
                                || (error == WebServiceConnector.ConnectionError.SERVERUNREACHABLE)
                                || (error == WebServiceConnector.ConnectionError.UNKNOWN)) {
                            // For traffic, unreachable-server and unknown errors, a user who was
                            // logged in before only sees the subtitle text, while anyone else gets
                            // a connection-error dialog.
                            if (Preferences.readUserWasLoggedInFlag()) {
                                currentActivity.setConnectionInfoInSubtitleArea(messageToDisplay);
                            } else {
                                currentActivity.showConnectionError(messageToDisplay, null, null);
                            }
                        } else if (error == WebServiceConnector.ConnectionError.CONFIGURATION) {
                            currentActivity.showConnectionError(messageToDisplay, null, null);
                        } else if (error == WebServiceConnector.ConnectionError.AUTO_SERVER_LOOKUP_FAILED) {
                            currentActivity.showConnectionError(messageToDisplay, null, null);
                        } else if (error == WebServiceConnector.ConnectionError.CERTIFICATE_MISTRUST) {
                            currentActivity.showConnectionError(messageToDisplay, null, null);
                        } else {
                            // Any other error shows a generic message and is logged by name.
                            currentActivity.showMessageToUser(AbstractActivity.MessageType.Error, com.evvenex.apps.android.procallmobileng.utils.Localization.localize(R.string.IDS_UNKNOWN_ERROR), null);
                            LOG.error("Not handled error: " + error.name());
                        }
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException raised while showing the feedback is logged instead
                    // of being thrown further.
                    LOG.error("There was no current activity referenced to show the connection error to the user.", e);
                }
            }
        });
    }

    /**
     * Connection progress, connection loss, request and traffic callbacks need no handling here
     * and are left empty.
     */
    @Override
    public void tryingToConnect() {
    }

    @Override
    public void connectionLost() {
    }

    @Override
    public void loggedOut(final boolean isRelogin) {
        // On the UI thread, clears the connection text; a relogin also opens the login screen.
        UIThread.runImmediately(new Runnable() {
            @Override
            public void run() {
                AbstractActivity currentActivity = getCurrentActivity();
                if (currentActivity != null) {
                    currentActivity.clearConnectionInfoInSubtitleArea();
                }
                if (isRelogin) {
                    openLoginFragment();
                }
            }
        });
    }

    @Override
    public void userWasLoggedInFlagChanged(boolean userWasLoggedIn) {
        // Persists the flag that readApplicationSavedState and logInFailed read later.
        Preferences.saveUserWasLoggedInFlag(userWasLoggedIn);
    }

    @Override
    public void requestStarted(AbstractAsnOperation<?, ?, ?> asnOperation) {
    }

    @Override
    public void requestFinished(AbstractAsnOperation<?, ?, ?> asnOperation, Exception exception) {
    }

    @Override
    public void trafficOccured(TreeMap<String, WebServiceConnector.TrafficMetric> trafficMetricMap) {
    }

    /**
     * Decides whether the connector may trust a server certificate. A certificate that is already
     * stored is accepted at once; a failure while reading the store is only printed and leads to
     * asking the user. Otherwise the calling thread waits, checking every 100 ms, until an
     * activity is current, and then shows the certificate dialog there.
     */
    @Override
    public boolean trustCertificate(final X509Certificate certificate) {
        // check whether the certificate was already trusted before

        try {
            if (Preferences.isTrustedCertificate(certificate)) {
                return true;
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }

        while (true) {
            // we must wait for an activity
            final AbstractActivity finalActivity = getCurrentActivity();
            if (finalActivity == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                continue;
            }

            // show the user a dialog to decide whether the certificate can be trusted or not

            final boolean[] returnVal = {false};

            // The answer travels through a one-element array because the anonymous callback can't
            // assign a local variable; the method returns whatever the array holds when
            // showCertificateModalDialog returns.
            finalActivity.showCertificateModalDialog(new UIHelper.ModalDialogCallable() {
                @Override
                public boolean pressed(DialogInterface dialog, int which) {
                    switch (which) {
                        // Accepting stores the certificate, so later calls pass the first check. A
                        // failure to store it is only printed, and the certificate is still
                        // trusted for this call.
                        case DialogInterface.BUTTON_POSITIVE:
                            returnVal[0] = true;
                            try {
                                Preferences.addCertificate(certificate);
                            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                                e.printStackTrace();
                            }
                            return true;
                        case DialogInterface.BUTTON_NEGATIVE:
                            returnVal[0] = false;
                            return true;
                        // The neutral button opens CertificateActivity with the certificate and
                        // leaves the dialog open.
                        case DialogInterface.BUTTON_NEUTRAL:
                            Intent showCertificateIntent = new Intent(finalActivity, CertificateActivity.class);
                            showCertificateIntent.putExtra("certificateId", certificate);
                            finalActivity.startActivity(showCertificateIntent);
                            return false; // by returning false it ensures the dialog is not closed automatically
                    }
                    return false;
                }

                @Override
                public void dismissed(DialogInterface dialog) {
                }
            });
            return returnVal[0];
        }
    }

    /**
     * Only navigates back to the main activity.
     */
    public void navigateBackToRootActivity() {
        // Starts MainActivity with CLEAR_TOP and SINGLE_TOP and finishes no activity, so an
        // existing MainActivity comes back to the top of the task.
        getInstance().newActivityStack(MainActivity.class, null, false);
    }

    public void newActivityStack(final Class<? extends Activity> activity, Activity currentActivity) {
        // Keeps the task and only clears what lies above an existing instance of the target.
        newActivityStack(activity, currentActivity, false);
    }

    /**
     * Starts the given activity from the application context, which is why NEW_TASK is set. With
     * deleteAllActivities the whole task is cleared; otherwise SINGLE_TOP reuses an instance
     * already on top. A given currentActivity is cancelled and finished, together with the
     * activities of its affinity below it in the task, without a transition animation, before the
     * new activity starts.
     */
    public void newActivityStack(final Class<? extends Activity> activity, Activity currentActivity, boolean deleteAllActivities) {
        Intent intent = new Intent(this, activity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (deleteAllActivities) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        if (currentActivity != null) {
            currentActivity.setResult(Activity.RESULT_CANCELED);
            currentActivity.finish();
            currentActivity.finishAffinity();
            currentActivity.overridePendingTransition(0, 0);
        }

        startActivity(intent);
    }

    @Nullable
    public AbstractActivity getCurrentActivity() {
        return (currentActivity != null) ? currentActivity.get() : null;
    }

    /**
     * Ignores the leak-analysis activity in debug builds and the named wrapper activity, so
     * neither becomes current and neither reaches the AbstractActivity cast. Every other activity
     * is cast and held weakly; null stores an empty reference.
     */
    public void setCurrentActivity(@Nullable Activity currentActivity) {
        if (FeatureUtils.isDebugVersion() && currentActivity != null && currentActivity.getClass().getSimpleName().equals("LeakActivity")) {
            return;
        }

        if (currentActivity != null && currentActivity.getClass().getSimpleName().equals("PlayCoreDialogWrapperActivity")) {
            // this is not our own activity!
            return;
        }

        this.currentActivity = new WeakReference<>((AbstractActivity) currentActivity);
    }

    @Nullable
    public MainActivity getRootActivity() {
        return (rootActivity != null) ? rootActivity.get() : null;
    }

    public void setRootActivity(@Nullable MainActivity rootActivity) {
        // Held weakly, like the current activity; null stores an empty reference.
        this.rootActivity = new WeakReference<>(rootActivity);
    }

    public void addConnectionListener(@Nonnull WebServiceConnectorListener listener) {
        // Listeners are added to the connector, which is created if it doesn't exist yet.
        getConnector().addListener(listener);
    }

    public void removeConnectionListener(@Nonnull WebServiceConnectorListener listener) {
        getConnector().removeListener(listener);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Prints, logs and saves the exception (without waiting for the save to finish) and writes a
     * crash log. With ALLOW_CATCHABLE_EXCEPTIONS false, it then rethrows the exception wrapped in
     * a RuntimeException, which reaches the uncaught-exception handler unless a caller catches it;
     * only when that constant is true can the report dialog be offered instead.
     */
    public void fireCatchableExceptionOccured(@Nonnull Exception exception) {
        exception.printStackTrace();
        LOG.warn("Problem identified", exception);
        new ExceptionDBHelper().save(Collections.singletonList(exception), null, result -> {
        });
        final @Nullable AbstractActivity activity = getCurrentActivity();

        AndroidLoggerFactory.writeCrashLog("Critical problem occured", exception);
        if (ALLOW_CATCHABLE_EXCEPTIONS) {
            if (ASK_FOR_PROBLEM_REPORT_IMMEDIATELY && activity != null) {
                showErrorReportDialog(activity, exception);
            }
        } else {
            throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    /**
     * The positive button zips the logs and passes them with the exception message to
     * Communication.sendProblemReport. A toast tells the user when no mail app took the report or
     * when the log archive couldn't be created. Every button closes the dialog, because pressed
     * always returns true.
     */
    private void showErrorReportDialog(final AbstractActivity activity, final Exception exception) {
        UIHelper.showConfirmationModalDialog(activity, com.evvenex.apps.android.procallmobileng.R.string.IDS_ERRORREPORT_SEND, new UIHelper.ModalDialogCallable() {
            @Override
            public boolean pressed(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        File zippedLogFile = LogUtils.zipLogs(true);
                        if (zippedLogFile != null) {
                            ByteArrayOutputStream os = new ByteArrayOutputStream();
                            exception.printStackTrace(new PrintStream(os));
                            if (!Communication.sendProblemReport(getCurrentActivity(), exception.getMessage(), false, zippedLogFile)) {
                                String messageToUser = com.evvenex.apps.android.procallmobileng.utils.Localization.localize(R.string.IDS_NO_EMAIL_APP);
                                Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // TODO Show something like they have to contact support manually and send the log files (or create a manually error-report function in settings)
                            String messageToUser = com.evvenex.apps.android.procallmobileng.utils.Localization.localize(R.string.IDS_LOG_ARCHIVE_CREATION_FAILED);
                            Toast.makeText(getApplicationContext(), messageToUser, Toast.LENGTH_LONG).show();
                            LOG.error("Zip for logfiles could not be created");
                        }
                        break;
                }
                return true;
            }

            @Override
            public void dismissed(DialogInterface dialog) {
            }
        }, false);
    }

    @Nullable
    public String getEncKey() {
        // Returns the push encryption key that the settings persistence stored, or null.
        return Preferences.readPushEncryptionKey();
    }

    /**
     * Subscribes to audio/video call changes and keeps the subscription id. Only the first call in
     * each event is examined: an added incoming call raises the incoming-call UI, and a removed
     * call cleans up notifications and may end the background session.
     */
    private void registerForAVCallEvents() {
        videoSubscriptionId = getVideoManager().addCallSubscriber(new EventListener<AVCallContainer>(AVCallContainer.class) {

            @Override
            public void onEvent(Action action, List<AVCallContainer> list) {
                if (!list.isEmpty()) {
                    final AVCallContainer call = list.get(0);
                    final String callId = call.getId();
                    getVideoManager().getCallByID(callId);
                    if (action == Action.ADDED) {
                        // An added call is announced only when incoming-call notifications are
                        // enabled and the call is incoming. Softphone calls are announced only on
                        // a device set up as a softphone, and only calls with no call state yet.
                        if (Preferences.isNotificationForIncomingCallsEnabled() && call.isIncoming()) {
                            if (!call.isSoftphoneCall() || isSoftphoneDevice()) {
                                // display the call notification only for calls without a call state yet
                                if (call.getCallState() == null) {
                                    // A softphone call goes through TelecomManager when the
                                    // integration feature is on and the phone account is
                                    // connected; every other call uses the plain notification or
                                    // screen.
                                    if (call.isSoftphoneCall() && FeatureUtils.isConnectionServiceIntegrationEnabled() && isPhoneAccountConnected()) {
                                        getConnector().resumeIfUserWasLoggedIn();
                                        TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                                        if (telecomManager != null) {
                                            if (phoneAccount != null && phoneAccount.getAccountHandle() != null) {
                                                String notificationText = call.getBestRemoteNumberSC();
                                                Bundle extras = new Bundle();
                                                extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false);

                                                Bundle avExtras = new Bundle();
                                                // The call id goes into the top-level extras and
                                                // also into a nested bundle under
                                                // EXTRA_INCOMING_CALL_EXTRAS.
                                                avExtras.putString("EXTRA_AV_CONNECTION_ID", callId);

                                                extras.putString("EXTRA_AV_CONNECTION_ID", callId);
                                                // This overwrites the false set above: speakerphone
                                                // is requested for every call type except AudioOnly.
                                                extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, call.getCallType() != AVCallType.AudioOnly);
                                                extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, avExtras);
                                                // The caller's best number becomes a tel: URI for
                                                // the incoming address; without a number, null is
                                                // passed.
                                                extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, notificationText != null ? Uri.fromParts(PhoneAccount.SCHEME_TEL, notificationText, null) : null);
                                                // Video calls and both desktop-sharing types ask for
                                                // a bidirectional video state.
                                                if (call.getCallType() == AVCallType.AudioVideo || call.getCallType() == AVCallType.DesktopSharing || call.getCallType() == AVCallType.ReverseDesktopSharing) {
                                                    extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL);
                                                }
                                                try {
                                                    telecomManager.addNewIncomingCall(phoneAccount.getAccountHandle(), extras);
                                                } catch (SecurityException exception) {
                                                    // When Telecom refuses with a SecurityException, the
                                                    // call falls back to the plain notification path and
                                                    // a warning report with the device id is sent.
                                                    String message = "Failed to call addNewIncomingCall() in TelecomManager (ConnectionService Integration) but PhoneAccount was connected. This should not happen. URI: " + phoneAccount.getAddress();
                                                    LOG.error(message, exception);
                                                    showIncomingCallNotificationWithoutConnectionServiceIntegration(call);
                                                    ErrorReportUtil.sendMessage("Failed to call addNewIncomingCall() in TelecomManager (ConnectionService Integration) but PhoneAccount was connected. This should not happen.", ErrorReportUtil.Level.WARNING, new ErrorReportUtil.Extra("uniqueDeviceID", getConnector().getUniqueDeviceID(), true));
                                                }
                                            } else {
                                                LOG.error("Failed to show incoming call - PhoneAccount was not ready");
                                            }
                                        } else {
                                            LOG.error("Failed to show incoming call - TelecomManager was not ready");
                                        }
                                    } else {
                                        showIncomingCallNotificationWithoutConnectionServiceIntegration(call);
                                    }
                                }
                            }
                        }
                    } else if (action == Action.REMOVED) {
                        LOG.debug("AVCALLEVENT: Removing call: " + callId);
                        // cancel notifications for incoming call
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The incoming-call notification is cancelled only when no phone
                            // account is connected, the call has an id and the screen is unlocked.
                            if (!isPhoneAccountConnected() && callId != null && !NotificationUtil.SHARED_INSTANCE.isScreenLocked()) {
                                NotificationUtil.SHARED_INSTANCE.cancelNotificationForIncomingCall();
                            }
                        }

                        // If this removal left no active call, onLastCallEnded runs; a null answer
                        // does nothing.
                        getVideoManager().hasActiveCall(new Callback<Boolean>() {
                            @Override
                            public void call(@Nullable Boolean hasCall) {
                                if (hasCall != null && hasCall == false) {
                                    onLastCallEnded();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * On Android Q and later, where the platform limits starting activities from the background,
     * the connector is asked to resume and a notification is shown and its id stored. The
     * notification carries the call id, the display name (or the unknown string) and whether the
     * call has video; a call without an id shows nothing. Earlier versions open
     * AVIncomingCallActivity directly.
     */
    private void showIncomingCallNotificationWithoutConnectionServiceIntegration(@Nonnull AVCallContainer call) {
        String callId = call.getId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (callId != null) {
                getConnector().resumeIfUserWasLoggedIn();
                String displayName = call.getDisplayName();
                if (displayName == null) {
                    displayName = getString(R.string.IDS_UNKNOWN);
                }

                NotificationUtil.SHARED_INSTANCE.showNotificationAndStoreIdForIncomingCall(callId, displayName, call.getCallType() != AVCallType.AudioOnly);
            }
            LOG.debug("AVCALLEVENT: Adding call: " + callId);
        } else {
            AVIncomingCallActivity.show(callId, call.getDisplayName(), !call.isAudioOnly(), getInstance().isInBackground());
        }
    }

    /**
     * Removes the ongoing-call notification and, if the app is in the background, persists and
     * logs out, as prepareForBackground does when there is no call.
     */
    private void onLastCallEnded() {
        cancelCallInBackgroundNotification();
        if (isInBackground()) {
            persistAndLogout();
        }
    }

    /**
     * Subscribes to CTI call changes; each event is handled on the UI thread and looks only at the
     * first call and its first line. Hang-up drops all CTI subscriptions. An alerting call, or a
     * held call on devices that reliably close the call screen, gets a line subscription that
     * opens CallActivity on line events.
     */
    private void registerForCtiCallEvents() {
        UniversalAssert.check(UIThread.isRunningInUIThread()); // addCallSubscriber should only use in UI Thread

        ctiSubscriptionId = getCtiManager().addCallSubscriber(new EventListener<AsnCtiCallInformation>(AsnCtiCallInformation.class) {

            @Override
            public void onEvent(Action action, final List<AsnCtiCallInformation> list) {
                UIThread.runImmediately(new Runnable() {
                    @Override
                    public void run() {
                        if (!list.isEmpty()) {
                            AsnCtiCallInformation call = list.get(0);
                            AsnCtiCallStatus status = call.getStatus();
                            List<AsnPhoneLine> lineList = call.getLineList();
                            // Every call must carry at least one line; get(0) throws on an empty
                            // list.
                            AsnPhoneLine line = lineList.get(0);

                            // check if the old call window was not closed completely (in particular on Samsung devices, which do not let us reuse the old CallActivity beyond a single call)
                            boolean callWindowAlreadyShownForLine = false;

                            //check if a new call from a known line is coming in (always show a new window for different lines, these cannot be merged or put on hold)
                            boolean showWindowForIncomingCall = (status == AsnCtiCallStatus.EALERTING && line.getDirection() == AsnCallDirection.EMTINCOMING);

                            //also check if user initiates call (always show a window to provide feedback that call routing has started)
                            boolean showWindowForAlertingCall = (status == AsnCtiCallStatus.EALERTING && line.getDirection() == AsnCallDirection.EMTOUTGOING);

                            // EONHOOK removes this call subscription itself and every line
                            // subscription, so no more events arrive until
                            // registerForCtiCallEvents runs again on the next foreground entry.
                            if (status == AsnCtiCallStatus.EONHOOK) {
                                //remove all listeners when hanging up
                                unregisterForCtiCallEvents();

                                //force cancelNotification on hang up in case the AV call was already deleted
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (!NotificationUtil.SHARED_INSTANCE.isScreenLocked()) {
                                        NotificationUtil.SHARED_INSTANCE.cancelNotificationForIncomingCall();
                                    }
                                }
                            }

                            // Example: an alerting call on line L1 with no stored id skips this
                            // block and is subscribed below. A second alerting event for L1 while
                            // its id is still stored removes that subscription, sends a warning
                            // report and adds no new subscription for this event.
                            if (showWindowForIncomingCall || showWindowForAlertingCall) {
                                UUID subId = callSubscriptionIds.get(line.getId());
                                if (subId != null) {
                                    callWindowAlreadyShownForLine = true;
                                    LOG.error("Call window was already shown for this line (did CallActivity not close correctly?), will re-initialize the call");

                                    getCtiManager().removeSubscriber(subId);

                                    ErrorReportUtil.sendMessage("Call window was already shown for this line (did CallActivity not close correctly?), will re-initialize the call", ErrorReportUtil.Level.WARNING);
                                }
                            }
                            if (!callWindowAlreadyShownForLine) {
                                //open a window if a new call is received or when user alerts a call
                                //but also reopen if call windows were reliably closed before
                                boolean hasReliablyClosedCallScreen = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.MANUFACTURER.equalsIgnoreCase("samsung"));
                                if (showWindowForIncomingCall || showWindowForAlertingCall || (status == AsnCtiCallStatus.EHOLD && hasReliablyClosedCallScreen)) {
                                    // On each line event the line is looked up in the local line
                                    // list; CallActivity is shown only if the line still exists
                                    // there and its id wasn't hidden through setCallWindowHidden.
                                    UUID subId = getCtiManager().addLineSubscriber(line.getId(), new EventListener<LineInfoWrapper>(LineInfoWrapper.class) {
                                        @Override
                                        public void onEvent(Action action, final List<LineInfoWrapper> infoList) {
                                            getCtiManager().findLineById(line.getId(), new Callback<CTIManager.LocalPhoneLine>() {
                                                @Override
                                                public void call(CTIManager.LocalPhoneLine localPhoneLine)
                                                {
                                                    // don't show call activity if the line was removed from the local screen
                                                    if (localPhoneLine != null) {
                                                        if (!checkIfCallWindowHidden(line.getId())) {
                                                            showCTICallScreen();
                                                        }
                                                    }
                                                }
                                            });

                                        }
                                    });
                                    // Stored per line so that the duplicate check above and
                                    // unregisterForCtiCallEvents can find it; a new id for the
                                    // same line replaces the old one in the map.
                                    callSubscriptionIds.put(line.getId(), subId);
                                }
                            }
                        }
                    }
                });

            }
        });
    }

    /**
     * Starts CallActivity in a new task unless the static CTI_SCREEN_VISIBLE flag is already true.
     * The flag is set here before the start, so repeated line events open only one screen for as
     * long as it stays true.
     */
    public void showCTICallScreen() {
        UniversalAssert.check(UIThread.isRunningInUIThread()); // addCallSubscriber should only use in UI Thread
        if (!CallActivity.CTI_SCREEN_VISIBLE) {
            CallActivity.CTI_SCREEN_VISIBLE = true;
            Intent intent = new Intent(getApplicationContext(), CallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Removes the call subscription and every line subscription and empties the map;
     * ctiSubscriptionId keeps its value.
     */
    private void unregisterForCtiCallEvents() {
        UniversalAssert.check(UIThread.isRunningInUIThread()); // addCallSubscriber should only use in UI Thread
        if (ctiSubscriptionId != null) {
            getCtiManager().removeSubscriber(ctiSubscriptionId);
        }

        for (UUID id : callSubscriptionIds.values()) {
            getCtiManager().removeSubscriber(id);
        }

        callSubscriptionIds.clear();
    }

    public void setCallWindowHidden(String windowId) {
        UniversalAssert.check(UIThread.isRunningInUIThread()); // addCallSubscriber should only use in UI Thread
        // The hidden ids are compared with line ids in the line subscription callback of
        // registerForCtiCallEvents.
        hiddenCallWindowIds.add(windowId);
    }

    public void setCallWindowVisible() {
        UniversalAssert.check(UIThread.isRunningInUIThread()); // addCallSubscriber should only use in UI Thread
        // Makes every hidden call window visible again at once, not just one.
        hiddenCallWindowIds.clear();
    }

    public boolean checkIfCallWindowHidden(String windowId) {
        UniversalAssert.check(UIThread.isRunningInUIThread()); // addCallSubscriber should only use in UI Thread
        return hiddenCallWindowIds.contains(windowId);
    }

    /**
     * Registers, keeps or removes the Telecom phone account to match the first SIP line. When that
     * line is a softphone, the integration feature is on and line info exists, the account already
     * registered for the handle is reused, or a new one is built and registered;
     * checkPhoneAccountStatus then runs, with requestPermission deciding whether the user may be
     * prompted. In every other case, a held account is unregistered.
     */
    public void registerConnectionService(boolean requestPermission) {
        TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {

            LineWrapper wrapper = getCtiManager().getFirstSipLine();
            if (wrapper != null && wrapper.isSoftphone() && FeatureUtils.isConnectionServiceIntegrationEnabled()) {
                AsnCtiLineInfo lineInfo = wrapper.getLineInfo();
                if (lineInfo != null) {
                    String connectionServiceId = getConnectionServiceId();
                    ComponentName connectionServiceComponent = new ComponentName(getApplicationContext(), PhoneConnectionService.class);
                    // The handle ties the account to PhoneConnectionService under
                    // getConnectionServiceId, so the lookup finds an account registered on an
                    // earlier run.
                    final PhoneAccountHandle handle = new PhoneAccountHandle(connectionServiceComponent, connectionServiceId);
                    phoneAccount = telecomManager.getPhoneAccount(handle);
                    if (phoneAccount == null) {
                        PhoneAccount.Builder builder = PhoneAccount.builder(handle, com.evvenex.apps.android.procallmobileng.utils.Localization.localize(R.string.IDS_OEM_PN_CLIENTMOBILE_SHORT));
                        // The line's phone number becomes both the address and the subscription
                        // address, as a tel: URI.
                        Uri phoneChannel = Uri.fromParts("tel", lineInfo.getU8sPhoneNumber(), null);
                        builder.setSubscriptionAddress(phoneChannel);
                        builder.setAddress(phoneChannel);
                        Drawable dr = getResources().getDrawable(R.mipmap.ic_launcher);
                        Bitmap bitmap = Images.getBitmapFromDrawable(dr);
                        // The launcher icon is scaled to 48 by 48 pixels before it becomes the
                        // account icon.
                        Bitmap otherBitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
                        BitmapDrawable resizedDrawable = new BitmapDrawable(getResources(), otherBitmap);
                        Bitmap finalBitmap = resizedDrawable.getBitmap();
                        Icon finalIcon = Icon.createWithBitmap(finalBitmap);
                        builder.setIcon(finalIcon);

                        builder.setHighlightColor(getColor(R.color.tint));
                        // CAPABILITY_CALL_PROVIDER lets the account place and receive calls
                        // through the connection service.
                        builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER);
                        phoneAccount = builder.build();
                        LOG.info("Registering PhoneAccount ...");
                        telecomManager.registerPhoneAccount(phoneAccount);
                    } else {
                        LOG.debug("Phone account " + connectionServiceComponent + " already registered.");
                    }
                    checkPhoneAccountStatus(requestPermission, null, null);
                } else {
                    LOG.error("Cannot assign phone account as lineInfo is null.");
                }
            } else {
                if (phoneAccount != null) {
                    unregisterPhoneAccount(telecomManager);
                } else {
                    LOG.info("No sip line and no softphone capability nor phone account enabled.");
                }
            }
        } else {
            LOG.warn("Could not get TelecomManager to register connection service. System service TELECOM_SERVICE not provided by system.");
        }
    }

    /**
     * Checks TelecomManager if the phoneAccount is connected.
     * requestPermission: if true, the dialog to open the phone account settings may be shown. If the readPhoneState-permission is rejected, the registered PhoneAccount will be unregistered.
     * callback: called when the phone account is not connected or the permission was not granted, unless the phone account settings dialog is shown.
     * successCallback: called when the phone account is connected.
     */
    public void checkPhoneAccountStatus(boolean requestPermission, @Nullable final Callback<Boolean> callback, @Nullable final Callback<Boolean> successCallback) {
        // Needs a current activity to request the softphone permission; without one, or without
        // TelecomManager, neither callback is called. Every failure path that does run calls
        // callback with true.
        final TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            final AbstractActivity activity = getCurrentActivity();

            if (activity != null) {

                activity.requestSoftphoneCallPermission(new Callback<Boolean>() {
                    @Override
                    public void call(@Nullable Boolean permissionGranted) {
                        if (permissionGranted != null && permissionGranted == true) {
                            if (!isPhoneAccountConnected()) {
                                if (requestPermission) {
                                    // The activation prompt appears only when the stored counter
                                    // is 1, 5, 13, 20 or 100. The counter rises by one each time
                                    // the account is found disconnected with requestPermission
                                    // set, and it resets to 0 once the account is connected.
                                    // Example: a counter of 0 gives no prompt and stores 1; the
                                    // next such check reads 1, shows the dialog and stores 2.
                                    int triggerConnectionServicePhoneAccountActivationCount = Preferences.readTriggerConnectionServicePhoneAccountActivationCount();
                                    if (Arrays.asList(1, 5, 13, 20, 100).contains(triggerConnectionServicePhoneAccountActivationCount)) {
                                        // open the dialog leading to the system settings activity with the phone account settings
                                        activity.showPhoneAccountSettingModelDialog(callback, successCallback);
                                    } else {
                                        if (callback != null) {
                                            callback.call(true);
                                        }
                                    }
                                    Preferences.saveTriggerConnectionServicePhoneAccountActivationCount(++triggerConnectionServicePhoneAccountActivationCount);
                                } else {
                                    if (callback != null) {
                                        callback.call(true);
                                    }
                                }
                            } else {
                                Preferences.saveTriggerConnectionServicePhoneAccountActivationCount(0);
                                if (successCallback != null) {
                                    successCallback.call(true);
                                }
                            }
                        } else {
                            // A refused permission also unregisters the phone account before
                            // callback is told.
                            unregisterPhoneAccount(telecomManager);

                            LOG.info("READ_PHONE_STATE permission not granted by user.");
                            if (callback != null) {
                                callback.call(true);
                            }
                        }
                    }
                });

            } else {
                LOG.warn("No activity found to request permission for connection service.");
            }
        } else {
            LOG.error("Could not get TelecomManager to check if phone account is connected. System service TELECOM_SERVICE not provided by system.");
        }
    }

    /**
     * Counts the integration as connected when one of TelecomManager's call-capable accounts
     * belongs to PhoneConnectionService, compared by class name. It needs API 23 (M) and the
     * READ_PHONE_STATE permission; without either, without TelecomManager, or when the query
     * throws a SecurityException, it returns false.
     */
    public static boolean isPhoneAccountConnected(@Nonnull Context context) {
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        for (PhoneAccountHandle handle : telecomManager.getCallCapablePhoneAccounts()) {
                            if (handle.getComponentName().getClassName().equals(PhoneConnectionService.class.getCanonicalName())) {
                                return true;
                            }
                        }
                    } catch (SecurityException se) {
                        LOG.error("RTCSP-1416 workaround", se);
                        return false;
                    }
                } else {
                    LOG.warn("READ_PHONE_STATE permission not granted. Cannot check phone accounts. Status of connection service unknown.");
                }
            } else {
                LOG.info("Android 6 or higher is neccessary to use phone account thru connection service. Please update.");
            }
        } else {
            LOG.warn("Could not get TelecomManager to check if phone account is connected. System service TELECOM_SERVICE not provided by system.");
        }

        return false;
    }

    public boolean isPhoneAccountConnected() {
        return isPhoneAccountConnected(this);
    }

    /**
     * Always resets the activation counter. The account is unregistered and the field cleared only
     * when it has a handle and is currently connected; otherwise the field keeps its value.
     */
    private void unregisterPhoneAccount(@Nonnull TelecomManager telecomManager) {
        Preferences.saveTriggerConnectionServicePhoneAccountActivationCount(0);
        if (phoneAccount != null && phoneAccount.getAccountHandle() != null && isPhoneAccountConnected()) {
            LOG.info("Unregistering phone account.");
            telecomManager.unregisterPhoneAccount(phoneAccount.getAccountHandle());
            phoneAccount = null;
        } else {
            LOG.info("Did not find phoneAccount to unregister.");
        }
    }

    /**
     * First tries to open the Telecom account settings screen through an explicit component in the
     * system telecom package, then through the CHANGE_PHONE_ACCOUNTS action. If both fail, a
     * problem report is sent and a short toast is shown.
     */
    public void showPhoneAccountsSystemSettingsActivity() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            LOG.error(new StringBuilder().append("Failed to open Phone Accounts setting screen").append(" (PackageName)").toString(), e);

            try {
                Intent intent = new Intent("android.telecom.action.CHANGE_PHONE_ACCOUNTS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {
                LOG.error(new StringBuilder().append("Failed to open Phone Accounts setting screen").append(" (Action)").toString(), e2);

                ErrorReportUtil.sendProblemReport("Failed to open Phone Accounts setting screen", e2);
                String message = com.evvenex.apps.android.procallmobileng.utils.Localization.localize(com.evvenex.apps.android.procallmobileng.R.string.IDS_ENABLE_APP_PHONE_ACCOUNT_ERROR_ACTIVITYNOTFOUND);
                UIHelper.showToast(message, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Adding or removing a line re-checks the phone account without prompting; other line changes
     * are ignored. The subscription id isn't kept.
     */
    private void registerSipLineUpdate(){
        getCtiManager().addLineSubscriber(new EventListener<LineWrapper>(LineWrapper.class) {
            @Override
            public void onEvent(Action action, List<LineWrapper> list) {
                if (action == Action.ADDED || action == Action.REMOVED) {
                    registerConnectionService(false);
                }
            }
        });
    }

    public void addAdditionalNotificationCount(int count) {
        // Passed on to the global subscription; ignored until the first foreground entry has
        // created it.
        if (subscription != null) {
            subscription.addAdditionalNotificationCount(count);
        }
    }

    /**
     * Builds the contact manager on first use, on the connector and with a new persistence
     * adapter. Example: thread A wins tryLock and builds it; thread B loses tryLock, blocks on the
     * read lock until A is done, then returns A's instance.
     */
    @Nonnull
    public ContactManager getContactManager() {
        if (contactManagerLock.writeLock().tryLock()) {
            try {
                if (contactManager == null) {
                    long startTime = System.currentTimeMillis();
                    contactManager = new ContactManager(getConnector(), getContactManagerPersistence());
                    long time = System.currentTimeMillis() - startTime;
                    LOG.info("ContactManager init in " + time + "ms");
                }
                return contactManager;
            } finally {
                contactManagerLock.writeLock().unlock();
            }

        } else {

            // tryLock fails while another thread holds either lock. The read lock waits for a
            // running build to finish, and a field still null afterwards means no build completed,
            // which ends in a NullPointerException.
            contactManagerLock.readLock().lock();
            try {
                if (contactManager == null) {
                    LOG.error("ProcallApp.getContactManager: contactManager is null.");
                    throw new NullPointerException("ProcallApp.getJournalManager: journalManager is null.");
                }

                return contactManager;
            } finally {
                contactManagerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the persistence manager on the connector on first use, with the same locking as
     * getContactManager.
     */
    @Nonnull
    public PersistenceManager getPersistenceManager() {
        if (persistenceManagerLock.writeLock().tryLock()) {
            try {
                if (persistenceManager == null) {
                    long startTime = System.currentTimeMillis();
                    persistenceManager = new PersistenceManager(getConnector());
                    long time = System.currentTimeMillis() - startTime;
                    LOG.info("PersistenceManager init in " + time + "ms");
                }
                return persistenceManager;
            } finally {
                persistenceManagerLock.writeLock().unlock();
            }

        } else {

            persistenceManagerLock.readLock().lock();
            try {
                if (persistenceManager == null) {
                    LOG.error("ProcallApp.getJournalManager: journalManager is null.");
                    throw new NullPointerException("ProcallApp.getJournalManager: journalManager is null.");
                }

                return persistenceManager;
            } finally {
                persistenceManagerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the journal manager on first use, with an adapter that reads and saves journal
     * entries through a new JournalDBHelper for each call.
     */
    @Nonnull
    public JournalManager getJournalManager() {
        if (journalManagerLock.writeLock().tryLock()) {
            try {
                if (journalManager == null) {
                    long startTime = System.currentTimeMillis();
                    journalManager = new JournalManager(getConnector(), new JournalManager.Persistence() {
                        @Override
                        public List<AsnNetDatabaseJournal> readJournals(@Nonnull AbstractManager.Revision revision) {
                            return new JournalDBHelper().read(revision);
                        }

                        @Override
                        public void saveJournals(@Nullable List<AsnNetDatabaseJournal> journals, @Nullable AbstractManager.Revision revision, @Nonnull Callback<Void> finishedCallback) {
                            new JournalDBHelper().save(journals, revision, finishedCallback);
                        }


                    });
                    long time = System.currentTimeMillis() - startTime;
                    LOG.info("JournalManager init in " + time + "ms");
                }

                return journalManager;
            } finally {
                journalManagerLock.writeLock().unlock();
            }
        } else {
            journalManagerLock.readLock().lock();
            try {
                if (journalManager == null) {
                    LOG.error("ProcallApp.getJournalManager: journalManager is null.");
                    throw new NullPointerException("ProcallApp.getJournalManager: journalManager is null.");
                }

                return journalManager;
            } finally {
                journalManagerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the chat manager on first use. It needs the file transfer manager, so that manager is
     * built first, inside this lock. The adapter reads the user's own contact from Preferences and
     * reads and saves chats through ChatDBHelper.
     */
    @Nonnull
    public ChatManager getChatManager() {
        if (chatManagerLock.writeLock().tryLock()) {
            try {
                if (chatManager == null) {
                    long startTime = System.currentTimeMillis();
                    chatManager = new ChatManager(getConnector(), getFileTransferManager(), new ChatManager.Persistence() {
                        @Override
                        @Nullable
                        public ContactWrapper readOwnContact() {
                            return Preferences.readOwnContact();
                        }

                        @Override
                        public List<ChatWrapper> readChats(AbstractManager.Revision revision) {
                            ChatDBHelper chatDBHelper = new ChatDBHelper();
                            List<ChatWrapper> result = chatDBHelper.read(revision);
                            return result;
                        }

                        @Override
                        public void saveChats(@Nullable List<ChatWrapper> chatList, @Nullable AbstractManager.Revision revision, @Nonnull Callback<Void> finishedCallback) {
                            new ChatDBHelper().save(chatList, revision, finishedCallback);
                        }
                    });
                    long time = System.currentTimeMillis() - startTime;
                    LOG.info("ChatManager init in " + time + "ms");
                }
                return chatManager;
            } finally {
                chatManagerLock.writeLock().unlock();
            }

        } else {

            chatManagerLock.readLock().lock();
            try {
                if (chatManager == null) {
                    LOG.error("ProcallApp.getChatManager: chatManager is null.");
                    throw new NullPointerException("ProcallApp.getChatManager: chatManager is null.");
                }

                return chatManager;
            } finally {
                chatManagerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the file transfer manager on first use. Its adapter stores transfers through
     * FileTransferDBHelper, asks the current activity for file permission (with no activity the
     * callback is never called), saves into getStoragePath and announces changed files. Errors
     * from the manager are shown as long toasts.
     */
    @Nonnull
    public FileTransferManager getFileTransferManager() {
        if (fileTransferManagerLock.writeLock().tryLock()) {
            try {
                if (fileTransferManager == null) {
                    long startTime = System.currentTimeMillis();
                    fileTransferManager = new FileTransferManager(getConnector(), new FileTransferManager.Persistence() {
                        @Override
                        public List<FileTransferWrapper> readFileTransfers(AbstractManager.Revision revision) {
                            return new FileTransferDBHelper().read(revision);
                        }

                        @Override
                        public void saveFileTransfers(List<FileTransferWrapper> fileTransferList, AbstractManager.Revision revision, Callback<Void> finishHandler) {
                            new FileTransferDBHelper().save(fileTransferList, revision, finishHandler);
                        }

                        @Override
                        public void requestFilePermission(Callback<Boolean> callback) {
                            AbstractActivity abstractActivity = getCurrentActivity();
                            if (abstractActivity != null) {
                                abstractActivity.requestFilePermission(callback);
                            }
                        }

                        @Override
                        public String getStoragePath() {
                            return ProcallApp.getStoragePath();
                        }

                        @Override
                        public void broadcastFileChange(@Nonnull String filePath) {
                            DocumentUtils.broadcastFileChange(filePath);
                        }
                    }, new FileTransferManager.ErrorListener() {
                        @Override
                        public void onErrorOccured(@Nonnull String message) {
                            UIHelper.showToast(message, Toast.LENGTH_LONG);
                        }
                    });
                    long time = System.currentTimeMillis() - startTime;
                    LOG.info("FileTransferManager init in " + time + "ms");
                }

                return fileTransferManager;
            } finally {
                fileTransferManagerLock.writeLock().unlock();
            }
        } else {
            fileTransferManagerLock.readLock().lock();
            try {
                if (fileTransferManager == null) {
                    LOG.error("ProcallApp.getFileTransferManager: fileTransferManager is null.");
                    throw new NullPointerException("ProcallApp.gerFileTransferManager: fileTransferManager is null.");
                }

                return fileTransferManager;
            } finally {
                fileTransferManagerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the CTI manager on first use, with an adapter that keeps lines in LineDBHelper and
     * all other line settings in Preferences.
     */
    @Nonnull
    public CTIManager getCtiManager() {
        if (ctiManagerLock.writeLock().tryLock()) {
            try {
                if (ctiManager == null) {
                    long startTime = System.currentTimeMillis();
                    ctiManager = new CTIManager(getConnector(), new CTIManager.Persistence() {
                        @Override
                        @Nonnull
                        public List<LineWrapper> readLines(AbstractManager.Revision revision) {
                            return new LineDBHelper().read(revision);
                        }

                        @Override
                        public void saveLines(@Nonnull List<LineWrapper> lines, @Nonnull AbstractManager.Revision revision, @Nullable Callback<Void> finishHandler) {
                            // A null finish handler is replaced by a no-op, so LineDBHelper always
                            // receives one.
                            if (finishHandler == null) {
                                finishHandler = new Callback<Void>() {
                                    @Override
                                    public void call(Void parameter) {
                                    }
                                };
                            }
                            new LineDBHelper().save(lines, revision, finishHandler);
                        }

                        @Override
                        @Nonnull
                        public TreeSet<String> readCustomNumbers() {
                            return Preferences.getCustomNumbers();
                        }

                        @Override
                        public void saveCustomNumbers(@Nonnull TreeSet<String> customNumbers, @Nonnull Callback<Void> finishHandler) {
                            Preferences.saveCustomNumbers(customNumbers);
                            // The finish handler is called as soon as the Preferences call has
                            // returned.
                            finishHandler.call(null);
                        }

                        @Nullable
                        @Override
                        public String readDefaultLineId() {
                            return Preferences.readDefaultLineId();
                        }

                        @Override
                        public void saveDefaultLineId(@Nullable String id) {
                            Preferences.saveDefaultLineId(id);
                        }

                        @Override
                        public boolean hasLocalPhoneAccount() {
                            // The device counts as having a local phone account when
                            // TelephonyManager reports any phone type other than PHONE_TYPE_NONE.
                            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                                return true;
                            } else {
                                return false;
                            }
                        }

                        @Override
                        public void saveSoftphoneDevice(boolean isSoftphone) {
                            Preferences.saveSoftphoneDevice(isSoftphone);
                        }

                        @Override
                        public boolean readSoftphoneDevice() {
                            return Preferences.readSoftphoneDevice();
                        }

                        @Override
                        public void saveLineLabel(@Nonnull String lineId, @Nonnull String label) {
                            Preferences.saveLineLabel(lineId, label);
                        }

                        @Nonnull
                        @Override
                        public String readLineLabel(@Nonnull String lineId) {
                            return Preferences.readLineLabel(lineId);
                        }
                    });
                    long time = System.currentTimeMillis() - startTime;
                    LOG.info("CtiManager init in " + time + "ms");
                }
                return ctiManager;
            } finally {
                ctiManagerLock.writeLock().unlock();
            }
        } else {
            ctiManagerLock.readLock().lock();
            try {
                if (ctiManager == null) {
                    LOG.error("ProcallApp.getCtiManager: ctiManager is null.");
                    throw new NullPointerException("ProcallApp.getCtiManager: ctiManager is null.");
                }

                return ctiManager;
            } finally {
                ctiManagerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the video manager on first use, with an Android media interface bound to this
     * application context.
     */
    @Nonnull
    public VideoManager getVideoManager() {
        if (videoManagerLock.writeLock().tryLock()) {
            try {
                if (videoManager == null) {
                    long startTime = System.currentTimeMillis();
                    final AndroidAVCallMediaInterface mediaInterface = new AndroidAVCallMediaInterface(this);
                    videoManager = new VideoManager(getConnector(), mediaInterface);
                    long time = System.currentTimeMillis() - startTime;
                    LOG.info("VideoManager init in " + time + "ms");
                }

                return videoManager;
            } finally {
                videoManagerLock.writeLock().unlock();
            }
        } else {
            videoManagerLock.readLock().lock();
            try {
                if (videoManager == null) {
                    LOG.error("ProcallApp.getVideoManager: videoManager is null.");
                    throw new NullPointerException("ProcallApp.getVideoManager: videoManager is null.");
                }

                return videoManager;
            } finally {
                videoManagerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the settings manager on first use; it is named "android." followed by the package
     * name and backed by the cached settings persistence.
     */
    @Nonnull
    public SettingsManager getSettingsManager() {
        if (settingsManagerLock.writeLock().tryLock()) {
            try {
                if (settingsManager == null) {
                    long startTime = System.currentTimeMillis();
                    settingsManager = new SettingsManager(getConnector(), "android." + getPackageName(), getSettingsPersistence());
                    long time = System.currentTimeMillis() - startTime;
                    LOG.info("SettingsManager init in " + time + "ms");
                }

                return settingsManager;
            } finally {
                settingsManagerLock.writeLock().unlock();
            }

        } else {

            settingsManagerLock.readLock().lock();
            try {
                if (settingsManager == null) {
                    LOG.error("ProcallApp.getSettingsManager: settingsManager is null.");
                    throw new NullPointerException("ProcallApp.getSettingsManager: settingsManager is null.");
                }

                return settingsManager;
            } finally {
                settingsManagerLock.readLock().unlock();
            }
        }

    }

    /**
     * Builds once and caches an adapter that maps every settings value onto Preferences; the same
     * object supplies the connector's device id and serves SettingsManager.
     */
    @Nonnull
    private SettingsManager.Persistence getSettingsPersistence() {
        if (settingsPersistanceLock.writeLock().tryLock()) {
            try {
                if (settingsPersistance == null) {
                    settingsPersistance = new SettingsManager.Persistence() {
                        @Override
                        public String readDeviceID() {
                            return Preferences.readDeviceID();
                        }

                        @Override
                        public void saveDeviceID(String deviceID) {
                            Preferences.saveDeviceID(deviceID);
                        }

                        @Override
                        public String readPushToken() {
                            return Preferences.readPushToken();
                        }

                        @Override
                        public void savePushToken(String token) {
                            Preferences.savePushToken(token);
                        }

                        @Override
                        public void saveDataUsage(TreeMap<String, WebServiceConnector.TrafficMetric> dataUsage, Callback<Void> finishHandler) {
                            Preferences.saveTrafficMap(dataUsage);
                            finishHandler.call(null);
                        }

                        @Override
                        public void saveEncryptionKey(String key) {
                            Preferences.savePushEncryptionKey(key);
                        }

                        @Nullable
                        @Override
                        public String readServerVersion() {
                            return Preferences.readServerVersion();
                        }

                        @Override
                        public void saveServerVersion(@Nullable String serverVersion) {
                            Preferences.saveServerVersion(serverVersion);
                        }

                        @Override
                        public TreeMap<String, WebServiceConnector.TrafficMetric> readDataUsage() {
                            return Preferences.readTrafficMap();
                        }

                        @Override
                        public void saveSoftphoneDevice(boolean isSoftphone) {
                            Preferences.saveSoftphoneDevice(isSoftphone);
                        }

                        @Override
                        public boolean readSoftphoneDevice() {
                            return Preferences.readSoftphoneDevice();
                        }

                        @Override
                        public void savePushRegistration(boolean didRegisterForPush) {
                            Preferences.savePushAvailable(didRegisterForPush);
                        }

                        @Override
                        public boolean readPushRegistration() {
                            return Preferences.isPushAvailable();
                        }

                        @Override
                        public int readNotificationSubscriptions() {
                            // Starts from ESUBSCRIBETOALL and XORs in the flag of each
                            // notification kind the user turned off, which removes that flag's
                            // bits when they are part of the starting value. Example: with only
                            // chat notifications off, ECHATMESSAGES alone is XORed in, and calls
                            // and journal events stay subscribed.
                            int result = AsnAppsRegisterPushTypeFlags.ESUBSCRIBETOALL.getValue();
                            if (!Preferences.isNotificationForIncomingCallsEnabled()) {
                                result ^= AsnAppsRegisterPushTypeFlags.EAVCALLS.getValue();
                            }
                            if (!Preferences.isNotificationForTextChatEnabled()) {
                                result ^= AsnAppsRegisterPushTypeFlags.ECHATMESSAGES.getValue();
                            }
                            if (!Preferences.isNotificationForMissedCallsEnabled()) {
                                result ^= AsnAppsRegisterPushTypeFlags.EJOURNALEVENTS.getValue();
                            }
                            return result;
                        }
                    };
                }

                return settingsPersistance;
            } finally {
                settingsPersistanceLock.writeLock().unlock();
            }

        } else {

            settingsPersistanceLock.readLock().lock();
            try {
                if (settingsPersistance == null) {
                    LOG.error("ProcallApp.getSettingsPersistence: settingsPersistance is null.");
                    throw new NullPointerException("ProcallApp.getSettingsPersistence: settingsPersistance is null.");
                }

                return settingsPersistance;
            } finally {
                settingsPersistanceLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the controller on first use from the contact and journal managers, which are created
     * first if needed.
     */
    @Nonnull
    public JournalContactController getJournalContactController() {
        if (journalContactControllerLock.writeLock().tryLock()) {
            try {
                if (journalContactController == null) {
                    journalContactController = new JournalContactController(getContactManager(), getJournalManager(), new ObservableList<>());
                }

                return journalContactController;
            } finally {
                journalContactControllerLock.writeLock().unlock();
            }

        } else {

            journalContactControllerLock.readLock().lock();
            try {
                if (journalContactController == null) {
                    LOG.error("ProcallApp.getJournalContactController: journalContactController is null.");
                    throw new NullPointerException("ProcallApp.getJournalContactController: journalContactController is null.");
                }

                return journalContactController;
            } finally {
                journalContactControllerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the controller on first use from the chat and contact managers, which are created
     * first if needed.
     */
    @Nonnull
    public ChatGroupController getChatGroupController() {
        if (chatGroupControllerLock.writeLock().tryLock()) {
            try {
                if (chatGroupController == null) {
                    chatGroupController = new ChatGroupController(getChatManager(), getContactManager(), new ObservableList<>());
                }

                return chatGroupController;
            } finally {
                chatGroupControllerLock.writeLock().unlock();
            }

        } else {

            chatGroupControllerLock.readLock().lock();
            try {
                if (chatGroupController == null) {
                    LOG.error("ProcallApp.getChatGroupController: chatGroupController is null.");
                    throw new NullPointerException("ProcallApp.getChatGroupController: chatGroupController is null.");
                }

                return chatGroupController;
            } finally {
                chatGroupControllerLock.readLock().unlock();
            }
        }
    }

    /**
     * Builds the single server connector on first use. The server interface version and the
     * certificate-trust callback are set before construction. The device is named after the global
     * device-name setting, or Build.MODEL when that is empty, and the stored device id comes from
     * the settings persistence. This application is added as a listener, and reading the saved
     * state is queued, which may resume an earlier session.
     */
    @Nonnull
    public WebServiceConnector getConnector() {
        if (connectorLock.writeLock().tryLock()) {
            try {
                if (connector == null) {
                    RequestFactory.SERVER_INTERFACE_VERSION = FeatureUtils.getServerInterfaceVersion();

                    String deviceName = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);

                    if (deviceName == null || deviceName.isEmpty()) {
                        deviceName = Build.MODEL;
                    }

                    AsnConnectorFramwork.setTrustCertificateUserInteraction(this);
                    connector = new WebServiceConnector(new Preferences(), deviceName, getSettingsPersistence().readDeviceID(), getVersionName());
                    connector.addListener(this);
                    try {
                        readApplicationSavedState(new Callback<Boolean>() {
                            @Override
                            public void call(Boolean success) {
                                initialLoaded = true;
                            }
                        });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                return connector;
            } finally {
                connectorLock.writeLock().unlock();
            }
        } else {
            connectorLock.readLock().lock();
            try {
                if (connector == null) {
                    LOG.error("ProcallApp.getConnector: connector is null.");
                    throw new NullPointerException("ProcallApp.getConnector: connector is null.");
                }

                return connector;
            } finally {
                connectorLock.readLock().unlock();
            }
        }
    }

    /**
     * Returns a new adapter on every call instead of caching one. It keeps the user's own contact
     * and the static rights in Preferences, and contacts and group clusters in their database
     * helpers; saveOwnContact calls its finish handler right after the Preferences call returns.
     */
    @Nonnull
    private ContactManager.Persistence getContactManagerPersistence() {
        ContactManager.Persistence persistance = new ContactManager.Persistence() {

            @Override
            public ContactWrapper readOwnContact() {
                return Preferences.readOwnContact();
            }

            @Override
            public void saveOwnContact(ContactWrapper contact, Callback<Void> finishHandler) {
                Preferences.saveOwnContact(contact);
                finishHandler.call(null);
            }

            @Override
            public List<ContactWrapper> readContacts(AbstractManager.Revision revision) {
                return new ContactDBHelper().read(revision);
            }

            @Override
            public void saveContacts(List<ContactWrapper> contactList, AbstractManager.Revision revision, Callback<Void> finishHandler) {
                new ContactDBHelper().save(contactList, revision, finishHandler);
            }

            @Override
            public AsnClientContentGroupClusterList readGroupCluster(AbstractManager.Revision revision) {
                return new GroupClusterDBHelper().read(revision);
            }

            @Override
            public void saveGroupCluster(AsnClientContentGroupClusterList groupClusterList, AbstractManager.Revision revision, Callback<Void> finishHandler) {
                new GroupClusterDBHelper().save(groupClusterList, revision, finishHandler);
            }

            @Override
            public int readStaticRights() {
                return Preferences.readStaticRights();
            }

            @Override
            public void saveStaticRights(int staticRights) {
                Preferences.saveStaticRights(staticRights);
            }
        };

        return persistance;
    }

    private void initializeFontInstances() {
    }

    /**
     * Builds the database helper on first use, with the same locking as the managers.
     */
    @Nonnull
    public DatabaseOpenHelper getDbHelper() {
        if (dbHelperLock.writeLock().tryLock()) {
            try {
                if (dbHelper == null) {
                    dbHelper = new DatabaseOpenHelper(this);
                }
                return dbHelper;
            } finally {
                dbHelperLock.writeLock().unlock();
            }
        } else {
            dbHelperLock.readLock().lock();
            try {
                if (dbHelper == null) {
                    LOG.error("ProcallApp.getDbHelper: dbHelper is null.");
                    throw new NullPointerException("ProcallApp.getDbHelper: dbHelper is null.");
                }

                return dbHelper;
            } finally {
                dbHelperLock.readLock().unlock();
            }
        }
    }

    @Nonnull
    public SystemMonitorInterface getSystemMonitor() {
        return systemMonitor;
    }

    @Nullable
    public Crypt getCrypt() {
        return crypt;
    }

    /**
     * Stores the softphone flag and then asks the connector to reauthenticate. The same flag
     * decides in registerForAVCallEvents whether softphone calls are announced on this device.
     */
    public void setSoftphoneDevice(boolean isSoftphone) {
        getSettingsPersistence().saveSoftphoneDevice(isSoftphone);
        getConnector().reauthenticate();
    }

    public boolean isSoftphoneDevice() {
        // Read from Preferences on every call; the value isn't cached.
        return getSettingsPersistence().readSoftphoneDevice();
    }
}
