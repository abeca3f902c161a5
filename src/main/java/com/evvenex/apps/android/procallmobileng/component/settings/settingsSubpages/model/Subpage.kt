/*
 * Names the two settings subpages: settings, and info and feedback.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model

enum class Subpage {
    SettingsSubpage,
    InfoAndFeedbackSubpage
}
