/*
 * Presents an incoming audio or video call screen that can appear over the lock screen. The static
 * show method packs the call id, caller name, video flag and background flag into an Intent under
 * fixed keys. It starts the activity in a new task, but only when incoming-call notifications are
 * enabled in Preferences. onCreate cancels the incoming-call notification and redirects to
 * MainActivity when the activity is relaunched from history. Otherwise it wakes the display before
 * building its content. putExtraArgs copies the same four extras into the given Bundle.
 */
package com.evvenex.apps.android.procallmobileng.component.video;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.utils.NotificationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AVIncomingCallActivity extends AbstractActivity
{

    private static final Logger LOG = LoggerFactory.getLogger(AVIncomingCallActivity.class);

    public static void show(final String callId, final String callerName, final boolean hasVideo, final boolean fromBackground)
    {
        ProcallApp app = ProcallApp.getInstance();
        Intent intent = new Intent(app.getApplicationContext(), AVIncomingCallActivity.class);

        // FLAG_ACTIVITY_NEW_TASK is required because the application context, not an activity,
        // starts this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(fromBackground)
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        intent.putExtra("incomingCallCallId", callId);
        intent.putExtra("incomingCallCallerName", callerName);
        intent.putExtra("incomingCallHasVideo", hasVideo);
        intent.putExtra("incomingCallFromBackground", fromBackground);

        // When the preference is off, the intent is built but never started, so no call screen
        // appears.
        if(Preferences.isNotificationForIncomingCallsEnabled())
        {
            app.getApplicationContext().startActivity(intent);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before the history check, so the notification is cleared even when the activity
        // redirects to MainActivity.
        NotificationUtil.SHARED_INSTANCE.cancelNotificationForIncomingCall();

        // An instance reopened from the recents list receives its original intent again, with the
        // old call extras. Instead of showing that call, it hands over to newActivityStack with
        // MainActivity and returns before any window flags or content are set.
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
        {
            LOG.info("Incoming call activity is launched from history. MainActivity will be shown !!!");
            ProcallApp.getInstance().newActivityStack(MainActivity.class, this);
            return;
        }

        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Below API 27 window flags show the activity over the lock screen and turn the screen on.
        // API 26 leaves out FLAG_DISMISS_KEYGUARD, and API 25 and lower add it as well. API 27 and
        // up use setShowWhenLocked and setTurnScreenOn instead.
        if(Build.VERSION.SDK_INT < 27) {
            if(Build.VERSION.SDK_INT >= 26) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }

        if(Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        // willManageCustomLayoutContent returns true in this class, so this branch always runs:
        // the shared activity layout is set with its toolbar hidden before fillActivityContent.
        if(willManageCustomLayoutContent())
        {
            setContentView(R.layout.activity);
            findViewById(R.id.toolbar).setVisibility(View.GONE);
            fillActivityContent();
        }
    }

    @Override
    protected void putExtraArgs(Bundle extras)
    {
        extras.putSerializable("incomingCallCallId", getIntent().getStringExtra("incomingCallCallId"));
        extras.putSerializable("incomingCallCallerName", getIntent().getStringExtra("incomingCallCallerName"));
        // Missing boolean extras default to false.
        extras.putSerializable("incomingCallHasVideo", getIntent().getBooleanExtra("incomingCallHasVideo", false));
        extras.putSerializable("incomingCallFromBackground", getIntent().getBooleanExtra("incomingCallFromBackground", false));
    }

    @Override
    protected Fragment createFragment()
    {
        return new AVIncomingCallFragment();
    }

    @Override
    protected boolean willManageCustomLayoutContent() {
        return true;
    }

}
