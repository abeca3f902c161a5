/*
 * Shows a settings subpage as one list section with rows for notifications, line settings and a
 * softphone-lines switch. onCreate adds the section to the superclass adapter and then builds the
 * list component from that adapter. Row count, row order and view types come from
 * AvailableSettingEntriesForThisVersion for Subpage.SettingsSubpage. Each bound row reads push
 * availability, the default line and the softphone flag at bind time. onResume and
 * onActivityResult both call refreshPresenceView, so returning from the line settings screen
 * redraws the view.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.evvenex.apps.android.procallmobileng.Constants
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.adapter.ListItemAdapter
import com.evvenex.apps.android.procallmobileng.adapter.SectionedListAdapter
import com.evvenex.apps.android.procallmobileng.component.line.LineSettingsActivity
import com.evvenex.apps.android.procallmobileng.component.settings.notifications.NotificationSettingsActivity
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model.AvailableSettingEntriesForThisVersion
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model.SettingsListItem
import com.evvenex.apps.android.procallmobileng.component.settings.settingsSubpages.model.Subpage
import com.evvenex.apps.android.procallmobileng.db.Preferences
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.apps.android.procallmobileng.utils.Localization
import com.evvenex.apps.android.procallmobileng.utils.UIThread
import com.evvenex.asnconnector.manager.objectwrapper.LineWrapper
import com.evvenex.asnconnector.util.StringUtils
import com.evvenex.asnconnector.util.UniversalAssert

import java.util.UUID

class SettingsSubpageActivity : SettingSubpageSuperclass() {

    private var subscriptionId: UUID? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The section has to be added before the list component is built from the adapter; if
        // adapter is null, both steps are skipped and no list is shown.
        createRecyclerViewAdapter()
        val adapter: SectionedListAdapter? = adapter

        adapter?.let { createListComponentForThisAdapterAndAddToView(it, this) }
    }


    override fun onResume() {
        super.onResume()
        // Aktuellen Status überprüfen und sicherstellen, dass die Ansicht aktuell dargestellt wird
        refreshPresenceView()
    }


    override fun createRecyclerViewAdapter() {

        val availableSettingEntries = AvailableSettingEntriesForThisVersion(Subpage.SettingsSubpage)
        // The section's top spacing is 10 with material design and 30 otherwise.
        val topSpace = if (FeatureUtils.isMaterialDesignEnabled()) 10 else 30
        val currentAdapter: SectionedListAdapter? = adapter
        currentAdapter?.addSection("IDS_EINSTELLUNGEN", false, topSpace, object : ListItemAdapter<SettingsListItem?>() {

            // Views can be recycled across rows, so each branch sets its own visibility, text and
            // click listener instead of relying on earlier values.
            override fun setDataObject(convertView: View?, dataObject: SettingsListItem?, oldDataObject: SettingsListItem?) {

                val item = convertView?.findViewById<View>(R.id.text) as? TextView
                val state = convertView?.findViewById<View>(R.id.textRight) as? TextView
                // With material design the ids swap roles: selectedImage holds the row icon and
                // image holds the warning hint.
                val image = convertView?.findViewById<View>(if (FeatureUtils.isMaterialDesignEnabled()) R.id.selectedImage else R.id.image) as? ImageView
                val hint = convertView?.findViewById<View>(if (FeatureUtils.isMaterialDesignEnabled()) R.id.image else R.id.hint) as? ImageView

                // If the inflated layout lacks any of these four views, or the item is null, the
                // row is left unbound.
                if (item == null || state == null || image == null || hint == null || dataObject == null) {
                    return
                }

                when (dataObject) {
                    SettingsListItem.NOTIFICATIONS -> {
                        image.setImageDrawable(Images.getTintedDrawable(R.drawable.ic_settings_notifications_bell, ICON_COLOR))
                        image.visibility = View.VISIBLE
                        item.setText(R.string.IDS_SETTINGS_NOTIFICATIONS)
                        // immer ausblenden
                        state.visibility = View.GONE
                        // The push flag is read once per bind and passed unchanged in the click
                        // intent, so the next screen gets the value from the last bind.
                        val isPushAvailable = Preferences.isPushAvailable()
                        if (isPushAvailable) {
                            // INVISIBLE keeps the hint's space in the row, so texts stay aligned
                            // whether or not the warning shows.
                            hint.visibility = View.INVISIBLE
                        } else {
                            hint.setImageDrawable(Images.getTintedDrawable(R.drawable.ic_warning, Constants.WARN))
                            hint.visibility = View.VISIBLE
                        }

                        convertView?.setOnClickListener {
                            val intent = Intent(this@SettingsSubpageActivity, NotificationSettingsActivity::class.java)
                            intent.putExtra("isPushAvailable", isPushAvailable)
                            startActivity(intent)
                        }
                    }



                    SettingsListItem.LINE_SETTINGS -> {
                        image.setImageDrawable(Images.getTintedDrawable(R.drawable.phone_settings, ICON_COLOR))
                        image.visibility = View.VISIBLE
                        item.setText(R.string.IDS_LINE_SETTINGS)

                        // Both !! operators throw if the app instance or its ctiManager is null
                        // while the row is bound.
                        val ctiManager = ProcallApp.getInstance()!!.ctiManager
                        val line: LineWrapper? = ctiManager!!.getDefaultLine()
                        if (line == null) {
                            state.text = ""
                            state.visibility = View.INVISIBLE
                        } else {
                            // The label is chosen in order: a local-device-only line shows the
                            // localized my-phone text, then a non-empty line label, and otherwise
                            // the formatted phone number.
                            if (line.isLocalDeviceOnly) {
                                state.text = Localization.localize(R.string.IDS_LINE_MY_PHONE)
                            } else if (ProcallApp.getInstance()!!.ctiManager.getLineLabel(line).isNotEmpty()) {
                                state.text = ProcallApp.getInstance()!!.ctiManager.getLineLabel(line)
                            } else {
                                state.text = StringUtils.formatPhoneNumber(line.phoneNumber)
                            }

                        }

                        convertView?.setOnClickListener {
                            val intent = Intent(this@SettingsSubpageActivity, LineSettingsActivity::class.java)
                            // The result comes back through onActivityResult, which refreshes the
                            // view whatever the request or result code is.
                            startActivityForResult(intent, NOTE_REQUEST_CODE)
                        }
                    }
                    SettingsListItem.SOFTPHONE_LINES -> {
                        if (FeatureUtils.isMaterialDesignEnabled()) {
                            // Only the material layout needs switchLayout made visible here; the
                            // legacy layout is listitem_switch.
                            convertView!!.findViewById<View>(R.id.switchLayout).visibility = View.VISIBLE
                        }
                        image.setImageDrawable(
                            Images.getTintedDrawable(
                                R.drawable.settings_softphone,
                                ICON_COLOR
                            )
                        )
                        image.visibility = View.VISIBLE
                        item.text = "Softphone ${Localization.localize(R.string.IDS_LEITUNGEN)}"

                        // A hard cast, so a row layout without a Switch under stateSwitch throws
                        // here.
                        val switchButton = convertView!!.findViewById<View>(R.id.stateSwitch) as Switch
                        switchButton.visibility = View.VISIBLE
                        // Setting isChecked can fire a listener left on a recycled switch; the
                        // comparison below then skips the write because the value already equals
                        // isSoftphoneDevice.
                        switchButton.isChecked = ProcallApp.getInstance()!!.isSoftphoneDevice
                        // Toggling writes the new state straight to ProcallApp.isSoftphoneDevice,
                        // with no confirmation step.
                        switchButton.setOnCheckedChangeListener { buttonView, isChecked ->
                            if (ProcallApp.getInstance()!!.isSoftphoneDevice != isChecked) {
                                ProcallApp.getInstance()!!.isSoftphoneDevice = isChecked
                            }
                        }
                    }

                    else -> {
                        // alle Fälle abdecken, die nicht dargestellt werden sollen
                    }
                }
            }


            override fun getView(parent: ViewGroup, viewType: Int): View {
                // View type 20 gets the switch layout in legacy mode; with material design every
                // row uses list_item_material_design and relies on toggling switchLayout.
                val layoutId = if (20 == viewType) {
                     if (!FeatureUtils.isMaterialDesignEnabled()) R.layout.listitem_switch else R.layout.list_item_material_design
                 } else
                    if (!FeatureUtils.isMaterialDesignEnabled()) R.layout.listitem_textleft_textright else R.layout.list_item_material_design

                // Inflating with a null parent means the layout_ attributes on the row's root view
                // are not applied.
                return LayoutInflater.from(parent.context).inflate(layoutId, null)
            }


            override fun getItemViewType(position: Int): Int {
                // Throws if the entries object has no item at this position.
                return availableSettingEntries.getItemAtPosition(position)!!.viewType
            }

            override fun getCount(): Int {
                return availableSettingEntries.countOfItems
            }

            // getItem, getCount and getItemViewType all read the same availableSettingEntries
            // object, so positions agree across the three.
            override fun getItem(position: Int): SettingsListItem {
                val item = availableSettingEntries.getItemAtPosition(position)
                // The cast throws if getItemAtPosition returns null for a position.
                return item as SettingsListItem
            }
        })
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The refresh touches views, so this checks that the result arrived on the UI thread
        // first.
        UniversalAssert.check(UIThread.isRunningInUIThread())
        // Aktuellen Status überprüfen und sicherstellen, dass die Ansicht aktuell dargestellt wird
        refreshPresenceView()
    }

}
