package com.evvenex.apps.android.procallmobileng.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The log directory <filesDir>/logs: the log, the crash logs and the zips sent with problem reports. */
public final class LogUtils
{
	private static final Logger LOG = LoggerFactory.getLogger(LogUtils.class);
	public static final String LOG_FILE_NAME = "procall.log";
	public static final String CRASH_LOG_PREFIX = "crash-";
	private static final String ZIP_PREFIX = "logs-";

	@Nullable
	private static volatile File logDirectory;

	private LogUtils()
	{
	}

	/** Null until the app has given its files directory (AndroidLoggerFactory.writeDeviceInfoLog). */
	public static File getLogDirectory()
	{
		return logDirectory;
	}

	public static void setFilesDirectory(File filesDirectory)
	{
		logDirectory = new File(filesDirectory, "logs");
	}

	/**
	 * Zips the logs for a problem report: every log file with allLogs, else only the current log.
	 * Null when there is nothing to zip or writing failed.
	 */
	@Nullable
	public static File zipLogs(boolean allLogs)
	{
		final File directory = logDirectory;
		final File[] files = directory != null ? directory.listFiles((dir, name) -> name.endsWith(".log") && (allLogs || name.equals(LOG_FILE_NAME))) : null;
		if (files == null || files.length == 0)
		{
			return null;
		}
		final File zip = new File(directory, ZIP_PREFIX + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (File file : files)
			{
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file))
				{
					final byte[] buffer = new byte[8192];
					for (int count; (count = in.read(buffer)) > 0; )
					{
						out.write(buffer, 0, count);
					}
				}
				out.closeEntry();
			}
			return zip;
		}
		catch (IOException e)
		{
			LOG.error("Logs not zipped", e);
			zip.delete();
			return null;
		}
	}

	public static void deleteLogZipFilesOlderThanNDays(int days)
	{
		final File directory = logDirectory;
		final File[] zips = directory != null ? directory.listFiles((dir, name) -> name.startsWith(ZIP_PREFIX) && name.endsWith(".zip")) : null;
		final long oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
		for (File zip : zips != null ? zips : new File[0])
		{
			if (zip.lastModified() < oldest && !zip.delete())
			{
				LOG.warn("Could not delete " + zip);
			}
		}
	}

	/** When the newest crash log was written, null without one. */
	@Nullable
	public static Date getLatestCrashLogDate()
	{
		final File directory = logDirectory;
		final File[] crashLogs = directory != null ? directory.listFiles((dir, name) -> name.startsWith(CRASH_LOG_PREFIX)) : null;
		long latest = 0;
		for (File crashLog : crashLogs != null ? crashLogs : new File[0])
		{
			latest = Math.max(latest, crashLog.lastModified());
		}
		return latest > 0 ? new Date(latest) : null;
	}
}
