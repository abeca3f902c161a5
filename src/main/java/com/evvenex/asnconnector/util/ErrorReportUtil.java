/*
 * Sends problem reports and analytics events through App Center. initErrorReporting must run
 * first, because it starts App Center with the Analytics and Crashes services and also sets the
 * log file path that sendProblemReport attaches. sendProblemReport turns a description and any
 * Extra key/value pairs into error properties, splits the log file into attachments and tracks the
 * throwable. sendMessage sends its Extras as event properties, with a flag mapped from Level.
 */
package com.evvenex.asnconnector.util;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorReportUtil {


  @Nonnull
  public static final Logger LOG = LoggerFactory.getLogger(ErrorReportUtil.class);

  /**
   * Stays empty until initErrorReporting runs, so a report sent before that points at a file that
   * does not exist and carries no log attachment.
   */
  private static String attachmentFilePath = "";

  public static void initErrorReporting(@Nonnull Application app) {
    // getNonnull turns a null files-dir path into "", which leaves the path starting at
    // "/logs/procall.log".
    attachmentFilePath = StringUtils.getNonnull(app.getFilesDir().getPath()) + "/logs/procall.log";

    AppCenter.start(app, APP_SECRET, Analytics.class, Crashes.class);
  }

    private static String APP_SECRET = "YOUR_APP_CENTER_SECRET";

  public enum Level {
    FATAL,
    ERROR,
    WARNING,
    INFO,
    DEBUG,
  }

  public static class Extra {
    @Nonnull
    String key = "";
    @Nonnull
    String value = "";
    boolean tag = false;

    public Extra(@Nonnull String key, @Nullable Object value) {
      this(key, value, false);
    }

    public Extra(@Nonnull String key, @Nullable Object value, boolean tag) {
      this.key = key;
      // A null value becomes "", so an Extra never puts a null value into a property map.
      this.value = value == null ? "" : String.valueOf(value);
      this.tag = tag;
    }
  }


  public static void sendProblemReport(String description, Throwable throwable, @Nonnull Extra... extras) {
    LOG.error("Manual exception report !!!\n" + description, throwable);

    HashMap<String, String> propertyMap = new HashMap<>();
    propertyMap.put("message", description);

    // A later Extra overwrites an earlier one with the same key, and an Extra keyed "message"
    // replaces the description.
    for (Extra extra : extras) {
      propertyMap.put(extra.key, extra.value);
    }

    List<ErrorAttachmentLog> data = new ArrayList<>();

    File file = new File(attachmentFilePath);
    if (file.exists() == true && file.length() > 0) {
      try (FileInputStream fis = new FileInputStream(file);
           BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {

        int fileNumber = 0;
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");

          // Chunks are cut at line boundaries once the buffer passes 500000 chars, so each one
          // holds slightly more than that. For example, a log of about 1.2 million chars gives
          // client00.log, client01.log and a remainder in client02.log.
          if (sb.length() > 500000) {
            data.add(ErrorAttachmentLog.attachmentWithBinary(sb.toString().getBytes(), String.format("client%02d.log", fileNumber), "application/binary"));
            sb.setLength(0);
            fileNumber++;
          }
        }
        // The remainder is always added, even when it is empty right after a flush.
        data.add(ErrorAttachmentLog.attachmentWithBinary(sb.toString().getBytes(), String.format("client%02d.log", fileNumber), "application/binary"));

        reader.close();
        fis.close();
      } catch (Throwable e) {
      }
    }

    Crashes.trackError(throwable, propertyMap, data);
  }

  public static void sendMessage(@Nonnull String message, @Nonnull Level level, @Nonnull Extra... extras) {
    HashMap<String, String> propertyMap = new HashMap<>();

    for (Extra extra : extras) {
      propertyMap.put(extra.key, extra.value);
    }

    Analytics.trackEvent(message, propertyMap, toAppCenterLevel(level));
  }

  // AppCenter event flags: 2 = critical, 1 = normal
  private static int toAppCenterLevel(@Nonnull Level level) {
    // Only FATAL maps to the critical flag; ERROR, WARNING, INFO and DEBUG all map to normal.
    switch (level) {
      case FATAL:
        return 2;
      default:
        return 1;
    }
  }

}
