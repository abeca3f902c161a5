package com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model

/**
 * A row of a settings subpage: its view type (20 = switch row) and the version it needs
 * (Integer.MAX_VALUE = beta only).
 */
interface SettingsSubpageItem {
    val viewType: Int
    val minVersion: Int
}
