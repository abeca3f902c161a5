package com.evvenex.apps.android.procallmobileng.component.settings.notifications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment

/**
 * Shown in place of the notification settings when this device gets no push messages.
 */
class UserInformationFragment : AbstractFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(getString(R.string.IDS_SETTINGS_NOTIFICATIONS))
        return inflater.inflate(R.layout.user_information, container, false)
    }
}
