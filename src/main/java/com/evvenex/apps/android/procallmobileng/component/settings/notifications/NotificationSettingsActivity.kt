package com.evvenex.apps.android.procallmobileng.component.settings.notifications

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.evvenex.apps.android.procallmobileng.component.AbstractActivity

import org.slf4j.LoggerFactory

/**
 * Activity for showing notification settings if Push is available,
 * otherwise shows the user information fragment
 */
class NotificationSettingsActivity : AbstractActivity() {

    private val LOG = LoggerFactory.getLogger(NotificationSettingsActivity::class.java)

    override fun createFragment(): Fragment {
        // A missing extra counts as true, so the settings screen is shown unless the caller passes
        // false.
        val isPushAvailable = intent.getBooleanExtra("isPushAvailable", true)
        return if (isPushAvailable) { // push is available
            NotificationSettingsFragment()
        } else {
            UserInformationFragment()
        }
    }

    /**
     * The fragment needs no extra arguments.
     */
    override fun putExtraArgs(fragmentArgs: Bundle?) {}
}
