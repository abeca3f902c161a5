package com.evvenex.apps.android.procallmobileng.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.apps.android.procallmobileng.utils.Animation;
import com.evvenex.apps.android.procallmobileng.utils.Communication;
import com.evvenex.apps.android.procallmobileng.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity showing up when an uncaught exception occurs.
 */
public class ExceptionActivity extends AbstractActivity {
	@Nonnull
	private static final Logger LOG = LoggerFactory.getLogger(ExceptionActivity.class);

	private EditText					text;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// The exception arrives as the serializable extra "exception" and may be null.
		final Throwable ex = (Throwable) getIntent().getSerializableExtra("exception");
		text = findViewById(R.id.exceptionText);
		{
			// Show exception
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (ex != null) {
				ex.printStackTrace(new PrintStream(baos));
			}
			else {
				LOG.error("Could not print stacktrace as Throwable was null.");
			}
			// With no exception, the text stays empty.
			text.setText(baos.toString());
			// A null key listener stops keyboard editing of the stack trace.
			text.setKeyListener(null);
		}
		{
			// Remember the crash date this dialog was shown for
			Date crashLogDate = LogUtils.getLatestCrashLogDate();
			// Stores the date of the newest crash log, or now when no crash log date is available.
			if (crashLogDate != null) {
				Preferences.setLastCrashDialogShownDate(crashLogDate);
			}
			else {
				Preferences.setLastCrashDialogShownDate(new Date());
			}
		}
	}

	@Override
	protected void fillActivityContent() {
		final LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.exception, (ViewGroup) findViewById(R.id.activityContent));
	}

	/**
	 * Restarts the application by creating a new {@link Intent} for {@link MainActivity}.
	 *
	 * @param pView The calling view.
	 */
	public void restart(@Nullable final View pView) {
		final Intent restartIntent = new Intent(this, MainActivity.class);
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    final AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

	    if (mgr != null) {
	    	// Launches MainActivity in a fresh task 500 ms from now. It must be scheduled before
	    	// end() terminates the process. FLAG_ONE_SHOT allows the intent to fire only once.
	    	mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, PendingIntent.getActivity(this, 0, restartIntent,PendingIntent.FLAG_ONE_SHOT));
	    } else {
	    	LOG.error("ExceptionActivity.restart: mgr is null.");
	    }
		end(pView);
	}

	/**
	 * Ends the application.
	 *
	 * @param pView The calling view.
	 */
	public void end(@Nullable final View pView) {
		// Terminates the whole process without finishing activities normally.
		System.exit(0);
	}

	/**
	 * Sends a problem report.
	 *
	 * @param pView The calling view.
	 */
	public void send(@Nullable final View pView) {
		final File zippedLogFile = LogUtils.zipLogs(true);
		// Nothing is sent when zipping the logs returns null.
		if (zippedLogFile != null) {
			Communication.sendProblemReport(this, text.getText().toString(), false, zippedLogFile);
		}
	}

	/**
	 * Just ignores the error by showing a hint.
	 *
	 * @param pView The calling view.
	 */
	public void ignore(@Nullable final View pView) {
		Toast.makeText(this, "Please send the problem report to continue", Toast.LENGTH_LONG).show();
	}

	/**
	 * Flips the image with the stacktrace in front of the image (in).
	 *
	 * @param pView The caller of this method.
	 */
	public void flip(@Nullable final View pView) {
		final View container = findViewById(R.id.conatiner);
		final ImageView image = findViewById(R.id.image);
		final EditText exceptionText = findViewById(R.id.exceptionText);
		final TextView text = findViewById(R.id.text);
		Animation.scaleInOut(container, 300, aVoid -> {
			image.setVisibility(View.GONE);
			text.setVisibility(View.GONE);
			exceptionText.setVisibility(View.VISIBLE);
		});
	}

	@Nullable
	@Override
	protected Fragment createFragment() {
		// No fragment is used; the content comes from fillActivityContent.
		return null;
	}

	@Override
	protected void putExtraArgs(Bundle bundle) {

	}
}
