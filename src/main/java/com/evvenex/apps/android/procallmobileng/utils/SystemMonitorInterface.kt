/*
 * Declares the signal, connectivity and logging readings SystemMonitor exposes.
 */
package com.evvenex.apps.android.procallmobileng.utils

interface SystemMonitorInterface {
    val wifiSignalLevel: Int
    val gsmSignalLevel: Int
    val isNetworkAvailable: Boolean
    fun logSystemInfo(): Boolean
}
