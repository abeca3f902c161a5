package com.evvenex.apps.android.procallmobileng.utils;

import android.os.Build;
import android.os.StrictMode;

import com.evvenex.asnconnector.util.reflection.ReflectionUtil;

import java.util.Objects;

/**
 * Utils class to configure the debug tools
 *
 * LeakCanary @see <a href="https://github.com/square/leakcanary">https://github.com/square/leakcanary</a>
 * StrictMode @see <a href="https://developer.android.com/reference/android/os/StrictMode">https://developer.android.com/reference/android/os/StrictMode</a>
 */
public class ProblemDetectionUtils {

    /**
     * Disables heap dumping of LeakCanary via reflection in debug builds that are not test builds.
     */
    public static void enableLeakCanaryOnlyInTestMode() {
        // Reflection avoids a compile-time reference to leakcanary.LeakCanary. The current config
        // is rebuilt with only dumpHeap set to false, so its other settings are kept. If any step
        // returns null, requireNonNull throws.
        if (FeatureUtils.isDebugVersion() && !FeatureUtils.isTestVersion()) {
            final Object config = ReflectionUtil.callMethodOfClass("leakcanary.LeakCanary", "getConfig");
            final Object builder = ReflectionUtil.callMethodOfObject(Objects.requireNonNull(config), "newBuilder");
            final Object builderAfterDumpHeap = ReflectionUtil.callMethodOfObject(Objects.requireNonNull(builder), "dumpHeap", new Class[]{boolean.class}, new Object[]{false});
            final Object newConfig = ReflectionUtil.callMethodOfObject(Objects.requireNonNull(builderAfterDumpHeap), "build");
            ReflectionUtil.callMethodOfClass("leakcanary.LeakCanary", "setConfig", Objects.requireNonNull(newConfig));
        }
    }

    /**
     * Enables the VM StrictMode checks with penaltyDeath and penaltyLog in debug builds.
     */
    public static void enableVMStrictModeInDebugMode() {

        // Only debug builds get the VM policy; release builds keep the default policy.
        if (FeatureUtils.isDebugVersion()) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

            //global methods
            builder.detectFileUriExposure();
            builder.detectLeakedRegistrationObjects();
            builder.detectLeakedSqlLiteObjects();

            // Android Oreo and up
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.detectContentUriWithoutPermission();
            }

            // Android Q and up
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.detectCredentialProtectedWhileLocked();
                builder.detectImplicitDirectBoot();
            }

            // Below Android R
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                builder.detectLeakedClosableObjects();
            }

            // Penalties
            builder.penaltyDeath();
            builder.penaltyLog();

            StrictMode.setVmPolicy(builder.build());
        }
    }
}
