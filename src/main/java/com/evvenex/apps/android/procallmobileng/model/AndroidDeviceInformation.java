/*
 * Builds a readable, multi-line report about the running device and app: app version name,
 * manufacturer and model, Android release, supported CPU ABIs, hardware name, heap and RAM
 * figures, and OpenGL ES support. getDeviceInfos assembles the text and calls two private helpers,
 * which each ask the ActivityManager system service for total RAM or for the device configuration.
 * isBackgroundRestricted is a separate query that shares only that system service lookup.
 */
package com.evvenex.apps.android.procallmobileng.model;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.evvenex.asnconnector.manager.AbstractManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidDeviceInformation {
    @Nonnull
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractManager.class);

    public static String getDeviceInfos (@Nonnull Context context) {
        StringBuilder strBuilder = new StringBuilder();

        try {
            // If the package lookup fails, the version section is left out and the report starts
            // with the model.
            strBuilder.append("App Version: \n" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "\n\n");
        } catch (PackageManager.NameNotFoundException e) { }

        // The manufacturer is upper-cased and joined to the model with one space, so maker "acme"
        // and model "X1" give "ACME X1".
        String strManufact = Build.MANUFACTURER.toUpperCase() + " ";
        String smartPhoneModell = strManufact + Build.MODEL;
        strBuilder.append("Smartphonemodell: \n" + smartPhoneModell + "\n\n");

        strBuilder.append("Android Version: \n" + Build.VERSION.RELEASE + "\n\n");

        String[] cpus;
        // SUPPORTED_ABIS exists only from API 21, so older devices report the two legacy
        // single-ABI fields instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cpus = Build.SUPPORTED_ABIS;
        } else {
            cpus = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
        strBuilder.append("Supported CPU's \n");
        for (String cpu : cpus) {
            strBuilder.append(cpu + "\n");
        }

        strBuilder.append("\nHardware: \n").append(Build.HARDWARE).append("\n\n");

        Runtime runtime = Runtime.getRuntime();
        // Long division truncates both figures to whole megabytes, so a 268435456-byte heap limit
        // prints as 256. The total comes from getTotalRam and is 0 when no ActivityManager was
        // available.
        strBuilder.append("Max memory use per App: \n").
            append(runtime.maxMemory() / 1024 / 1024).
            append(" MB of ").
            append(getTotalRam(context) / 1024 / 1024).
            append(" MB").
            append("\n");

        // Dividing by 1024d keeps the fraction, so these two lines print decimal megabytes, unlike
        // the whole numbers above.
        strBuilder.append("Current memory allocated: \n").
                append((runtime.totalMemory() - runtime.freeMemory()) / 1024d / 1024d).
                append(" MB").
                append("\n");
        strBuilder.append("Current memory free: \n").
                append((runtime.freeMemory()) / 1024d / 1024d).
                append(" MB").
                append("\n\n");

        ConfigurationInfo configServer = getConfigInfo(context);
        // Per Android's ConfigurationInfo, reqGlEsVersion holds the major version in its upper 16
        // bits, so 0x20000 is ES 2.0 and 0x30000 is ES 3.0. A null config reports false for both.
        boolean supportsOpenGL2 = configServer != null && configServer.reqGlEsVersion >= 0x20000;
        boolean supportsOpenGL3 = configServer != null && configServer.reqGlEsVersion >= 0x30000;

        strBuilder.append("Support of OpenGL-Versions: ").append("\n").
                append("OpenGLES 2: " + supportsOpenGL2).append("\n").
                append("OpenGLES 3: " + supportsOpenGL3).append("\n\n");

        return strBuilder.toString();
    }

    private static long getTotalRam (@Nonnull Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo ();
        if(actManager != null) {
            actManager.getMemoryInfo(memInfo);
        } else {
            LOG.error("AndroidDeviceInformation.getTotalRam: activityManager is null.");
        }
        // Without an ActivityManager the fresh MemoryInfo is returned unfilled, so totalMem stays
        // 0.
        return memInfo.totalMem;
    }

    @Nullable
    private static ConfigurationInfo getConfigInfo(@Nonnull Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(actManager != null) {
            return actManager.getDeviceConfigurationInfo();
        } else {
            LOG.error("AndroidDeviceInformation.getConfigInfo: activityManager is null.");
            return null;
        }
    }

    /**
     * Returns false below API 28, where the query does not exist, and also when the
     * ActivityManager is unavailable. The returned Boolean is never null.
     */
    public static Boolean isBackgroundRestricted(@Nonnull Context context) {
        Boolean isBackgroundRestricted = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager != null) {
                isBackgroundRestricted = activityManager.isBackgroundRestricted();
            }
        }

        return isBackgroundRestricted;
    }
}
