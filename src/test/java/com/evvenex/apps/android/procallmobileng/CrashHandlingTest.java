/*
 * Checks the crash path without throwing. Building MainActivity brings up the app, then the
 * default uncaught-exception handler is called directly. The test expects exactly one crash log
 * file containing the message, one exception DB entry, and ExceptionActivity started with the
 * trace. Sending from that screen must produce an ACTION_SEND intent with the text and an
 * attachment.
 */
package com.evvenex.apps.android.procallmobileng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evvenex.apps.android.procallmobileng.component.ExceptionActivity;
import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.apps.android.procallmobileng.db.ExceptionDBHelper;
import com.evvenex.apps.android.procallmobileng.utils.LogUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ProcallApp.class)
public class CrashHandlingTest
{
	/** An uncaught exception: a crash log, an exception entry, and the crash screen with its stack trace, which it sends with the logs. */
	@Test
	public void crashWritesLogAndEntryAndOpensCrashScreen() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		// Called directly rather than thrown, so the test thread survives and can check what the
		// handler did.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("Broken on purpose"));

		// Only files with the crash prefix count; any other log files in the directory are
		// ignored.
		final File[] crashLogs = LogUtils.getLogDirectory().listFiles((directory, name) -> name.startsWith(LogUtils.CRASH_LOG_PREFIX));
		assertEquals(1, crashLogs.length);
		assertTrue(new String(Files.readAllBytes(crashLogs[0].toPath())).contains("Broken on purpose"));
		assertEquals(1, new ExceptionDBHelper().getNumOfEntries());
		assertTrue(new ExceptionDBHelper().read(null).get(0).contains("IllegalStateException: Broken on purpose"));

		// The handler starts the crash screen through the application, so its intent is read from
		// the application's shadow.
		final Intent crashScreen = shadowOf(ProcallApp.getInstance()).getNextStartedActivity();
		assertEquals(ExceptionActivity.class.getName(), crashScreen.getComponent().getClassName());
		// Built from that intent, so the screen reads the stack trace the handler passed to it.
		final ExceptionActivity activity = Robolectric.buildActivity(ExceptionActivity.class, crashScreen).setup().get();
		assertTrue(((EditText) activity.findViewById(R.id.exceptionText)).getText().toString().contains("Broken on purpose"));
		// Called with no view, the way a click handler would be called without its button.
		activity.send(null);
		final Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, report.getAction());
		// EXTRA_STREAM must be set, meaning the report carries an attachment as well as the text.
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Broken on purpose") && report.getParcelableExtra(Intent.EXTRA_STREAM) != null);
	}
}
