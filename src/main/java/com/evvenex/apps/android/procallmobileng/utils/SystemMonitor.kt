/*
 * Watches mobile signal strength, Wi-Fi signal and connectivity, and logs a one-line summary
 * whenever it changes. System services are fetched lazily and may be null, in which case readings
 * fall back to -1 or false. startMonitoring logs on each mobile level change; the periodic starter
 * repeats logSystemInfo on the main thread until the app goes to the background or collection
 * fails.
 */
package com.evvenex.apps.android.procallmobileng.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import com.evvenex.apps.android.procallmobileng.ProcallApp
import org.slf4j.LoggerFactory

class SystemMonitor : SystemMonitorInterface {

    private val LOG = LoggerFactory.getLogger(SystemMonitor::class.java)

    /**
     * Bound to the main looper, so the repeated logging runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val wifiManager: WifiManager? by lazy {
        ProcallApp.getInstance().applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }
    private val connectivityManager: ConnectivityManager? by lazy {
        ProcallApp.getInstance().applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }
    private val telephonyManager: TelephonyManager? by lazy {
        ProcallApp.getInstance().applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    private var logString = ""

    /**
     * Stays -1 until the first signal-strength callback; after that it holds SignalStrength.level,
     * which runs from 0 to 4.
     */
    override var gsmSignalLevel = -1

    fun startMonitoring() {
        try {
            telephonyManager?.listen(object : PhoneStateListener() {
                override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                    signalStrength?.let {
                        val level = it.level
                        // Logging only on a changed level keeps repeated callbacks with the same
                        // strength from reaching logSystemInfo.
                        if(gsmSignalLevel != level) {
                            gsmSignalLevel = level
                            logSystemInfo()
                        }
                    }
                }
            }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
        } catch (e: Exception) {
            LOG.error("SystemMonitor Error occured while trying to start monitoring services", e)
        }
    }

    override val wifiSignalLevel: Int
        get() {
            // calculateSignalLevel splits the RSSI into WIFI_MAX_LEVEL buckets, giving 0 to 4; -1
            // means no Wi-Fi service or no connection info.
            wifiManager?.connectionInfo?.let { wifiInfo ->
                return WifiManager.calculateSignalLevel(wifiInfo.rssi, WIFI_MAX_LEVEL)
            }

            return -1
        }

    override val isNetworkAvailable: Boolean
        get() {
            return connectivityManager?.activeNetworkInfo?.isConnected ?: false
        }

    fun startLogSystemInfoPeriodicallyInForeground(msInterval: Long) {
        // Clearing the last logged line makes the first snapshot of a new run be written even if
        // it matches the previous one.
        logString = ""
        logSystemInfoPeriodicallyInForeground(msInterval)
    }

    private fun logSystemInfoPeriodicallyInForeground(msInterval: Long) {
        // Removing all pending callbacks first leaves a single repeat chain, even when the start
        // method is called again during a run.
        handler.removeCallbacksAndMessages(null)
        val result = logSystemInfo()
        // The chain stops once collection throws or the app is in the background, and only another
        // start call resumes it.
        val doContinue = result && !ProcallApp.getInstance().isInBackground
        if (doContinue) {
            handler.postDelayed({
                logSystemInfoPeriodicallyInForeground(msInterval)
            }, msInterval)
        }
    }

    override fun logSystemInfo(): Boolean {
        val stringBuilder = StringBuilder("SystemMonitor Logs =>")

        try {
            stringBuilder.append(" WifiSignalLevel: ${wifiSignalLevel}/${WIFI_MAX_LEVEL}")
            stringBuilder.append(" GsmSignalLevel: $gsmSignalLevel/4")
            stringBuilder.append(" NetworkInfo: ${connectivityManager?.activeNetworkInfo?.toString() ?: ""}")

            // logString keeps the last written line, so identical snapshots are logged once.
            if (logString != stringBuilder.toString()) {
                logString = stringBuilder.toString()
                LOG.info(logString)
            }
        } catch (e: Exception) {
            LOG.error("SystemMonitor Error occured while trying to collect system information", e)
            return false
        }

        return true
    }
}
