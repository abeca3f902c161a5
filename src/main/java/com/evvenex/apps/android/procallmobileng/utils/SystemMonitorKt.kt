/*
 * Shared constants: Wi-Fi signal level count and a logging interval.
 */
@file:JvmName("SystemMonitorKt")

package com.evvenex.apps.android.procallmobileng.utils

const val WIFI_MAX_LEVEL = 5
const val LOG_INTEVAL_MS = 3000L
