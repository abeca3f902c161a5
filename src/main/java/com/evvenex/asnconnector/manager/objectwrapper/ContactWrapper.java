/*
 * Wraps a directory contact record and its optional live presence so callers can read display
 * text, phone lines, calls, image data, presence state and permission levels from one object. The
 * contact and its lazily built ContactId decide equality and hashing; the presence holds lines,
 * forwards, calls, notes, capabilities and dynamic rights. Presence updates come in through
 * mergePresence or setPresence, and setUnknownPresence and restorePresence set the presence aside
 * in a one-slot cache and bring it back. Name and phone matching serve searches, and the static
 * helpers turn SIP addresses and rights values into user-facing strings and Permissions objects.
 */
package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnActualUserDynamicRights;
import com.evvenex.asn.AsnCtiCallInformation;
import com.evvenex.asn.AsnCtiCallInformationList;
import com.evvenex.asn.AsnCtiLineInfo;
import com.evvenex.asn.AsnCtiLineOpenStatus;
import com.evvenex.asn.AsnLineForward;
import com.evvenex.asn.AsnLineForwards;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseContactID;
import com.evvenex.asn.AsnOptionalParam;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnOptionalParameters;
import com.evvenex.asn.AsnPresence;
import com.evvenex.asn.AsnPresenceCall;
import com.evvenex.asn.AsnPresenceCalls;
import com.evvenex.asn.AsnPresenceCommonRights;
import com.evvenex.asn.AsnPresenceForward;
import com.evvenex.asn.AsnPresenceLine;
import com.evvenex.asn.AsnPresenceStateEnum;
import com.evvenex.asn.AsnPresenceStateFlags;
import com.evvenex.asn.AsnPresenceStateMasks;
import com.evvenex.asn.AsnStringPair;
import com.evvenex.asn.AsnStringPairList;
import com.evvenex.asn.AsnUserDynamicRights;
import com.evvenex.asn.EnumCallState;
import com.evvenex.asnconnector.connection.LocalizationProvider;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.reflection.MergeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fields are plain references to protocol objects, so the wrapper reads and edits those
 * objects in place rather than keeping separate copies of their data.
 */
public class ContactWrapper implements Serializable
{

    protected static final long serialVersionUID = 1L;
    /**
     * Used only by getActualPermissions to report current rights that fall outside the minimum and
     * maximum.
     */
    protected static Logger LOG = LoggerFactory.getLogger(ContactWrapper.class);

    /** Contact */
    @Nullable
    protected AsnNetDatabaseContact contact;

    /** Presence */
    @Nullable
    protected AsnPresence presence;

    /** Presence Cache. Holds the previous presence while the presence is set to unknown, so it can be restored later */
    @Nullable
    protected AsnPresence cachedPresence;

    /** ContactId of the contact extracted from {@link #contact} */
    @Nullable
    protected ContactId id;

    /**
     * Leaves contact, presence and id null, so getDisplayName gives the localized unknown text,
     * getContactId returns null, and equals and hashCode fall back to object identity.
     */
    public ContactWrapper()
    {
    }

    /**
     * Builds a contact from newUniqueFakeDatabaseContact, so each wrapper made this way gets a
     * random entry id and is not equal to any other wrapper. Only the display name is filled in.
     */
    public ContactWrapper(@Nonnull String displayName)
    {
        this.contact = newUniqueFakeDatabaseContact();
        this.contact.setU8sDisplayName(displayName);
    }

    /**
     * Copies the four field references through set, so both wrappers share the same contact and
     * presence objects instead of deep copies.
     */
    public ContactWrapper(@Nonnull ContactWrapper contactWrapper)
    {
        this.set(contactWrapper);
    }

    /**
     * Goes through setContact so the ContactId is built right away from the given contact.
     */
    public ContactWrapper(@Nonnull AsnNetDatabaseContact contact)
    {
        this.setContact(contact);
    }

    @Nullable
    public AsnPresence getPresence()
    {
        return this.presence;
    }

    /**
     * Rebuilds the id each time so it always matches the contact now held. Changing the contact
     * also changes equals and hashCode, so a wrapper should not get a new contact while it sits in
     * a hash-based collection.
     */
    protected void setContact(@Nonnull AsnNetDatabaseContact contact)
    {
        this.contact = contact;
        this.id = new ContactId(this.contact);
    }

    /**
     * Merges the provided presence into the actual presence.
     *
     * @param presence
     *            Presence
     */
    protected void mergePresence(@Nullable AsnPresence presence)
    {
        if (this.presence == null || presence == null) {
            this.setPresence(presence);
            return;
        }

        // Special handling for calls: merge the calls of both presences
        AsnPresenceCalls calls = null;
        if (this.presence.getSeqCalls() != null && presence.getSeqCalls() != null) {
            AsnPresenceCalls incomingCalls = new AsnPresenceCalls();
            incomingCalls.addAll(this.presence.getSeqCalls());
            incomingCalls.addAll(presence.getSeqCalls());

            calls = new AsnPresenceCalls();
            MergeUtil.INSTANCE.merge(calls, incomingCalls);
            presence.setSeqCalls(calls);
        }

        // Make all the items updated
        MergeUtil.INSTANCE.merge(this.presence, presence);
    }

    /**
     * Clearing the cache here keeps a later restorePresence from replacing this new presence with
     * an older one.
     */
    protected void setPresence(@Nullable AsnPresence presence)
    {
        this.cachedPresence = null;
        this.presence = presence;
    }

    /**
     * The cache is written only when a presence exists. Calling this twice in a row keeps the
     * first cached presence instead of overwriting it with null.
     */
    protected void setUnknownPresence()
    {
        if (this.presence != null) {
            this.cachedPresence = this.presence;
        }
        this.presence = null;
    }

    /**
     * With nothing cached the presence is left unchanged. After setUnknownPresence with no earlier
     * presence, it therefore stays null. The cache is emptied in either case, so a second restore
     * does nothing.
     */
    protected void restorePresence()
    {
        if (this.cachedPresence != null) {
            this.presence = this.cachedPresence;
        }
        this.cachedPresence = null;
    }

    /**
     * Returns incoming {@link AsnNetDatabaseContact}.
     */
    @Nullable
    public AsnNetDatabaseContact getContact()
    {
        return this.contact;
    }

    /**
     * Returns the {@link ContactId} extracted from {@link #contact}.
     */
    @Nullable
    public ContactId getContactId()
    {
        // The id is built lazily because the copy constructor can bring in a contact with a null
        // id. With no contact the result is always null, even if an id is still stored.
        if (this.contact != null) {
            if (this.id == null) {
                // Instantiate a new contactId
                this.id = new ContactId(this.contact);
            }
            return this.id;
        }
        return null;
    }

    @Nullable
    public String getSipUri()
    {
        String s = null;
        if (this.contact != null && this.contact.getU8sSIPAddress() != null) {
            s = this.contact.getU8sSIPAddress();
        }
        return s;
    }

    @Nonnull
    public String getSipFormattedForUser()
    {
        return formatSipAddressForUser(this.getSipUri());
    }

    @Nonnull
    public static String formatSoftphoneAddressForUser(@Nullable String text)
    {
        return formatSipAddressForUser(text, true);
    }

    /**
     * First strips the sip: prefix and the domain. That short form is kept only if
     * StringUtils.isPhoneNumber accepts it; otherwise the address is formatted again with the
     * domain kept. Example: "sip:alice@host" becomes "alice", which is not a number, so
     * "alice@host" is returned. For "sip:100@host", the result is "100" if isPhoneNumber accepts
     * it.
     */
    @Nonnull
    public static String formatSipAddressForUser(@Nullable String text)
    {
        String result = formatSipAddressForUser(text, true);
        if (StringUtils.isPhoneNumber(result)) {
            return result;
        }
        return formatSipAddressForUser(text, false);
    }

    @Nonnull
    private static String formatSipAddressForUser(@Nullable String text, boolean skipDomain)
    {
        String result;
        if (text != null) {
            if (text.contains("anonymous")) {
                result = LocalizationProvider.localize("IDS_UNKNOWN");
            } else {
                result = formatSipAddressOrPhoneNumberForUser(text);
                if (skipDomain) {
                    result = removeDomainFromSipAddress(result);
                }
            }
        } else {
            result = LocalizationProvider.localize("IDS_UNKNOWN");
        }

        return result;
    }

    @Nonnull
    public static String formatSipAddressOrPhoneNumberForUser(@Nonnull String sipOrPhone)
    {
        // The check is case sensitive, so "SIP:" and "tel:" strings are returned unchanged.
        if (sipOrPhone.startsWith("sip:")) {
            return removeSipPrefix(sipOrPhone);
        }
        return sipOrPhone;
    }

    @Nonnull
    public static String removeSipPrefix(@Nullable String sipAddress)
    {
        if (sipAddress != null) {
            // The first four characters are cut off without checking, so the caller must make sure
            // the prefix is there, as formatSipAddressOrPhoneNumberForUser does.
            return sipAddress.substring("sip:".length());
        }
        return LocalizationProvider.localize("IDS_UNKNOWN");
    }

    @Nonnull
    public static String removeDomainFromSipAddress(@Nonnull String sipOrPhone)
    {
        // Keeps the part before the first "@", and strings without "@" come back whole. The length
        // check matters for input such as "@": split drops trailing empty parts and returns an
        // empty array, so "" is returned there.
        String[] splited = sipOrPhone.split("@");
        if (splited.length > 0) {
            return splited[0];
        }
        return "";
    }

    /**
     * Returns the display name of the contact. If there isn't any available the contact's name is used, if no name is available the sip address is used and if no sip address is known it returns company, any available email or the home phone, or if all data is missing a string "Unknown"
     *
     * @return Displayname or any other available identifier
     */
    @Nonnull
    public String getDisplayName()
    {
        // Only non-empty values count at each step of the fallback chain. A first name "Ann" and
        // last name "Lee" give "Ann Lee", and only a last name gives "Lee". The SIP address goes
        // through formatSipAddressForUser, so a display name never shows the sip: prefix.
        String result = null;

        if (this.contact != null) {
            if (!StringUtils.isNullOrEmpty(this.contact.getU8sDisplayName())) {
                result = this.contact.getU8sDisplayName();
            } else {
                String name = null;
                if (!StringUtils.isNullOrEmpty(this.contact.getU8sFirstName())) {
                    name = this.contact.getU8sFirstName();
                }
                if (!StringUtils.isNullOrEmpty(this.contact.getU8sLastName())) {
                    if (name == null) {
                        name = this.contact.getU8sLastName();
                    } else {
                        name = name + " " + this.contact.getU8sLastName();
                    }
                }

                if (name != null) {
                    result = name;
                } else if (!StringUtils.isNullOrEmpty(this.contact.getU8sSIPAddress())) {
                    result = formatSipAddressForUser(this.contact.getU8sSIPAddress());
                } else if (!StringUtils.isNullOrEmpty(this.contact.getU8sCompany())) {
                    result = this.contact.getU8sCompany();
                } else if (!StringUtils.isNullOrEmpty(this.contact.getU8sEMail())) {
                    result = this.contact.getU8sEMail();
                } else if (!StringUtils.isNullOrEmpty(this.contact.getU8sEMail2())) {
                    result = this.contact.getU8sEMail2();
                } else if (!StringUtils.isNullOrEmpty(this.contact.getU8sEMail3())) {
                    result = this.contact.getU8sEMail3();
                } else if (!StringUtils.isNullOrEmpty(this.contact.getU8sPhoneHome())) {
                    result = this.contact.getU8sPhoneHome();
                }
            }
        }

        // If all is empty use unknown string as a generic name
        if (result == null) {
            result = LocalizationProvider.localize("IDS_UNKNOWN");
        }
        return result;
    }

    /**
     * Reference copy of all four fields, including the cached presence, so an unknown-presence
     * state carries over to the copy.
     */
    protected void set(@Nonnull ContactWrapper other)
    {
        this.contact = other.contact;
        this.presence = other.presence;
        this.cachedPresence = other.cachedPresence;
        this.id = other.id;
    }

    @Nullable
    public String getImageBinaryString()
    {
        String result = null;
        if (this.contact != null && this.contact.getOptionalParams() != null) {
            // Returns the binary data of the first parameter keyed "jpegPhoto". Later parameters
            // with the same key are ignored.
            for (AsnOptionalParam param : this.contact.getOptionalParams()) {
                if (param.getKey().equals("jpegPhoto")) {
                    result = param.getValue().getBinarydata();
                    break;
                }
            }
        }
        return result;
    }

    @Nullable
    public String getImageHash()
    {
        String hash = null;
        if (this.contact != null) {
            hash = AsnOptionalParamUtil.getBinaryValueAsString(this.contact.getOptionalParams(), AsnOptionalParamUtil.OptionalParamKey.JPEG_PHOTO_HASH);
        }
        return hash;
    }

    /**
     * A null hash or a missing contact leaves everything unchanged. The parameter list is created
     * first so the util always gets a list to write into. getBytes encodes with the platform
     * default charset.
     */
    protected void setImageHash(@Nullable String hash)
    {
        if (this.contact != null && hash != null) {
            // Make sure the optionalParams are not null
            if (this.contact.getOptionalParams() == null) {
                this.contact.setOptionalParams(new AsnOptionalParameters());
            }
            AsnOptionalParamUtil.setBinaryValue(this.contact.getOptionalParams(), AsnOptionalParamUtil.OptionalParamKey.JPEG_PHOTO_HASH, hash.getBytes());
        }
    }

    /** Stores the base64 image under the "jpegPhoto" key that getImageBinaryString reads. */
    protected void setImageData(@Nullable String imageData)
    {
        // The util gets the current list, which may be null, and its return value becomes the
        // contact's list, so the result is always stored back on the contact.
        if (this.contact != null && imageData != null) {
            AsnOptionalParamChoice choice = new AsnOptionalParamChoice();
            choice.setBinarydata(imageData);
            this.contact.setOptionalParams(AsnOptionalParamUtil.setParamValue("jpegPhoto", choice, this.contact.getOptionalParams()));
        }
    }

    @Nullable
    public String getLargeImageHash()
    {
        String largeImageHash = null;
        // Reads the value of the first custom field keyed "LargeImageHash", the same key that
        // setLargeImageHash writes.
        if (this.contact != null && this.contact.getCustomFields() != null) {
            for (AsnStringPair pair : this.contact.getCustomFields()) {
                if (pair.getKey().equals("LargeImageHash")) {
                    largeImageHash = pair.getValue();
                    break;
                }
            }
        }
        return largeImageHash;
    }

    /**
     * Get presence message of the contact.
     */
    @Nonnull
    public String getNote()
    {
        // Returns "" when there is no presence or no custom note, so callers need not check for
        // null.
        if (this.presence != null && this.presence.getAsnCustomNote() != null) {
            return this.presence.getAsnCustomNote().getU8sNote();
        }
        return "";
    }

    /**
     * Returns the list of merged presence lines and forwards
     *
     * @return merged list containing lines with their forwards and calls
     */
    @Nonnull
    public List<LineWrapper> getMergedLines()
    {
        // Builds a new LineWrapper for each presence line and fills in a line open status
        // (LINESTATUSOPEN only when the state is 1), the do-not-disturb flag, the forwards and the
        // calls. Forwards are matched when their line number equals the line's. Calls are matched
        // when their line number ends with the line's number. A line with no matches keeps null
        // forward and call lists. This also rewrites the presence's own call list.
        List<LineWrapper> linesWrapper = new ArrayList<>();

        // Merge the information contained in the AsnPresence into a list
        if (this.presence != null && this.presence.getSeqPhoneLines() != null) {
            for (AsnPresenceLine asnLine : this.presence.getSeqPhoneLines()) {
                // Fill line
                AsnCtiLineInfo lineInfo = new AsnCtiLineInfo();
                lineInfo.setU8sLinePhoneNumber(asnLine.getU8sLinePhoneNumber());
                lineInfo.setU8sPhoneNumber(asnLine.getU8sLineNumber());
                lineInfo.setILineOpenStatus(((asnLine.getIState().intValue() == 1) ? AsnCtiLineOpenStatus.LINESTATUSOPEN : AsnCtiLineOpenStatus.LINESTATUSCLOSED).getValue());

                LineWrapper lineWrapper = new LineWrapper(lineInfo);
                lineWrapper.setDoNotDisturb(asnLine.getIDoNotDisturb().intValue() == 1);
                linesWrapper.add(lineWrapper);

                // Fill potential forward for this line
                if (this.presence.getSeqLineForwards() != null) {
                    // The loop runs over a copy of the forward list, so the presence's forward
                    // list itself is never modified here.
                    List<AsnPresenceForward> forwardList = new ArrayList<AsnPresenceForward>(this.presence.getSeqLineForwards());
                    for (AsnPresenceForward asnPresenceForward : forwardList) {
                        if (asnPresenceForward.getU8sLineNumber().equals(asnLine.getU8sLineNumber())) {
                            AsnLineForward lineForward = new AsnLineForward();
                            lineForward.setU8sDestination(asnPresenceForward.getU8sDestination());
                            lineForward.setIForwardMode(asnPresenceForward.getIForwardMode());
                            lineForward.setIInternalID(asnPresenceForward.getIInternalID());

                            // Check null safe
                            if (lineWrapper.getForwardedLines() == null) {
                                AsnLineForwards lineForwards = new AsnLineForwards();
                                lineForwards.add(lineForward);
                                lineWrapper.setForwardedLines(lineForwards);
                            } else {
                                lineWrapper.getForwardedLines().add(lineForward);
                            }
                        }
                    }
                }

                // Fill calls for this line
                if (this.presence.getSeqCalls() != null && this.presence.getSeqCalls().size() > 0) {

                    AsnPresenceCalls asnCalls = new AsnPresenceCalls(this.presence.getSeqCalls());
                    AsnPresenceCalls activeCalls = new AsnPresenceCalls();
                    for (AsnPresenceCall asnPresenceCall : asnCalls) {
                        // Destroyed calls are left out by comparing the state with
                        // EnumCallState.ECALLSTATEDESTROYED. All other states count as active.
                        if (asnPresenceCall.getICallState().intValue() != EnumCallState.ECALLSTATEDESTROYED.getValue()) {
                            activeCalls.add(asnPresenceCall);
                        }
                    }
                    // Remove all destroyed calls
                    if (this.presence.getSeqCalls().size() != activeCalls.size()) {
                        this.presence.setSeqCalls(new AsnPresenceCalls(activeCalls));
                    }

                    for (AsnPresenceCall asnPresenceCall : activeCalls) {

                        // endsWith lets a call whose line number carries a prefix, for example
                        // "sip:100", attach to the line "100".
                        if (asnPresenceCall.getU8sLineNumber().endsWith(asnLine.getU8sLineNumber())) {
                            AsnCtiCallInformation asnCall = new AsnCtiCallInformation();
                            asnCall.setU8sLinePhoneNumber(asnPresenceCall.getU8sLinePhoneNumber());
                            asnCall.setU8sConnectionID(asnPresenceCall.getU8sConnectionID());
                            asnCall.setICallState(asnPresenceCall.getICallState());
                            asnCall.setIFeatures(asnPresenceCall.getIFeatures());
                            asnCall.setBInternal(asnPresenceCall.getIInternal().intValue() == 1);
                            asnCall.setBOutbound(asnPresenceCall.getIOutbound().intValue() == 1);
                            asnCall.setOptionalParams(asnPresenceCall.getOptionalParams());
                            asnCall.setPRemoteContact(asnPresenceCall.getRemoteContact());
                            asnCall.setU8sRemoteNumberSC(asnPresenceCall.getU8sCurrentNumberSC());
                            // Sets the line phone number a second time with the same value, so the
                            // order of these two setters does not change the result.
                            asnCall.setU8sLinePhoneNumber(asnPresenceCall.getU8sLinePhoneNumber());

                            // Check null safe
                            if (lineWrapper.getCallInfos() == null) {
                                AsnCtiCallInformationList asnCallList = new AsnCtiCallInformationList();
                                asnCallList.add(asnCall);
                                lineWrapper.setCallInfos(asnCallList);
                            } else {
                                lineWrapper.getCallInfos().add(asnCall);
                            }
                        }
                    }
                }
            }
        }
        return linesWrapper;
    }

    public PresenceState getPresenceState()
    {
        // Without a presence the starting value is the ordinal of EUNCONTROLLED, and it goes
        // through the same flag and mask checks as a real state.
        int presenceState = AsnPresenceStateEnum.EUNCONTROLLED.ordinal();
        if (this.presence != null && this.presence.getIPresenceState() != null) {
            presenceState = this.presence.getIPresenceState().intValue();
        }
        // CHECKSTYLE:OFF
        if (AsnPresenceStateFlags.EIDLE.getValue() == (AsnPresenceStateFlags.EIDLE.getValue() & presenceState)) {
            // CHECKSTYLE:ON
            return PresenceState.IDLE;
        }

        // CHECKSTYLE:OFF
        if (AsnPresenceStateFlags.EOFFLINE.getValue() == (AsnPresenceStateFlags.EOFFLINE.getValue() & presenceState)) {
            // CHECKSTYLE:ON
            return PresenceState.OFFLINE;
        }

        // The masked value is used as an index into AsnPresenceStateEnum.values(), so that enum's
        // declaration order must match the numeric states.
        AsnPresenceStateEnum asnState = AsnPresenceStateEnum.values()[presenceState & AsnPresenceStateMasks.EPRESENCESTATEMASK.getValue()];

        // Parse asn state to PresenceState
        switch (asnState) {
            case EAVAILABLE:
                return PresenceState.AVAILABLE;
            case EBUSY:
                return PresenceState.BUSY;
            case EABSENT:
                return PresenceState.ABSENT;
            case EDONOTDISTURB:
                return PresenceState.DND;
            // Any masked state other than the four listed, such as uncontrolled, is shown as
            // OFFLINE.
            default:
                return PresenceState.OFFLINE;
        }
    }

    /**
     * Helper method to see if there is a matching contactId ({@link ContactId}) to spare the use of the public {@link #getContactId()} method
     *
     * @param otherId
     */
    public boolean matches(@Nullable AsnNetDatabaseContactID otherId)
    {
        ContactId contactId = this.getContactId();
        // Compares the wrapper's ContactId with the raw protocol id through ContactId.equals. No
        // contact means no match.
        return contactId != null && contactId.equals(otherId);
    }

    /**
     * Helper method to see if there is a matching results to spare the use of the public {@link #getMatchingTexts()} method or {@link #getMatchingPhones()} method
     *
     * @param searchString
     */
    public boolean matches(@Nonnull String searchString)
    {
        // Matches the text and the case insensitive (IGNORECASE)
        String quoted = Pattern.quote(searchString);
        // Quoting makes characters such as "." or "+" match literally. The trailing ".*" with
        // matches() turns the search into a case-insensitive prefix test: "ann" matches "Anna Lee"
        // but not "Joanne".
        Pattern pattern = Pattern.compile(quoted + ".*", Pattern.CASE_INSENSITIVE);

        for (String matchedText : this.getMatchingTexts()) {
            if (pattern.matcher(matchedText).matches()) {
                return true;
            }
        }

        // Try to find the string in the phone numbers
        return this.matchesPhone(quoted);
    }

    /**
     * Return the list of strings that can match to the contact without having all information available as displayed in the UI
     */
    public List<String> getMatchingTexts()
    {
        // The display name always comes first. With no contact it is the localized unknown text,
        // which a search can still match.
        List<String> matchingTexts = new ArrayList<>();

        matchingTexts.add(this.getDisplayName());

        if (this.contact != null) {
            if (this.contact.getU8sFirstName() != null) {
                matchingTexts.add(this.contact.getU8sFirstName());
            }
            if (this.contact.getU8sLastName() != null) {
                matchingTexts.add(this.contact.getU8sLastName());
            }

            if (this.contact.getU8sBusinessAddressStreet() != null) {
                matchingTexts.add(this.contact.getU8sBusinessAddressStreet());
            }
            if (this.contact.getU8sBusinessAddressCity() != null) {
                matchingTexts.add(this.contact.getU8sBusinessAddressCity());
            }

            if (this.contact.getU8sCompany() != null) {
                matchingTexts.add(this.contact.getU8sCompany());
            }
        }
        return matchingTexts;
    }

    /**
     * Return true if at least one of the contact's phone numbers matches, to spare the use of the public {@link #getMatchingPhones()} method
     *
     * @param phone
     */
    public boolean matchesPhone(@Nonnull String phone)
    {
        // Clean string
        phone = phone.replaceAll("[^0-9]+", "");
        phone = phone.replaceAll("^[0]+", "");

        if (phone.length() == 0) {
            return false;
        }

        // try to find the phone number
        for (String matchedPhone : this.getMatchingPhones()) {
            // Clear string
            matchedPhone = matchedPhone.replaceAll("[^0-9]+", "");
            matchedPhone = matchedPhone.replaceAll("^[0]+", "");

            // Numbers that are empty after cleaning are skipped, so they can't match by accident.
            if (matchedPhone.length() > 0 && StringUtils.matchPhoneNumbers(phone, matchedPhone)) {
                // Phone numbers are matching
                return true;
            }
        }
        // No certainty, anyway
        return false;
    }

    /**
     * Return the list of phone numbers that can match to the contact without having all information available as displayed in the UI
     */
    public List<String> getMatchingPhones()
    {
        // Collects the fixed phone fields in a set order, skipping nulls, and then appends the
        // "otherPhone" custom fields. Empty strings are kept here; matchesPhone drops them after
        // cleaning.
        List<String> matchingPhones = new ArrayList<>();

        if (this.contact != null) {
            if (this.contact.getU8sPhoneBusiness() != null) {
                matchingPhones.add(this.contact.getU8sPhoneBusiness());
            }
            if (this.contact.getU8sPhoneBusiness2() != null) {
                matchingPhones.add(this.contact.getU8sPhoneBusiness2());
            }

            if (this.contact.getU8sPhoneHome() != null) {
                matchingPhones.add(this.contact.getU8sPhoneHome());
            }
            if (this.contact.getU8sPhoneHome2() != null) {
                matchingPhones.add(this.contact.getU8sPhoneHome2());
            }

            if (this.contact.getU8sPhoneMobile() != null) {
                matchingPhones.add(this.contact.getU8sPhoneMobile());
            }

            if (this.contact.getU8sPrimaryTelephoneNumber() != null) {
                matchingPhones.add(this.contact.getU8sPrimaryTelephoneNumber());
            }
            if (this.contact.getU8sCompanyMainTelephoneNumber() != null) {
                matchingPhones.add(this.contact.getU8sCompanyMainTelephoneNumber());
            }
            if (this.contact.getU8sAssistantTelephoneNumber() != null) {
                matchingPhones.add(this.contact.getU8sAssistantTelephoneNumber());
            }

            if (this.contact.getU8sCarTelephoneNumber() != null) {
                matchingPhones.add(this.contact.getU8sCarTelephoneNumber());
            }

            if (this.contact.getU8sRadioTelephoneNumber() != null) {
                matchingPhones.add(this.contact.getU8sRadioTelephoneNumber());
            }
            if (this.contact.getU8sPagerTelephoneNumber() != null) {
                matchingPhones.add(this.contact.getU8sPagerTelephoneNumber());
            }

            if (this.contact.getU8sOtherTelephoneNumber() != null) {
                matchingPhones.add(this.contact.getU8sOtherTelephoneNumber());
            }

            if (this.contact.getU8sCallbackTelephoneNumber() != null) {
                matchingPhones.add(this.contact.getU8sCallbackTelephoneNumber());
            }

            if (this.contact.getCustomFields() != null) {
                matchingPhones.addAll(this.getOtherMatchingPhones());
            }
        }
        return matchingPhones;
    }

    /**
     * Returns the values from AsnNetDatabaseContact.customFields with KEY "otherPhone".
     *
     * @return {@link List} of matching phones
     */
    @Nonnull
    public List<String> getOtherMatchingPhones()
    {
        List<String> otherMatchingPhones = new ArrayList<String>();
        if (this.contact != null && this.contact.getCustomFields() != null) {
            // Unlike the image-hash lookups, this collects every pair with the key "otherPhone",
            // not just the first.
            for (AsnStringPair pair : this.contact.getCustomFields()) {
                if (pair.getKey().equals("otherPhone")) {
                    otherMatchingPhones.add(pair.getValue());
                }
            }
        }
        return otherMatchingPhones;
    }

    /**
     * Return true if this ContactWrapper belongs to a federation contact.
     */
    public boolean isFederationContact()
    {
        boolean isFederationContact = false;
        // True only when the contact has a non-empty SIP address and a non-null database id other
        // than "DB11". Contacts made by newUniqueFakeDatabaseContact carry "DB29", so they count
        // once they have a SIP address.
        if (contact != null && contact.getU8sSIPAddress() != null && !contact.getU8sSIPAddress().isEmpty() && contact.getU8sEntryIDDB() != null && !contact.getU8sEntryIDDB().equals("DB11")) {
            isFederationContact = true;
        }
        return isFederationContact;
    }

    /**
     * Check if the contact has any actual appointments
     *
     * @return True in case of available appointments
     */
    public boolean hasActualAppointment()
    {
        // Only checks that the list is non-empty. The appointments themselves are not examined.
        return this.presence != null && this.presence.getSeqActualAppointments() != null && !this.presence.getSeqActualAppointments().isEmpty();
    }

    @Override
    public String toString()
    {
        // The output looks like "<Ann Lee->" followed by the id text and ">". A wrapper without a
        // contact prints a fixed text and never calls getContactId.
        if (this.contact == null) {
            return "empty ContactWrapper";
        }
        String id = "NoContactId";
        if (this.getContactId() != null) {
            id = this.getContactId().toString();
        }
        return "<" + this.getDisplayName() + "->" + id + ">";
    }

    public List<AsnPresenceLine> getLines()
    {
        // The presence's own list is returned when it exists, so changes through it reach the
        // presence. The empty fallback is immutable.
        if (this.presence == null || this.presence.getSeqPhoneLines() == null) {
            return Collections.<AsnPresenceLine> emptyList();
        }
        return this.presence.getSeqPhoneLines();
    }

    /**
     * Returns the list of optional params of the contact, creating an empty list inside the contact if there is none yet, so other classes can manipulate it in place
     *
     * @return the optional params, or null if there is no contact
     */
    @Nullable
    public AsnOptionalParameters getOrCreateContactOptionalParams()
    {
        // The returned list is the one stored in the contact, so changes made by callers become
        // part of the contact data.
        if (this.contact != null) {
            if (this.contact.getOptionalParams() != null) {
                return this.contact.getOptionalParams();
            }
            // Create a placeholder on the right place inside the packet
            this.contact.setOptionalParams(new AsnOptionalParameters());
            return this.contact.getOptionalParams();
        }
        return null;
    }

    /**
     * Sets the hash for custom contact imageHash - LargeImageHash
     *
     * @param newHash
     */
    protected void setLargeImageHash(@Nullable String newHash)
    {
        // Null hashes and a hash equal to the current one are ignored. Otherwise existing
        // LargeImageHash pairs take the new value, or a new pair is appended if there is none.
        if (newHash != null && this.contact != null && (this.getLargeImageHash() == null || !this.getLargeImageHash().equals(newHash))) {
            // When the contact has no custom fields, a new list is built, filled and then set on
            // the contact at the end. Every pair with the key is updated, not just the first. A
            // new pair is added only when none existed.
            AsnStringPairList customFields;
            if (this.getContact() != null && this.getContact().getCustomFields() != null) {
                customFields = this.getContact().getCustomFields();
            } else {
                customFields = new AsnStringPairList();
            }
            boolean updated = false;
            for (AsnStringPair pair : customFields) {
                if (pair.getKey().equals("LargeImageHash")) {
                    pair.setValue(newHash);
                    updated = true;
                }
            }
            if (!updated) {
                // Add large image hash to list
                AsnStringPair largeImageHashTuple = new AsnStringPair();
                largeImageHashTuple.setKey("LargeImageHash");
                largeImageHashTuple.setValue(newHash);
                customFields.add(largeImageHashTuple);
            }

            // Set packet properties
            this.getContact().setCustomFields(customFields);
        }
    }

    public boolean availableForAudioChat()
    {
        // Needs a presence state other than OFFLINE, a presence with capabilities, and the audio
        // flag. A missing presence also makes getPresenceState return OFFLINE.
        return this.getPresenceState() != PresenceState.OFFLINE
            && this.getPresence() != null
            && this.getPresence().getAsnContactCapabilities() != null
            && this.getPresence().getAsnContactCapabilities().getBAudio();
    }

    public boolean availableForVideoChat()
    {
        // Video chat needs the audio flag as well as the video flag, so a contact with only video
        // is not available.
        return this.getPresenceState() != PresenceState.OFFLINE
            && this.getPresence() != null
            && this.getPresence().getAsnContactCapabilities() != null
            && this.getPresence().getAsnContactCapabilities().getBAudio()
            && this.getPresence().getAsnContactCapabilities().getBVideo();
    }

    /**
     * @see com.evvenex.asnconnector.manager.objectwrapper.ContactId#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Kept consistent with equals: wrappers that have an id hash by that id, and wrappers
        // without one use identity.
        if (this.getContactId() == null) {
            return super.hashCode();
        }
        return this.getContactId().hashCode();
    }

    /**
     * Two ContactWrappers are equal if their contactIds are equal. Without contactIds, identity is used.
     *
     * @param obj
     * @return if the contactIds are equal
     * @see ContactId#equals(Object)
     */
    @Override
    public boolean equals(@Nullable Object obj)
    {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof ContactWrapper)) {
            return false;
        }
        ContactWrapper other = (ContactWrapper) obj;
        // Without a contact id, equality falls back to Object.equals, which means identity. A
        // wrapper with an id is never equal to one without.
        if (this.getContactId() == null) {
            if (other.getContactId() == null && super.equals(obj)) {
                return true;
            } else {
                return false;
            }
        }
        if (other.getContactId() == null) {
            return false;
        } else if (this.getContactId().equals(other.getContactId())) {
            return true;
        } else {
            return false;
        }
    }

    protected void setActualDynamicRights(@Nonnull Integer presenceRights)
    {
        // Does nothing without a presence. Only the current rights are replaced; the minimum and
        // maximum possible rights stay as they are. The container is created first if the presence
        // has none.
        if (this.presence != null) {

            AsnUserDynamicRights currentRights = new AsnUserDynamicRights();
            currentRights.setIPresenceRights(presenceRights);

            if (this.presence.getAsnCurrentUserDynamicRights() == null) {
                this.presence.setAsnCurrentUserDynamicRights(new AsnActualUserDynamicRights());
            }
            this.presence.getAsnCurrentUserDynamicRights().setAsnCurrentRights(currentRights);
        }
    }

    /**
     * Get the actual permissions of the contact from the dynamic rights. If the current rights are outside the minimum or maximum possible rights, the violated bound is used instead.
     */
    @Nullable
    public Permissions getActualPermissions()
    {
        if (this.presence != null) {
            AsnActualUserDynamicRights asnCurrentRights = this.presence.getAsnCurrentUserDynamicRights();
            if (asnCurrentRights != null) {
                AsnUserDynamicRights asnCurrentUserRights = asnCurrentRights.getAsnCurrentRights();
                if (asnCurrentUserRights != null) {
                    // Clamps the current rights to the allowed range. If the minimum were 2 and
                    // the current 1, the minimum's permissions are returned and a warning is
                    // logged. The same happens at the upper end with the maximum.
                    if (asnCurrentRights.getAsnCurrentRights().getIPresenceRights() < asnCurrentRights.getAsnMinPossibleRights().getIPresenceRights()) {
                        // Should not happen (Should rather throw an error)
                        LOG.warn("Current rights are out of bounds! min:{} ; current:{}", asnCurrentRights.getAsnMinPossibleRights().getIPresenceRights(), asnCurrentRights.getAsnCurrentRights().getIPresenceRights());
                        return getPermissions(asnCurrentRights.getAsnMinPossibleRights());
                    } else if (asnCurrentRights.getAsnCurrentRights().getIPresenceRights() > asnCurrentRights.getAsnMaxPossibleRights().getIPresenceRights()) {
                        // Should not happen (Should rather throw an error)
                        LOG.warn("Current rights are out of bounds! max:{} ; current:{}", asnCurrentRights.getAsnMaxPossibleRights().getIPresenceRights(), asnCurrentRights.getAsnCurrentRights().getIPresenceRights());
                        return getPermissions(asnCurrentRights.getAsnMaxPossibleRights());
                    } else {
                        return getPermissions(asnCurrentUserRights);
                    }
                }
            }
        }
        return null;
    }

    @Nullable
    public Permissions getMinimumPermissions()
    {
        if (this.presence != null) {
            AsnActualUserDynamicRights asnCurrentRights = this.presence.getAsnCurrentUserDynamicRights();
            if (asnCurrentRights != null) {
                AsnUserDynamicRights asnMinimumRights = asnCurrentRights.getAsnMinPossibleRights();
                // Passes the minimum rights to getPermissions without a null check, so the
                // container must carry minimum rights.
                return getPermissions(asnMinimumRights);
            }
        }
        return null;
    }

    @Nullable
    public Permissions getMaximumPermissions()
    {
        if (this.presence != null) {
            AsnActualUserDynamicRights asnCurrentRights = this.presence.getAsnCurrentUserDynamicRights();
            if (asnCurrentRights != null) {
                AsnUserDynamicRights asnMaximumRights = asnCurrentRights.getAsnMaxPossibleRights();
                // Passes the maximum rights to getPermissions without a null check, so the
                // container must carry maximum rights.
                return getPermissions(asnMaximumRights);
            }
        }
        return null;
    }

    /**
     * @return All the available permissions from minimum to maximum
     */
    public List<Permissions> getAvailablePermissions()
    {
        List<Permissions> availablePermissions = new ArrayList<>();
        // A missing bound becomes -1. With no maximum, no enum value above -1 passes the range
        // test. The result follows the declaration order of AsnPresenceCommonRights, and values
        // that getPermissions does not map are skipped.
        int minPermissions = (this.getMinimumPermissions() == null) ? -1 : this.getMinimumPermissions().getPresenceRights();
        int maxPermissions = (this.getMaximumPermissions() == null) ? -1 : this.getMaximumPermissions().getPresenceRights();

        for (AsnPresenceCommonRights asnPermission : AsnPresenceCommonRights.values()) {
            if (asnPermission.getValue() >= minPermissions && asnPermission.getValue() <= maxPermissions) {
                Permissions permission = getPermissions(asnPermission);
                if (permission != null) {
                    availablePermissions.add(permission);
                }
            }
        }
        return availablePermissions;
    }

    @Nullable
    public static Permissions getPermissions(@Nonnull AsnUserDynamicRights asnUserDynamicRights)
    {
        // Turns a presence-rights value into a triple of presence rights, primary phone-control
        // rights and secondary phone-control rights. Public and company cap phone control, with
        // company allowing only primary control. Team and personal use the same level for all
        // three. Unknown values give null. The overload below must keep the same table.
        if (asnUserDynamicRights.getIPresenceRights().intValue() == AsnPresenceCommonRights.EBLOCKED.getValue()) {
            return new Permissions(AsnPresenceCommonRights.EBLOCKED.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue());
        } else if (asnUserDynamicRights.getIPresenceRights().intValue() == AsnPresenceCommonRights.EPUBLIC.getValue()) {
            return new Permissions(AsnPresenceCommonRights.EPUBLIC.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue());
        } else if (asnUserDynamicRights.getIPresenceRights().intValue() == AsnPresenceCommonRights.ECOMPANY.getValue()) {
            return new Permissions(AsnPresenceCommonRights.ECOMPANY.getValue(), AsnPresenceCommonRights.ECOMPANY.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue());
        } else if (asnUserDynamicRights.getIPresenceRights().intValue() == AsnPresenceCommonRights.ETEAM.getValue()) {
            return new Permissions(AsnPresenceCommonRights.ETEAM.getValue(), AsnPresenceCommonRights.ETEAM.getValue(), AsnPresenceCommonRights.ETEAM.getValue());
        } else if (asnUserDynamicRights.getIPresenceRights().intValue() == AsnPresenceCommonRights.EPERSONAL.getValue()) {
            return new Permissions(AsnPresenceCommonRights.EPERSONAL.getValue(), AsnPresenceCommonRights.EPERSONAL.getValue(), AsnPresenceCommonRights.EPERSONAL.getValue());
        } else {
            return null;
        }
    }

    @Nullable
    public static Permissions getPermissions(@Nonnull AsnPresenceCommonRights asnrights)
    {

        // Same table as the overload above, keyed by the enum constant instead of the number in a
        // rights object, so getAvailablePermissions can walk the enum values.
        if (asnrights.getValue() == AsnPresenceCommonRights.EBLOCKED.getValue()) {
            return new Permissions(AsnPresenceCommonRights.EBLOCKED.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue());
        } else if (asnrights.getValue() == AsnPresenceCommonRights.EPUBLIC.getValue()) {
            return new Permissions(AsnPresenceCommonRights.EPUBLIC.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue());
        } else if (asnrights.getValue() == AsnPresenceCommonRights.ECOMPANY.getValue()) {
            return new Permissions(AsnPresenceCommonRights.ECOMPANY.getValue(), AsnPresenceCommonRights.ECOMPANY.getValue(), AsnPresenceCommonRights.EBLOCKED.getValue());
        } else if (asnrights.getValue() == AsnPresenceCommonRights.ETEAM.getValue()) {
            return new Permissions(AsnPresenceCommonRights.ETEAM.getValue(), AsnPresenceCommonRights.ETEAM.getValue(), AsnPresenceCommonRights.ETEAM.getValue());
        } else if (asnrights.getValue() == AsnPresenceCommonRights.EPERSONAL.getValue()) {
            return new Permissions(AsnPresenceCommonRights.EPERSONAL.getValue(), AsnPresenceCommonRights.EPERSONAL.getValue(), AsnPresenceCommonRights.EPERSONAL.getValue());
        } else {
            return null;
        }
    }

    /**
     * Creates a placeholder database contact with a unique fake entry id.
     */
    @Nonnull
    public static AsnNetDatabaseContact newUniqueFakeDatabaseContact()
    {
        // The random UUID makes each entry id unique, so every contact made here gets its own
        // ContactId and never equals another one.
        AsnNetDatabaseContact fakeContact = new AsnNetDatabaseContact();
        fakeContact.setU8sEntryID("fake_" + UUID.randomUUID().toString());
        fakeContact.setU8sEntryIDDB("DB29");
        fakeContact.setU8sEntryIDStore("fakecontactstore");
        return fakeContact;
    }

    /**
     * A plain holder for three rights values. -1 in a field means no rights are known yet; the
     * no-argument constructor leaves all three at -1.
     */
    public static class Permissions
    {

        protected int presenceRights = -1;

        protected int phoneControlRightsPrimary = -1;
        protected int getPhoneControlRightsSecondary = -1;

        /**
         * Constructs an empty permissions class which means "we don't have any permissions yet"
         */
        public Permissions()
        {
        }

        /**
         * Constructs a set of permissions for a specific object
         *
         * @param presenceRights
         * @param phoneControlRightsPrimary
         * @param getPhoneControlRightsSecondary
         */
        public Permissions(int presenceRights, int phoneControlRightsPrimary, int getPhoneControlRightsSecondary)
        {
            this.presenceRights = presenceRights;
            this.phoneControlRightsPrimary = phoneControlRightsPrimary;
            this.getPhoneControlRightsSecondary = getPhoneControlRightsSecondary;
        }

        public int getPresenceRights()
        {
            return this.presenceRights;
        }

        protected void setPresenceRights(int presenceRights)
        {
            this.presenceRights = presenceRights;
        }

        public int getPhoneControlRightsPrimary()
        {
            return this.phoneControlRightsPrimary;
        }

        protected void setPhoneControlRightsPrimary(int phoneControlRightsPrimary)
        {
            this.phoneControlRightsPrimary = phoneControlRightsPrimary;
        }

        public int getGetPhoneControlRightsSecondary()
        {
            return this.getPhoneControlRightsSecondary;
        }

        protected void setGetPhoneControlRightsSecondary(int getPhoneControlRightsSecondary)
        {
            this.getPhoneControlRightsSecondary = getPhoneControlRightsSecondary;
        }

    }

    public enum PresenceState
    {
        /**
         * IDLE and OFFLINE come from flag bits in getPresenceState, and the other four come from
         * the masked state value.
         */
        AVAILABLE, BUSY, ABSENT, DND, IDLE, OFFLINE;
    }

}
