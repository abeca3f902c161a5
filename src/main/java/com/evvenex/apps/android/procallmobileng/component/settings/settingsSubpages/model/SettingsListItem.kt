package com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model

/**
 * The rows of the settings subpage in their order.
 */
enum class SettingsListItem(
    override val viewType: Int,
    override val minVersion: Int
) : SettingsSubpageItem {
    NOTIFICATIONS(4, 7),
    LINE_SETTINGS(4, 6),
    SOFTPHONE_LINES(20, 6)
}
