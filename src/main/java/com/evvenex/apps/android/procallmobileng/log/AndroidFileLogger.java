/*
 * Writes timestamped log lines to a named file in the app's log directory and echoes each message
 * to the console, implementing the slf4j Logger interface. Every level method formats its message
 * and calls log, which runs log_called_on_worker_queue under a per-instance lock taken with a
 * one-second timeout. The open Writer and any lines logged before it existed are kept in static
 * maps keyed by filename, so instances with the same filename share them. getFileReference lazily
 * resolves the file and, through createResource and syncCreateResource, creates it, opens an
 * appending writer and flushes the buffered lines. Static helpers copy a file, zip a file and
 * render a throwable's stack trace.
 */
package com.evvenex.apps.android.procallmobileng.log;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.utils.LogUtils;
import com.evvenex.asnconnector.util.ErrorReportUtil;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.MessageFormatter;

/**
 * Every level except debug reports itself enabled, and all level methods funnel into log.
 */
public class AndroidFileLogger implements Logger, Closeable {

    /**
     * Static, so all instances with the same filename write through one Writer; close removes the
     * entry and syncNewWriter replaces it.
     */
    @Nonnull
    private static final Map<String, Writer> writerCache = new ConcurrentHashMap<>();
    /**
     * Lines formatted while no writer existed for a filename, drained in order and removed by
     * syncCreateResource.
     */
    @Nonnull
    private static final Map<String, List<String>> cache = new ConcurrentHashMap<>();
    /**
     * Resolved once by getFileReference and reused afterwards.
     */
    @Nullable
    private File fileReference;
    @Nonnull
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Reentrant, so a thread already inside executeSync can take it again through getFileReference
     * and a nested executeSync without blocking itself.
     */
    @Nonnull
    private final ReentrantLock blocker = new ReentrantLock();
    /**
     * Per-instance count of file creation failures, shared by both failure paths in
     * syncCreateResource to cap problem reports.
     */
    private int failCount = 0;
    @Nonnull
    private final String label;
    @Nonnull
    private final String filename;

    protected AndroidFileLogger(@Nonnull String label, @Nonnull String filename) {
        this.label = label;
        this.filename = filename;
    }

    /**
     * Runs the block only if the lock is obtained within one second, otherwise the block is
     * skipped. Any Throwable from the block is printed and not rethrown, so callers never see its
     * failures.
     */
    protected void executeSync(@Nonnull Runnable block) {
        boolean locked = tryLock();
        if (locked) {
            try {
                block.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                unlock();
            }
        }
    }

    /**
     * Waits up to one second for the lock and reports waits longer than 500 ms.
     */
    private boolean tryLock() {
        boolean locked;
        long startWait = System.currentTimeMillis();

        try {
            locked = blocker.tryLock(1, TimeUnit.SECONDS);

            if (!locked) {
                System.err.println("Could not lock Logfile");
                UniversalAssert.check(false);
            }
        } catch (InterruptedException e) {
            System.out.println("Logfile lock interrupted: " + e.getMessage());
            e.printStackTrace();
            UniversalAssert.check(false);
            // Restored only after the assertion has logged, since logging takes this lock again.
            Thread.currentThread().interrupt();
            locked = false;
        } finally {
            // Measured in finally, so the wait is reported whether the lock was obtained, timed
            // out or was interrupted; a 700 ms wait prints one header line followed by one line
            // per frame of the current thread's stack.
            long waitForLock = System.currentTimeMillis() - startWait;

            if (waitForLock > 500) {
                StringBuilder sb = new StringBuilder("PerformanceTest - Lock wait ").append(waitForLock).append(" ms a lot of time on\n");

                for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                    sb.append("PerformanceTest -             ").append(element).append("\n");
                }
                System.out.println(sb);
            }
        }
        return locked;
    }

    private void unlock() {
        blocker.unlock();
    }

    @Override
    public void close() throws IOException {
        executeSync(() -> {
            // Removing the entry before closing means later log calls find no writer and buffer
            // their lines in cache instead of writing to a closed stream.
            Writer last = writerCache.remove(filename);
            if (last != null) {
                try {
                    last.close();
                } catch (IOException e) {
                    // The wrapped exception is caught and printed by executeSync, so close does
                    // not pass it to its caller.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Checks for a writer under the lock and only then builds one, so concurrent callers on this
     * instance do not open two writers.
     */
    private void createResource() {
        executeSync(() -> {
            Writer writer = getWriter();
            if (writer == null) {
                syncCreateResource();
            }
        });
    }

    /**
     * Expects the caller to hold the lock. Returns early when a writer exists, so repeated calls
     * are harmless.
     */
    private void syncCreateResource() {
        if (getWriter() != null) {
            return;
        }

        // When reached from getFileReference, the field is already set, so this nested call
        // returns the same File instead of recursing.
        File fileReference = getFileReference();
        boolean newFileCreated = false;

        if (!fileReference.exists()) {
            try {
                if (fileReference.getParentFile() != null) {
                    fileReference.getParentFile().mkdirs();

                    newFileCreated = fileReference.createNewFile();
                    if (newFileCreated) {
                        System.out.println("Created logfile " + fileReference);
                    } else {
                        // The pre-increment makes failures one to nine send a report on the next
                        // activity start; from the tenth failure on, failCount is ten or more and
                        // no report is queued.
                        if (++failCount < 10) {
                            ProcallApp.addOnActivityStartedCall(() -> {
                                ErrorReportUtil.sendProblemReport("Could not create file " + fileReference
                                        + "\nLogPath: " + LogUtils.getLogDirectory().getAbsolutePath(), new RuntimeException());
                                return null;
                            });
                        }
                        System.err.println("Logfile already exists " + fileReference);
                    }
                } else {
                    System.err.println("Could not get parent of " + fileReference.getName() + " therefore no directories nor log files created.");
                }
            } catch (IOException e) {
                if (++failCount < 10) {
                    ProcallApp.addOnActivityStartedCall(() -> {
                        ErrorReportUtil.sendProblemReport("Log file creation problem!!!\nLogPath: "
                                + LogUtils.getLogDirectory().getAbsolutePath(), e);
                        return null;
                    });
                }
            }
        }

        // The file-creation outcome above does not stop this step; the writer is opened in append
        // mode whether or not the file was just created.
        Writer writer = null;
        // Reuses a writer another instance with the same filename may have stored meanwhile,
        // instead of opening a second one.
        if ((writer = writerCache.get(filename)) == null) {
            try {
                writer = new FileWriter(fileReference, true);
                writerCache.put(filename, writer);
            } catch (IOException e) {
                // Thrown inside executeSync, which prints it; the buffered lines then stay in
                // cache for a later attempt.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        // flush messages that were logged before the writer existed
        List<String> msgCache = cache.get(filename);
        if (msgCache != null) {
            for (String msg : msgCache) {
                try {
                    if (writer != null) {
                        writer.append(msg);
                    } else {
                        System.err.println("AndroidFileLogger.syncCreateResource: writer is null.");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                if (writer != null) {
                    writer.flush();
                } else {
                    System.err.println("AndroidFileLogger.syncCreateResource: writer is null.");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Removed only after the flush, so the next line logged without a writer starts a new
            // list.
            cache.remove(filename);
        }
    }

    protected void log_called_on_worker_queue(@Nonnull Level level, @Nullable String msg) {
        // For label "Call", level INFO and msg "ready", the file line is the timestamp, then "
        // INFO Call ready" and a newline; a null msg appears as "null".
        StringBuilder builder = new StringBuilder(format.format(new Date()));

        builder.append(" ");
        builder.append(level.toString());
        builder.append(" ");
        builder.append(label);
        builder.append(" ");
        builder.append(msg);
        builder.append("\n");

        // The console gets only the bare message, without timestamp, level or label.
        if (level == Level.ERROR) {
            System.err.println(msg);
        } else {
            System.out.println(msg);
        }

        Writer writer = writerCache.get(filename);

        // Each line is flushed at once, so the file holds every line written so far.
        if (writer != null) {
            try {
                writer.append(builder);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Map<String, List<String>> msgCache = cache;
            // Lines pile up here until syncCreateResource opens the writer and drains them in
            // arrival order.
            List<String> list = msgCache.computeIfAbsent(filename, k -> new CopyOnWriteArrayList<>());
            if (list != null) {
                list.add(builder.toString());
            } else {
                System.err.println("AndroidFileLogger.log_called_on_worker_queue: msgCache is null.");
            }
        }
    }

    /**
     * slf4j formatting: each "{}" takes the next argument, so "{} done" with 5 gives "5 done".
     */
    public String toFormattedString(@Nonnull String format, @Nonnull Object... objects) {
        return MessageFormatter.basicArrayFormat(format, objects);
    }

    @Nonnull
    protected File getFileReference() {
        // The field is assigned before createResource runs, so the nested getFileReference call
        // inside syncCreateResource sees it set and does not start creation again.
        tryLock();
        if (fileReference == null) {
            fileReference = new File(LogUtils.getLogDirectory() + "/" + filename);
            createResource();
        }
        unlock();
        return fileReference;
    }

    @Nullable
    public static String stacktrace(@Nullable Throwable e) {
        // For a throwable with message "bad" and one cause, the result is its class name and
        // ":bad", each of its frames on a new line, then "Caused by:" and the cause's frames; the
        // cause's own class and message are not included.
        if (e == null) {
            return null;
        }
        final StringBuilder buffer = new StringBuilder();
        buffer.append(e.getClass().getName()).append(":").append(e.getMessage());
        Throwable current = e;
        while (current != null) {
            if (current != e) {
                buffer.append("\nCaused by:");
            }
            for (final StackTraceElement s : current.getStackTrace()) {
                if (buffer.length() > 0) {
                    buffer.append("\n");
                }
                buffer.append(s.toString());
            }
            current = current.getCause();
        }
        return buffer.toString();
    }

    @Nullable
    private Writer getWriter() {
        return writerCache.get(filename);
    }

    protected void syncNewWriter() {
        // Does nothing until a first writer exists. The new appending writer is stored before the
        // old one is closed, so the cache never holds a closed writer during the swap.
        Writer last = getWriter();
        if (last != null) {
            try {
                File fileReference = getFileReference();
                FileWriter writer = new FileWriter(fileReference, true);
                writerCache.put(filename, writer);
                last.close();
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

    public static void copyFile(@Nonnull File sourceFile, @Nonnull File destFile) throws IOException {
        // Creates an empty target if missing; FileOutputStream then replaces any existing contents
        // rather than appending.
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(destFile);

            byte[] buf = new byte[2048];
            int len;
            // Copies in 2048-byte chunks until read reports end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    public static void zipFile(@Nonnull File sourceFile, @Nonnull String zipName) throws IOException {
        // File.lastModified gives 0 for a missing file, so a missing or empty source produces no
        // archive and is not deleted.
        if (sourceFile.lastModified() == 0) {
            return;
        }
        if (sourceFile.length() == 0) {
            return;
        }

        byte[] buffer = new byte[2048];

        // The archive is written next to the source under zipName and holds one entry named after
        // the source file.
        try (OutputStream out = new FileOutputStream(new File(sourceFile.getParentFile(), zipName));
             ZipOutputStream outputZip = new ZipOutputStream(out);
             FileInputStream inputStream = new FileInputStream(sourceFile);
             BufferedInputStream bufferedReader = new BufferedInputStream(inputStream, buffer.length)) {

            ZipEntry entry = new ZipEntry(sourceFile.getName());
            outputZip.putNextEntry(entry);

            int count;
            while ((count = bufferedReader.read(buffer, 0, buffer.length)) != -1) {
                outputZip.write(buffer, 0, count);
            }
        }

        // Runs only after the streams are closed; if zipping throws, the exception propagates and
        // the source is kept.
        if (sourceFile.exists()) {
            sourceFile.delete();
        }
    }

    @Nonnull
    @Override
    public String getName() {
        // Returns the filename, not the label given at construction.
        return this.filename;
    }

    @Override
    public boolean isTraceEnabled() {
        // Trace output is always enabled, so trace calls are never filtered here.
        return true;
    }

    @Override
    public void trace(@Nullable String msg) {
        // Every level method hands its finished string to log, which may drop it if the lock times
        // out.
        log(Level.TRACE, msg);
    }

    @Override
    public void trace(@Nonnull String format, @Nonnull Object arg) {
        log(Level.TRACE, toFormattedString(format, arg));
    }

    @Override
    public void trace(@Nonnull String format, @Nonnull Object arg1, @Nonnull Object arg2) {
        log(Level.TRACE, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void trace(@Nonnull String format, @Nonnull Object... arguments) {
        log(Level.TRACE, toFormattedString(format, arguments));
    }

    @Override
    public void trace(@Nonnull String msg, @Nullable Throwable t) {
        // stacktrace returns null for a null throwable, so a null t adds a line reading "null"
        // after msg.
        log(Level.TRACE, msg + "\n" + stacktrace(t));
    }

    @Override
    public boolean isTraceEnabled(Marker marker) {
        return true;
    }

    @Override
    public void trace(Marker marker, String msg) {
        log(Level.TRACE, msg);
    }

    @Override
    public void trace(Marker marker, String format, Object arg) {
        log(Level.TRACE, toFormattedString(format, arg));
    }

    @Override
    public void trace(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.TRACE, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void trace(Marker marker, String format, Object... argArray) {
        log(Level.TRACE, toFormattedString(format, argArray));
    }

    @Override
    public void trace(Marker marker, String msg, Throwable t) {
        // Marker overloads ignore the marker and behave like their plain counterparts.
        log(Level.TRACE, msg + "\n" + stacktrace(t));
    }

    @Override
    public boolean isDebugEnabled() {
        // Only callers that test this flag skip debug output; the debug methods themselves write
        // regardless of it.
        return false;
    }

    @Override
    public void debug(String msg) {
        log(Level.DEBUG, msg);
    }

    @Override
    public void debug(String format, Object arg) {
        log(Level.DEBUG, toFormattedString(format, arg));
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        log(Level.DEBUG, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void debug(String format, Object... arguments) {
        log(Level.DEBUG, toFormattedString(format, arguments));
    }

    @Override
    public void debug(String msg, Throwable t) {
        // Same shape as trace: msg, a newline, then the stack trace, or "null" when t is null.
        log(Level.DEBUG, msg + "\n" + stacktrace(t));
    }

    @Override
    public boolean isDebugEnabled(Marker marker) {
        return false;
    }

    @Override
    public void debug(Marker marker, String msg) {
        log(Level.DEBUG, msg);
    }

    @Override
    public void debug(Marker marker, String format, Object arg) {
        log(Level.DEBUG, toFormattedString(format, arg));
    }

    @Override
    public void debug(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.DEBUG, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void debug(Marker marker, String format, Object... arguments) {
        log(Level.DEBUG, toFormattedString(format, arguments));
    }

    @Override
    public void debug(Marker marker, String msg, Throwable t) {
        log(Level.DEBUG, msg + "\n" + stacktrace(t));
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public void info(String msg) {
        log(Level.INFO, msg);
    }

    @Override
    public void info(String format, Object arg) {
        log(Level.INFO, toFormattedString(format, arg));
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        log(Level.INFO, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void info(String format, Object... arguments) {
        log(Level.INFO, toFormattedString(format, arguments));
    }

    @Override
    public void info(String msg, Throwable t) {
        // Written the same way as the other levels; only ERROR goes to standard error.
        log(Level.INFO, msg + "\n" + stacktrace(t));
    }

    @Override
    public boolean isInfoEnabled(Marker marker) {
        return true;
    }

    @Override
    public void info(Marker marker, String msg) {
        log(Level.INFO, msg);
    }

    @Override
    public void info(Marker marker, String format, Object arg) {
        log(Level.INFO, toFormattedString(format, arg));
    }

    @Override
    public void info(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.INFO, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void info(Marker marker, String format, Object... arguments) {
        log(Level.INFO, toFormattedString(format, arguments));
    }

    @Override
    public void info(Marker marker, String msg, Throwable t) {
        log(Level.INFO, msg + "\n" + stacktrace(t));
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public void warn(String msg) {
        log(Level.WARN, msg);
    }

    @Override
    public void warn(String format, Object arg) {
        log(Level.WARN, toFormattedString(format, arg));
    }

    @Override
    public void warn(String format, Object... arguments) {
        log(Level.WARN, toFormattedString(format, arguments));
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        log(Level.WARN, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void warn(String msg, Throwable t) {
        // Argument order differs from the other levels but the result is the same formatted line.
        log(Level.WARN, msg + "\n" + stacktrace(t));
    }

    @Override
    public boolean isWarnEnabled(Marker marker) {
        return true;
    }

    @Override
    public void warn(Marker marker, String msg) {
        log(Level.WARN, msg);
    }

    @Override
    public void warn(Marker marker, String format, Object arg) {
        log(Level.WARN, toFormattedString(format, arg));
    }

    @Override
    public void warn(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.WARN, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void warn(Marker marker, String format, Object... arguments) {
        log(Level.WARN, toFormattedString(format, arguments));
    }

    @Override
    public void warn(Marker marker, String msg, Throwable t) {
        log(Level.WARN, msg + "\n" + stacktrace(t));
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void error(String msg) {
        log(Level.ERROR, msg);
    }

    @Override
    public void error(String format, Object arg) {
        log(Level.ERROR, toFormattedString(format, arg));
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        log(Level.ERROR, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void error(String format, Object... arguments) {
        log(Level.ERROR, toFormattedString(format, arguments));
    }

    @Override
    public void error(String msg, Throwable t) {
        // Unlike the other throwable overloads, a null t adds nothing, so the line is just msg.
        log(Level.ERROR, msg + (t != null ? "\n" + stacktrace(t) : ""));
    }

    @Override
    public boolean isErrorEnabled(Marker marker) {
        return true;
    }

    @Override
    public void error(Marker marker, String msg) {
        log(Level.ERROR, msg);
    }

    @Override
    public void error(Marker marker, String format, Object arg) {
        log(Level.ERROR, toFormattedString(format, arg));
    }

    @Override
    public void error(Marker marker, String format, Object arg1, Object arg2) {
        log(Level.ERROR, toFormattedString(format, arg1, arg2));
    }

    @Override
    public void error(Marker marker, String format, Object... arguments) {
        log(Level.ERROR, toFormattedString(format, arguments));
    }

    @Override
    public void error(Marker marker, String msg, Throwable t) {
        // Here a null t still yields msg followed by a line reading "null".
        log(Level.ERROR, msg + "\n" + stacktrace(t));
    }

    protected void log(@Nonnull Level level, String msg) {
        // Runs under the instance lock, so formatting with the shared SimpleDateFormat and writing
        // do not overlap for this instance.
        executeSync(() -> log_called_on_worker_queue(level, msg));
    }

    /**
     * The name of the constant is what appears in each file line; ERROR alone also routes the
     * console echo to standard error.
     */
    public enum Level {
        TRACE, DEBUG, INFO, WARN, ERROR
    }

}
