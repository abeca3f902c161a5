/*
 * Shows one contact's details and lets the user call, chat, mail, share or change its favorites
 * membership. onCreateView reads the ContactWrapper from the arguments and subscribes to contact
 * and group-cluster events, and onDestroyView removes both subscriptions. onViewCreated builds the
 * header, the sectioned list, the CallDialog and the action buttons from that contact. Later
 * changes, whether from events or from favorites requests, go through updateContactWrapper on the
 * UI thread, which reloads favoritesGroups and then redraws the header, the menu and the list.
 * modelObject, favoritesGroups, sections and menuReference are the state these paths share.
 */
package com.evvenex.apps.android.procallmobileng.component.contact.contactDetailscreen

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.R
import com.evvenex.apps.android.procallmobileng.component.AbstractActivity
import com.evvenex.apps.android.procallmobileng.component.AbstractFragment
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewHelper
import com.evvenex.apps.android.procallmobileng.component.contact.ContactViewItemAdapter
import com.evvenex.apps.android.procallmobileng.component.contact.LargeImageActivity
import com.evvenex.apps.android.procallmobileng.utils.CallDialog
import com.evvenex.apps.android.procallmobileng.utils.Communication
import com.evvenex.apps.android.procallmobileng.utils.CustomviewClickableImageWithSubtitle
import com.evvenex.apps.android.procallmobileng.utils.DocumentUtils
import com.evvenex.apps.android.procallmobileng.utils.FeatureUtils
import com.evvenex.apps.android.procallmobileng.utils.LocalContactUtil
import com.evvenex.apps.android.procallmobileng.utils.Localization.localize
import com.evvenex.apps.android.procallmobileng.utils.UIHelper
import com.evvenex.apps.android.procallmobileng.utils.UIThread
import com.evvenex.apps.android.procallmobileng.utils.VCardTranslator
import com.evvenex.asn.AsnChangeClientContentOperation
import com.evvenex.asn.AsnClientContentGroup
import com.evvenex.asn.AsnClientContentGroupCluster
import com.evvenex.asn.AsnPresenceRightsFlags
import com.evvenex.asnconnector.connection.RequestListener
import com.evvenex.asnconnector.event.Callback
import com.evvenex.asnconnector.event.EventListener
import com.evvenex.asnconnector.manager.ContactManager
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper
import com.evvenex.asnconnector.util.UniversalAssert
import com.evvenex.procallclient.Action
import com.evvenex.procallclient.contact.ContactDetailHelper
import com.evvenex.procallclient.contact.ContactDetailSection
import com.evvenex.procallclient.contact.ContactWrapperDetail

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.io.IOException
import java.util.UUID

class ContactDetailFragmentMaterialDesign : AbstractFragment(), View.OnClickListener {
    /**
     * Contact on screen. It comes from the "contact" argument and is replaced by
     * updateContactWrapper. It is null if the arguments lack it, and then most actions do nothing.
     */
    var modelObject: ContactWrapper? = null
    /**
     * Favorites groups holding the contact. Only updateContactWrapper sets it, so it stays null
     * until the first update, and until then isInFavorites is false.
     */
    private var favoritesGroups: List<AsnClientContentGroup>? = null
    private var index = 0
    private var menuReference: Menu? = null
    /**
     * Built in onViewCreated from sections and modelObject. It is null when either the contact or
     * the activity is missing, and then handleButtons hides the call button.
     */
    var callDialog: CallDialog? = null
    /**
     * Detail sections from ContactDetailHelper, computed once in onViewCreated.
     * updateContactWrapper does not recompute them, so each refresh reuses this list.
     */
    private var sections: List<ContactDetailSection>? = null
    private var sectionAdapter: SectionedRecyclerViewAdapter? = null

    /**
     * Receives changes to the subscribed contact and moves them to the UI thread, because
     * updateContactWrapper asserts it runs there.
     */
    val listener: EventListener<ContactWrapper> = object : EventListener<ContactWrapper>(ContactWrapper::class.java) {
        override fun onEvent(action: com.evvenex.asnconnector.event.Action, objects: List<ContactWrapper>?) = UIThread.run {
            if (objects != null) {
                // Only the first element of a non-null list is used as the new contact.
                updateContactWrapper(objects[0] as ContactWrapper?)
            }
        }
    }
    /**
     * Handle for the contact subscription. addToFavourites swaps it when the SIP path returns a
     * new contact, so onDestroyView always removes the current one.
     */
    var contactSubscriptionId: UUID? = null
    private var groupSubscriptionId: UUID? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.run {
            // The cast check makes any non-ContactWrapper value fail at once instead of later.
            val serializable = arguments?.getSerializable("contact")

            serializable?.run {
                if (serializable !is ContactWrapper) {
                    throw RuntimeException("Unexpected object found:$serializable")
                }
                modelObject = serializable
            } ?: run {
                LOG.error("ContactDetailFragment.onCreate: serializable is null.")
            }
            // getInt returns 0 when the key is missing, so index defaults to 0.
            index = arguments?.getInt("index")!!
            setTitle(localize(modelObject?.displayName))
        } ?: LOG.error("ContactDetailFragment.onCreate: getArguments() is null.")

        // The contact subscription exists only when a contact was read, so contactSubscriptionId
        // stays null otherwise.
        contactSubscriptionId = modelObject?.let {
            ProcallApp.getInstance().contactManager.addContactSubscriber(
                    it,
                    listener)
        }

        // Any favorites cluster in an event can change which groups hold this contact. The first
        // match posts one refresh of the current contact, and the break stops a second refresh for
        // the same event.
        groupSubscriptionId = ProcallApp.getInstance().contactManager.addGroupSubscriber(object :
                EventListener<AsnClientContentGroupCluster>(AsnClientContentGroupCluster::class.java) {
            override fun onEvent(action: com.evvenex.asnconnector.event.Action, clusterList: List<AsnClientContentGroupCluster>) {
                for (cluster in clusterList) {
                    if (ContactManager.isFavoritesCluster(cluster)) {
                        UIThread.run {
                            modelObject?.let {
                                updateContactWrapper(it)
                            }
                        }
                        break
                    }
                }
            }
        })

        // Without this, onCreateOptionsMenu is never called, menuReference stays null and
        // updateMenu has nothing to change.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.contact_detail_screen_materialdesign, container, false)
    }

    override fun onDestroyView() {
        // Both subscriptions are removed here so their listeners stop calling
        // updateContactWrapper, which needs the view, once the view is gone.
        contactSubscriptionId?.let { ProcallApp.getInstance().contactManager.removeSubscriber(it) }
        groupSubscriptionId?.let { ProcallApp.getInstance().contactManager.removeSubscriber(it) }
        super.onDestroyView()
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // The header is filled before the list. setUserInformation uses requireView, which is
        // valid from this point on.
        setUserInformation()

        sectionAdapter = SectionedRecyclerViewAdapter()

        // sections must be set before fillSectionsWithContent reads it and before CallDialog
        // receives it.
        sections = modelObject?.run { ContactDetailHelper.getContactDetails(this) }

        fillSectionsWithContent()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = sectionAdapter

        callDialog = modelObject?.let {
            abstractActivity?.run {
                CallDialog(this, sections, it)
            }
        }

        requireView().findViewById<View>(R.id.included_xml_file).setOnClickListener(this)

        // handleButtons runs last because the call button's visibility depends on the callDialog
        // built just above.
        handleButtons()
    }

    private fun updateRecyclerView() {
        // The adapter's sections are rebuilt first, so the notify that follows redraws the new
        // set.
        fillSectionsWithContent()
        (requireView().findViewById<RecyclerView>(R.id.recyclerView))?.apply {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun fillSectionsWithContent() {
        // Clearing first lets the method run again on each refresh without adding the same
        // sections twice.
        sectionAdapter?.removeAllSections()

        sections?.toMutableList()?.run {
            // An empty or null sections list adds nothing at all, not even the group and
            // permission sections.
            if (size > 0) {
                forEach { section ->
                    if (section.title != "IDS_CHAT") {
                        // In phone-numbers-only mode only PhoneNumbers sections pass. Otherwise
                        // every section passes except the one titled "IDS_CHAT", which the check
                        // above skips.
                        if (!showPhoneNumbersOnly() || section.type == ContactDetailSection.ContactDetailSectionType.PhoneNumbers) {
                            sectionAdapter?.addSection(
                                    RecyclerViewWithSectionsAdapter(
                                            localize(section.title),
                                            section,
                                            abstractActivity,
                                            modelObject))
                        }
                    }
                }

                // The group and permission sections are appended after the detail sections, and
                // only in full mode for a contact in at least one favorites group.
                if (!showPhoneNumbersOnly() && isInFavorites) {
                    sectionAdapter?.addSection(RecyclerViewWithSectionsAdapter(
                            abstractActivity,
                            modelObject,
                            SimpleSection(localize(R.string.IDS_GROUP),
                                    createGroupText(),
                                    SimpleSection.TypeOfSimpleSection.GROUP)))
                    sectionAdapter?.addSection(RecyclerViewWithSectionsAdapter(
                            abstractActivity,
                            modelObject,
                            SimpleSection(localize(R.string.IDS_PERMISSION),
                                    createAuthorizationText(),
                                    SimpleSection.TypeOfSimpleSection.AUTHORIZATION)))
                }
            }
        }
    }

    private fun createAuthorizationText(): String {
        // Actual permissions win over minimum ones. With neither, the text is the localized "not
        // available" string.
        val permissionDetail = modelObject?.actualPermissions ?: modelObject?.minimumPermissions ?:
        return localize(R.string.IDS_NOT_AVAILABLE)

        return ContactDetailHelper.getPermissionDetail(permissionDetail)?.run {
            // -1 marks "no minimum permissions", so the level is -1 when minimumPermissions is
            // null.
            val minimumPermissionLevel = if (modelObject?.minimumPermissions != null) modelObject?.minimumPermissions?.presenceRights else -1
            if (minimumPermissionLevel != null) {
                // Append the administrative-level hint to the permission title where it applies
                if ((minimumPermissionLevel > AsnPresenceRightsFlags.EBLOCKED.value && modelObject?.actualPermissions == null) ||
                        (!title.contains(localize(R.string.IDS_PERMISSION_SET_THROUGH_ADMINISTRATIVE_LEVEL)) && modelObject?.actualPermissions != null && minimumPermissionLevel == modelObject?.actualPermissions?.presenceRights)) {
                    // The hint is appended in two cases. One is when the shown detail comes from
                    // minimum permissions above EBLOCKED and no actual ones exist. The other is
                    // when actual rights equal the minimum and the title does not yet carry the
                    // hint. This changes title on the object that getPermissionDetail returned.
                    title = title + " (" + localize(R.string.IDS_PERMISSION_SET_THROUGH_ADMINISTRATIVE_LEVEL) + ")"
                }
            }
            // The title, with or without the hint, is the result. A null detail from
            // getPermissionDetail yields "".
            title
        } ?: return ""
    }

    private fun createGroupText(): String {
        // Joins the group names with ", ". For groups "A" and "B" the result is "A, B", and a null
        // or empty list gives "".
        val stringBuilder = StringBuilder()

        favoritesGroups?.run {
            forEach { group ->
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(", ")
                }
                stringBuilder.append(group.u8sName)
            }
        }

        return stringBuilder.toString()
    }

    private fun setUserInformation() {
        // The image uses view?, so it is skipped when there is no view. The text fields below use
        // requireView, so callers must run this while the view exists.
        view?.findViewById<ImageView>(R.id.contact_image_material_design)?.run {
            ContactViewItemAdapter.setContactImage(this,
                    modelObject, false, FeatureUtils.isMaterialDesignEnabled())
        }

        modelObject?.run {
            val helper = ContactViewHelper(this)

            requireView().findViewById<TextView>(R.id.contactName)?.run {
                text = displayName
            }

            requireView().findViewById<RelativeLayout>(R.id.absentState_material_design)?.run {
                helper.setAbsentStateImage(
                        this
                )
            }

            requireView().findViewById<TextView>(R.id.contactPresenceState)?.run {
                helper.setNoteString(this)
            }
        }
    }

    private fun handleButtons() {
        // All four buttons share this fragment's onClick, which dispatches on the view id.
        requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundVideochatBtn).setOnClickListener(this)
        requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundCallBtn).setOnClickListener(this)
        requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundChatBtn).setOnClickListener(this)
        requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundMailBtn).setOnClickListener(this)

        val chatBtn = requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundChatBtn)
        chatBtn.visibility = if (!ContactDetailHelper.canTextChat(ProcallApp.getInstance().contactManager, modelObject)) View.GONE else View.VISIBLE

        val callBtn = requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundCallBtn)
        // The call button shows only when the dialog offers at least one line. A null dialog
        // counts as 0 lines, so the button is hidden.
        callBtn.visibility = if ((callDialog?.createArrayOfPossibleLines()?.size ?: 0) <= 0) View.GONE else View.VISIBLE

        val videoBtn = requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundVideochatBtn)
        videoBtn.visibility = if (!ContactDetailHelper.canVideoChat(ProcallApp.getInstance().contactManager, modelObject)) View.GONE else View.VISIBLE

        val mailBtn = requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundMailBtn)
        mailBtn.visibility = if (!ContactDetailHelper.hasMailAdress(modelObject)) View.GONE else View.VISIBLE

        // Phone-numbers-only mode hides all four buttons, whatever the checks above decided.
        if (showPhoneNumbersOnly()) {
            requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundChatBtn).visibility = View.GONE
            requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundCallBtn).visibility = View.GONE
            requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundVideochatBtn).visibility = View.GONE
            requireView().findViewById<CustomviewClickableImageWithSubtitle>(R.id.roundMailBtn).visibility = View.GONE
        }
    }

    fun updateContactWrapper(contactWrapper: ContactWrapper?) {
        // Callers reach this from background callbacks through UIThread.run, and the check
        // enforces that they do.
        UniversalAssert.check(UIThread.isRunningInUIThread())
        modelObject = contactWrapper
        // favoritesGroups is recomputed before updateMenu and updateRecyclerView because both read
        // isInFavorites. A null contact clears it.
        favoritesGroups = contactWrapper?.run { ProcallApp.getInstance().contactManager.getFavoritesGroups(this) }
        setUserInformation()
        updateMenu()
        updateRecyclerView()
    }

    private fun updateMenu() {
        // The defaults apply to a contact outside favorites: the item reads "add", and it is
        // visible.
        var enabled = true
        var itemTitle = abstractActivity?.getString(R.string.IDS_ADDCONTACTTOMONITOR)

        if (isInFavorites) {
            // Inside favorites the item becomes "delete". It is visible only when some group is
            // editable, so membership only through non-editable groups hides it.
            enabled = editableGroupExists()
            itemTitle = abstractActivity?.getString(R.string.IDS_DELETE_FAVORITE)
        }

        // Before onCreateOptionsMenu has run, menuReference is null and this has no effect.
        // onCreateOptionsMenu calls updateMenu again for that reason.
        menuReference?.findItem(R.id.add_to_favorites)?.run {
            title = itemTitle
        }
        menuReference?.findItem(R.id.add_to_favorites)?.run {
            isVisible = enabled
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.roundVideochatBtn -> {
                abstractActivity?.run {
                    // Video chat uses the third entry of the first section, and text chat below
                    // uses the first entry. Both are picked by position, so the order that
                    // ContactDetailHelper produces matters here.
                    Communication.onAction(this, Action.VIDEO_CHAT, modelObject, sections?.get(0)?.entries?.get(2))
                }
            }
            R.id.roundCallBtn -> callDialog?.showCallDialog()
            R.id.roundChatBtn -> {
                abstractActivity?.run {
                    Communication.onAction(this, Action.TEXT_CHAT, modelObject, sections?.get(0)?.entries?.get(0))
                }
            }
            R.id.roundMailBtn -> {
                abstractActivity?.run {
                    // Mail passes the first EMail entry of the Internet section, or null when
                    // either one is missing.
                    Communication.onAction(this, Action.EMAIL, modelObject, sections?.find { section ->
                        section.type == ContactDetailSection.ContactDetailSectionType.Internet
                    }?.entries?.find {
                        it.type == ContactWrapperDetail.ContactWrapperDetailType.EMail
                    })
                }
            }
            R.id.included_xml_file -> showLargeImage()
            else -> return
        }
    }

    /**
     * show large image
     */
    private fun showLargeImage() {
        val intent = Intent(fragmentActivity, LargeImageActivity::class.java)
        // The contact goes under the same "contact" key this fragment reads from its own
        // arguments.
        intent.putExtra("contact", modelObject)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.detail_screen_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is kept so later updates can retitle and hide the favorites item.
        menuReference = menu
        updateMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_to_adress_book -> addContactToAdressBook()
            R.id.add_to_favorites -> {
                // The choice follows editableGroupExists, not isInFavorites. updateMenu hides the
                // item when the contact is in favorites with no editable group, so the visible
                // item matches this choice.
                if (editableGroupExists()) {
                    removeFromFavourites()
                } else {
                    addToFavourites()
                }
            }
            R.id.share_contact -> shareContact()
            else -> return super.onOptionsItemSelected(item)
        }

        // Every item handled above consumes the event. Unknown ids go to the superclass.
        return true
    }

    private fun addContactToAdressBook() {
        modelObject?.let {
            abstractActivity?.run {
                LocalContactUtil.importContactsToAddressbook(this, it)
            }
        }
    }

    private fun removeFromFavourites() {
        abstractActivity?.let {
            UIHelper.showConfirmationModalDialog(it,
                    localize(R.string.IDS_DELETE_FAVORITE_CONFIRM, modelObject?.displayName), R.string.IDS_OK, R.string.IDS_CANCEL, object :
                    UIHelper.ModalDialogCallable {
                override fun pressed(dialog: DialogInterface?, which: Int): Boolean {
                    // Removal starts only after the positive button. The screen refreshes when
                    // error(...) finds no error in the result.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        modelObject?.run {
                            ProcallApp.getInstance().contactManager.removeContactFromFavorites(this, object :
                                    RequestListener<AsnChangeClientContentOperation> {
                                override fun requestFinished(operation: AsnChangeClientContentOperation?, e: Exception?) {
                                    if (!error(operation?.asnError, e)) {
                                        // Refreshing with the same modelObject makes
                                        // updateContactWrapper recompute favoritesGroups, which
                                        // updates the menu and removes the group sections.
                                        UIThread.run { updateContactWrapper(modelObject) }
                                    }
                                }
                            })
                        }
                    }
                    // Returning true for every button, cancel included.
                    return true
                }

                override fun dismissed(dialog: DialogInterface?) {
                }
            }, true)
        }
    }

    private fun addToFavourites() {
        // A contact with an id is added directly. One with only a SIP URI is added through a call
        // that returns a new contact. With neither, an error is shown.
        if (modelObject?.contactId != null) {
            modelObject?.apply {
                ProcallApp.getInstance().contactManager.addContactToFavorites(this, object :
                        RequestListener<AsnChangeClientContentOperation> {
                    override fun requestFinished(operation: AsnChangeClientContentOperation?, e: Exception?) {
                        // No exception and a null asnError count as success. The message and
                        // refresh happen only while an activity is attached.
                        if (e == null && operation?.asnError == null) {
                            if (abstractActivity != null) {
                                abstractActivity?.run {
                                    showMessageToUser(
                                            AbstractActivity.MessageType.Info, localize(
                                            R.string.IDS_ADD_TO_FAVORITES_SUCCESS, modelObject?.displayName), null)
                                }
                                UIThread.run { updateContactWrapper(modelObject) }
                            }
                        } else {
                            error(R.string.IDS_ERROR_ADD_FAVORITE)
                        }
                    }
                })
            }
        } else if (modelObject?.sipUri != null) {
            modelObject?.sipUri?.apply {
                // The SIP path yields a different ContactWrapper instance, so the screen switches
                // to that object.
                ProcallApp.getInstance().contactManager.addContactSipToFavourites(this, object : Callback<ContactWrapper> {
                    override fun call(newContact: ContactWrapper?) {
                        if (newContact != null) {
                            UIThread.run {
                                updateContactWrapper(newContact)
                                // The old subscription is replaced with one on newContact so later
                                // events track the contact actually stored in favorites.
                                contactSubscriptionId?.let {
                                    ProcallApp.getInstance().contactManager.removeSubscriber(
                                            it)
                                }
                                contactSubscriptionId = ProcallApp.getInstance().contactManager.addContactSubscriber(
                                        newContact, listener)
                                if (abstractActivity != null) {
                                    abstractActivity?.run {
                                        showMessageToUser(
                                                AbstractActivity.MessageType.Info,
                                                localize(R.string.IDS_ADD_TO_FAVORITES_SUCCESS,

                                                        newContact.displayName), null)
                                    }
                                }
                            }
                        } else {
                            error(R.string.IDS_ERROR_ADD_FAVORITE)
                        }
                    }
                })
            }
        } else {
            error(R.string.IDS_ERROR_ADD_FAVORITE)
        }
    }

    private fun shareContact() {
        // Without a contact or an activity, uri is null and the IOException below is thrown.
        val uri = modelObject?.let {
            abstractActivity?.let { abstractActivity: AbstractActivity ->
                VCardTranslator.getVCardFileFromContact(
                        it,
                        abstractActivity)
            }
        }
        val path = uri?.path
        path ?: throw IOException("Contact card file cannot be created")

        // With no activity there is no content URI, and the share intent then carries a null
        // stream.
        val contentUri = if (abstractActivity != null) DocumentUtils.getDocumentUriWithFileProvider(path) else null

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/x-vcard"
        intent.putExtra(Intent.EXTRA_STREAM, contentUri)

        // The read-grant flag is added only on Lollipop and older releases.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // 50723 is the request code passed with the chooser intent.
        startActivityForResult(Intent.createChooser(intent, "Share via"), 50723)
    }

    private fun showPhoneNumbersOnly(): Boolean {
        // Absent arguments or a missing key mean full mode.
        return arguments?.getBoolean("SHOW_PHONE_NUMERS_ONLY") ?: false
    }

    private val isInFavorites: Boolean
        get() = favoritesGroups?.let { it.isNotEmpty() } ?: false

    private fun editableGroupExists(): Boolean =
            favoritesGroups?.find { it.iIsEditable == 1 } != null

    companion object {
        /**
         * The instance has no arguments. A caller must set them before the view is created, or
         * onCreateView logs an error and the screen has no contact.
         */
        fun newInstance(): ContactDetailFragmentMaterialDesign = ContactDetailFragmentMaterialDesign()
    }
}
