/*
 * Decides which app features are switched on. It combines three inputs: a client flag read from
 * the VERSION_STRING resource, server-version checks delegated to the settings manager, and build
 * or preference flags. Most chat and call gates need both the "ver7x" client string and the "7.0"
 * server check. Delete-message depends only on the "6.3" server check and transfer-call only on
 * "6.4". No state is held, so each call reads its inputs fresh.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import android.os.Build;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.apps.android.procallmobileng.R;
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model.SettingsSubpageItem;
import com.evvenex.apps.android.procallmobileng.db.Preferences;
import com.evvenex.asnconnector.util.reflection.ReflectionUtil;

import javax.annotation.Nonnull;

public class FeatureUtils {
	public static boolean isBetaVersion() {
		return Preferences.isBetaEnabled();
	}

	public static boolean isTestVersion() {
		// True when ReflectionUtil reports that the named UI test base class is present in the
		// running app.
		return ReflectionUtil.checkIfClassExists("com.evvenex.apps.android.procallmobileng.UiTestCaseBase");
	}

	public static boolean isEmulator() {
		// Because && binds tighter than ||, BRAND and DEVICE must both start with "generic" to
		// count. Any one of the other checks is enough on its own.
		return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.PRODUCT.contains("sdk_google")
				|| Build.PRODUCT.contains("google_sdk")
				|| Build.PRODUCT.contains("sdk")
				|| Build.PRODUCT.contains("sdk_x86")
				|| Build.PRODUCT.contains("vbox86p")
				|| Build.PRODUCT.contains("emulator")
				|| Build.PRODUCT.contains("simulator");
	}

	private static boolean isClientVer7x() {
		// The client flag comes from a string resource, so it is fixed per build rather than per
		// server.
		return ProcallApp.getInstance().getResources().getString(R.string.VERSION_STRING).equals("ver7x");
	}

	private static boolean isServerVer63() {
		return ProcallApp.getInstance().getSettingsManager().availableWithServerVersion("6.3");
	}

	private static boolean isServerVer64() {
		return ProcallApp.getInstance().getSettingsManager().availableWithServerVersion("6.4");
	}

	private static boolean isServerVer7x() {
		return ProcallApp.getInstance().getSettingsManager().availableWithServerVersion("7.0");
	}

	public static int getServerInterfaceVersion() {
		// Depends only on the client flag: a "ver7x" build gives 70 and any other build gives 61,
		// whatever the server reports.
		return isClientVer7x() ? 70 : 61;
	}

	public static boolean isNewLoginPageEnabled() {
		return isClientVer7x();
	}

	public static boolean isNewSearchScreenEnabled() {
		return isClientVer7x();
	}

	public static boolean isNewJournalScreenEnabled() {
		return isClientVer7x();
	}

	public static boolean isMaterialDesignEnabled() {
		return isClientVer7x();
	}

	public static boolean isFileTransferEnabled() {
		return isClientVer7x() && isServerVer7x();
	}

	public static boolean isReplyMessageEnabled() {
		return isClientVer7x() && isServerVer7x();
	}

	public static boolean isForwardMessageEnabled() {
		return isClientVer7x() && isServerVer7x();
	}

	public static boolean isDeleteMessageEnabled() {
		return isServerVer63();
	}

	public static boolean isSearchInChatListEnabled() {
		return isClientVer7x() && isServerVer7x();
	}

	public static boolean isSearchInSingleChatEnabled() {
		return isClientVer7x() && isServerVer7x();
	}

	public static boolean isTransferCallEnabled() {
		return isServerVer64();
	}

	public static boolean isNotificationSettingAvailable() {
		return isClientVer7x() && isServerVer7x();
	}

	public static boolean isHoldCallSupported() {
		return isClientVer7x() && isServerVer7x();
	}

	public static boolean isSettingAvailable(@Nonnull SettingsSubpageItem settingsSubpageItem) {
		// Collapses client and server into one number: 7 only when both flags are true, otherwise
		// 6.
		int clientVersion = isClientVer7x() && isServerVer7x() ? 7 : 6;

		// An item whose minimum is Integer.MAX_VALUE can never pass the comparison below, so it is
		// shown only through this branch, in beta or debug builds.
		if ((isBetaVersion() || isDebugVersion()) && settingsSubpageItem.getMinVersion() == Integer.MAX_VALUE) {
			return true;
		}

		// Shown when clientVersion is at least the item's minimum. For example, minimum 7 with
		// clientVersion 6 is hidden, while minimum 6 is shown for both 6 and 7.
		return !(clientVersion < settingsSubpageItem.getMinVersion());
	}

	public static boolean isDebugVersion() {
		return false;
	}

	public static boolean isProcallApp() {
		return ProcallApp.getInstance().getPackageName().equals("com.evvenex.apps.android.procallmobileng");
	}

	public static boolean isConnectionServiceIntegrationEnabled() {
		return true;
	}
}
