/*
 * Gives slf4j its logger factory, a basic marker factory and an MDC adapter that does nothing.
 * getLogger creates one AndroidFileLogger per name and keeps it. The logger opens its file only
 * once LogUtils knows the log directory. writeDeviceInfoLog sets that directory on its first call
 * and opens every logger created before it. writeCrashLog writes to the regular log and also to a
 * separate file.
 */
package com.evvenex.apps.android.procallmobileng.log;

import android.content.Context;

import com.evvenex.apps.android.procallmobileng.model.AndroidDeviceInformation;
import com.evvenex.apps.android.procallmobileng.utils.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * The slf4j provider (META-INF/services): every logger is an AndroidFileLogger writing to
 * <filesDir>/logs/procall.log. Lines logged before the app gave its files directory are kept and
 * written then.
 */
public class AndroidLoggerFactory implements SLF4JServiceProvider, ILoggerFactory
{
	/**
	 * Static, so every factory instance hands out the same logger for a name; the concurrent map
	 * lets threads ask at the same time.
	 */
	@Nonnull
	private static final Map<String, AndroidFileLogger> loggers = new ConcurrentHashMap<>();
	private final IMarkerFactory markerFactory = new BasicMarkerFactory();
	private final MDCAdapter mdcAdapter = new NOPMDCAdapter();

	@Override
	public Logger getLogger(String name)
	{
		return loggers.computeIfAbsent(name, key -> {
			// The logger is named after the part following the last dot: "a.b.Foo" gives "Foo",
			// and a name without a dot stays whole.
			final AndroidFileLogger logger = new AndroidFileLogger(key.substring(key.lastIndexOf('.') + 1), LogUtils.LOG_FILE_NAME);
			// Before the directory is known, the file is not opened; writeDeviceInfoLog opens it
			// later.
			if (LogUtils.getLogDirectory() != null)
			{
				logger.getFileReference();
			}
			return logger;
		});
	}

	/** Takes the files directory from the context, opens the log and writes the device's facts to it. */
	public static void writeDeviceInfoLog(@Nonnull Context context, boolean afterUpgrade)
	{
		// Only the first call sets the directory and opens the waiting loggers; later calls only
		// log the device facts.
		if (LogUtils.getLogDirectory() == null)
		{
			LogUtils.setFilesDirectory(context.getFilesDir());
			for (AndroidFileLogger logger : loggers.values())
			{
				logger.getFileReference();
			}
		}
		org.slf4j.LoggerFactory.getLogger(AndroidDeviceInformation.class).info((afterUpgrade ? "Device after upgrade:\n" : "Device:\n") + AndroidDeviceInformation.getDeviceInfos(context));
	}

	/** Logs the throwable and writes it to a crash log of its own (crash-<time>.log). */
	public static void writeCrashLog(@Nonnull String title, @Nonnull Throwable throwable)
	{
		// Logged first, so the crash also reaches the regular log when no directory is known yet
		// and no crash file can be written.
		org.slf4j.LoggerFactory.getLogger(AndroidLoggerFactory.class).error(title, throwable);
		final File directory = LogUtils.getLogDirectory();
		if (directory == null)
		{
			return;
		}
		// Milliseconds in the name keep two crashes within the same second in separate files.
		final String time = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
		try (FileWriter writer = new FileWriter(new File(directory, LogUtils.CRASH_LOG_PREFIX + time + ".log")))
		{
			writer.write(title + "\n" + AndroidFileLogger.stacktrace(throwable) + "\n");
		}
		catch (IOException e)
		{
			// A failed crash file is only printed to standard error; the caller gets no exception.
			e.printStackTrace();
		}
	}

	@Override
	public ILoggerFactory getLoggerFactory()
	{
		return this;
	}

	@Override
	public IMarkerFactory getMarkerFactory()
	{
		return markerFactory;
	}

	@Override
	public MDCAdapter getMDCAdapter()
	{
		return mdcAdapter;
	}

	@Override
	public String getRequestedApiVersion()
	{
		// The slf4j API version this provider reports to slf4j.
		return "2.0.99";
	}

	/**
	 * Nothing to prepare: the marker factory and MDC adapter are built with the instance, and
	 * loggers are built on demand.
	 */
	@Override
	public void initialize()
	{
	}
}
