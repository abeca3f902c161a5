/*
 * Shows the user's own presence and lets them pick a custom presence profile. onCreateView
 * inflates the layout once, then subscribes to own-contact updates, which drive the check marks in
 * setPresenceCheck. When the material design feature is on, it also subscribes to presence profile
 * events, which edit listOfCustomPresences in place and re-sort it; onViewCreated builds the
 * adapter over that same list. onDestroyView removes both subscriptions and clears their ids, so
 * the next onCreateView registers again.
 */
package com.evvenex.apps.android.procallmobileng.component.settings.presence

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.UIThread
import com.evvenex.asn.AsnAbsentStateEnum
import com.evvenex.asnconnector.event.Action
import com.evvenex.asnconnector.event.EventListener
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper.PresenceState
import com.evvenex.asnconnector.manager.objectwrapper.PresenceProfileWrapper
import java.util.UUID

class PresenceChangeFragment : AbstractFragment(), AdapterForCustomPresences.OnItemClicked {
    /**
     * Null until the first own-contact event and reset by a REMOVED event; setPresenceCheck reads
     * null as OFFLINE.
     */
    private var ownContact: ContactWrapper? = null
    /**
     * Non-null only while the matching subscription is registered; onCreateView subscribes only
     * when it is null, and onDestroyView resets it.
     */
    private var subscriptionId: UUID? = null
    private var subscriptionIdForPresenceProfiles: UUID? = null
    private var viewVar: View? = null

    /**
     * The adapter holds this same list: the subscriber edits it and then notifies the adapter, and
     * onItemClick indexes it by adapter position.
     */
    val listOfCustomPresences: ArrayList<PresenceProfileWrapper> = ArrayList()
    private var adapterForCustomPresences: AdapterForCustomPresences? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (viewVar == null) {
            viewVar = inflater.inflate(R.layout.presence_change, null, false)
        }
        if (subscriptionId == null) {
            // On each event the first object becomes ownContact, REMOVED clears it, and the check
            // marks are then redrawn through UIThread.run.
            subscriptionId = ProcallApp.getInstance().contactManager.addOwnContactSubscriber(object : EventListener<ContactWrapper>(ContactWrapper::class.java) {
                override fun onEvent(action: Action?, objects: MutableList<ContactWrapper?>?) {
                    if (action == Action.REMOVED) {
                        ownContact = null
                    } else {
                        ownContact = objects?.get(0)
                    }
                    UIThread.run(object : Runnable {
                        override fun run() {
                            setPresenceCheck()
                        }
                    })
                }
            })
        }

        // Custom profiles are tracked only with the material design feature; without it,
        // onViewCreated shows the default presences alone.
        if (subscriptionIdForPresenceProfiles == null && FeatureUtils.isMaterialDesignEnabled()) {
            subscriptionIdForPresenceProfiles = ProcallApp.getInstance().persistenceManager.addPresenceProfilesSubscriber(object : EventListener<PresenceProfileWrapper>(PresenceProfileWrapper::class.java) {
                override fun onEvent(action: Action?, objects: List<PresenceProfileWrapper>?) {
                    UIThread.run(object : Runnable {
                        override fun run() {
                            // The list edits, the sort and the adapter notification all run in one
                            // Runnable, so the adapter learns of each change right after it is
                            // made.
                            when (action) {
                                Action.REMOVED -> if (objects != null) listOfCustomPresences.removeAll(objects)
                                Action.ADDED -> if (objects != null) listOfCustomPresences.addAll(objects)
                                Action.CHANGED -> {
                                    if (objects != null) {
                                        // replace the stored entry that has the same profile id
                                        for (presenceProfileWrapper in objects) {
                                            listOfCustomPresences.removeAll { pw -> listOfCustomPresences.isNotEmpty() && pw.presenceProfileID == presenceProfileWrapper.presenceProfileID }
                                            // Removing by presenceProfileID before adding replaces
                                            // the old entry even when it is a different object; a
                                            // profile not yet in the list is simply added.
                                            listOfCustomPresences.add(presenceProfileWrapper)
                                        }
                                    }
                                }
                                else -> {}
                            }
                            // Example: profiles in states OUTOFOFFICE, NOTABSENT and BUSY get keys
                            // 3, 0 and 1 and end up as NOTABSENT, BUSY, OUTOFOFFICE; the sort is
                            // stable, so equal keys keep their order.
                            listOfCustomPresences.sortWith(compareBy { reorderAbsentStateClockWise(it.absentState) })
                            adapterForCustomPresences?.notifyDataSetChanged()
                            // Events can arrive while the fragment has no view; returning here
                            // keeps requireView from throwing, after the adapter has already been
                            // notified.
                            if (view == null) return
                            // A non-empty list shows the custom layout and hides the defaults; an
                            // empty one, for example after the last profile is REMOVED, brings the
                            // defaults back.
                            if (listOfCustomPresences.size > 0) {
                                val customPresencesLayout = requireView().findViewById<LinearLayout>(R.id.customPresencesLayout)
                                customPresencesLayout.visibility = View.VISIBLE
                                val defaultPresencesLayout = requireView().findViewById<LinearLayout>(R.id.defaultPresences)
                                defaultPresencesLayout.visibility = View.GONE
                            } else {
                                val customPresencesLayout = requireView().findViewById<LinearLayout>(R.id.customPresencesLayout)
                                customPresencesLayout.visibility = View.GONE
                                val defaultPresencesLayout = requireView().findViewById<LinearLayout>(R.id.defaultPresences)
                                defaultPresencesLayout.visibility = View.VISIBLE
                            }
                        }
                    })
                }
            })
        }
        return viewVar
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Redraws the marks only when a contact is already known, such as when the view is
        // recreated; otherwise the first own-contact event does it.
        if (ownContact != null) {
            setPresenceCheck()
        }
        if (FeatureUtils.isMaterialDesignEnabled()) {
            showCustomPresences()
        } else {
            val customPresencesLayout = requireView().findViewById<LinearLayout>(R.id.customPresencesLayout)
            customPresencesLayout.visibility = View.GONE
            val defaultPresencesLayout = requireView().findViewById<LinearLayout>(R.id.defaultPresences)
            defaultPresencesLayout.visibility = View.VISIBLE
        }
    }

    private fun showCustomPresences() {
        // Clearing the list before binding a new adapter to it starts the new view with an empty
        // list, which later profile events fill.
        listOfCustomPresences.clear()
        val customPresencesLayout = requireView().findViewById<LinearLayout>(R.id.customPresencesLayout)
        customPresencesLayout.visibility = View.VISIBLE
        val listOfOtherPresences = requireView().findViewById<RecyclerView>(R.id.listOfOtherPresences)
        listOfOtherPresences.layoutManager = LinearLayoutManager(activity?.applicationContext)
        adapterForCustomPresences = AdapterForCustomPresences(listOfCustomPresences, activity?.applicationContext)
        listOfOtherPresences.adapter = adapterForCustomPresences
        adapterForCustomPresences!!.setOnClick(this)
    }

    override fun onDestroyView() {
        // The subscriptions are removed before super.onDestroyView, and the ids are nulled so the
        // next view subscribes again.
        if (subscriptionId != null) {
            if (null != subscriptionId) ProcallApp.getInstance().contactManager.removeSubscriber(subscriptionId)
            subscriptionId = null
        }
        if (subscriptionIdForPresenceProfiles != null) {
            if (null != subscriptionIdForPresenceProfiles) ProcallApp.getInstance().persistenceManager.removeSubscriber(subscriptionIdForPresenceProfiles)
            subscriptionIdForPresenceProfiles = null
        }
        super.onDestroyView()
    }

    /**
     * Hides all four markers, then shows only the one that matches the own contact's presence. A
     * null contact counts as OFFLINE and, like any state without a marker, leaves all four hidden.
     * Every lookup goes through view?, so nothing changes when there is no view.
     */
    fun setPresenceCheck() {
        val availableActive = view?.findViewById<View?>(R.id.availableActive)
        val busyActive = view?.findViewById<View?>(R.id.busyActive)
        val absentActive = view?.findViewById<View?>(R.id.absentActive)
        val dndActive = view?.findViewById<View?>(R.id.dndActive)
        val presenceState = if (ownContact != null) ownContact!!.presenceState else PresenceState.OFFLINE
        availableActive?.visibility = View.GONE
        busyActive?.visibility = View.GONE
        absentActive?.visibility = View.GONE
        dndActive?.visibility = View.GONE
        when (presenceState) {
            PresenceState.AVAILABLE ->
                availableActive?.visibility = View.VISIBLE

            PresenceState.BUSY ->
                busyActive?.visibility = View.VISIBLE

            PresenceState.ABSENT ->
                absentActive?.visibility = View.VISIBLE

            PresenceState.DND ->
                dndActive?.visibility = View.VISIBLE

            else -> return
        }
    }

    override fun onItemClick(position: Int, showPresenceInformation: Boolean) {
        if (showPresenceInformation) {
            val newFragment = PresenceProfilFragment()
            newFragment.selectedTask = listOfCustomPresences[position]

            // If beginTransaction throws, the transaction stays null and the tap is ignored.
            var transaction: FragmentTransaction? = null
            try {
                transaction = parentFragmentManager.beginTransaction()
            } catch (ex: Exception) {
                transaction = null
            }
            if (transaction != null) {
                transaction.replace(R.id.content_frame, newFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        } else {
            // The chosen profile is stored on the persistence manager before the activity
            // finishes, and the result intent carries flagsId set to -2.
            ProcallApp.getInstance().persistenceManager.presenceProfileWrapper = listOfCustomPresences[position]
            val intent = Intent()
            intent.putExtra("flagsId", -2)
            finishActivityWithResult(Activity.RESULT_OK, intent)
        }
    }

    /**
     * Maps each absent state to its sort key, from 0 for NOTABSENT to 4 for NOTSET. The when has
     * no else, so the compiler requires a branch for every enum constant.
     */
    fun reorderAbsentStateClockWise(absentState: AsnAbsentStateEnum): Int {
        return when (absentState) {
            AsnAbsentStateEnum.EABSENTSTATENOTABSENT -> 0
            AsnAbsentStateEnum.EABSENTSTATEBUSY -> 1
            AsnAbsentStateEnum.EABSENTSTATEDONOTDISTURB -> 2
            AsnAbsentStateEnum.EABSENTSTATEOUTOFOFFICE -> 3
            AsnAbsentStateEnum.EABSENTSTATENOTSET -> 4
        }
    }
}
