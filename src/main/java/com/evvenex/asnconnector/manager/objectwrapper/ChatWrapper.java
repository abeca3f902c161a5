package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnChatConversation;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnChatEventConversation;
import com.evvenex.asn.AsnChatEventMessage;
import com.evvenex.asn.AsnChatParties;
import com.evvenex.asn.AsnChatParty;
import com.evvenex.asn.AsnChatResultEnum;
import com.evvenex.asn.AsnChatUserStatusArgument;
import com.evvenex.asn.AsnChatUserlistModify;
import com.evvenex.asn.AsnConversationType;
import com.evvenex.asn.AsnSystemTime;
import com.evvenex.asn.AsnUtils;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.PhoneNumberToContactCache;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.asnconnector.util.reflection.MergeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This wrapper class adds additional functionality to the
 * {@link AsnChatEvent} object
 */
public class ChatWrapper extends ContactWrapper {

    /**
     * Sequence ids at or above this value are given out locally by nextSequenceId for messages the
     * server has not numbered yet. isPendingMessage, setLastReadConvSeqId and nextSequenceId all
     * compare against it, so they must agree on one threshold.
     */
    private static final int FIRST_UNSENT_CONVSEQID = 2147418112;

    public static final int TYPING_EVENT_EXPIRATION_TIME_MS = 9000;

    protected static final long serialVersionUID = 8L;

    @Nonnull
    protected EventList events = new EventList();
    @Nullable
    protected List<TypingEvent> typingEvents = new ArrayList<TypingEvent>();
    @Nonnull
    PhoneNumberToContactCache partyContacts = new PhoneNumberToContactCache();
    @Nonnull
    PhoneNumberToContactCache nonPartyContacts = new PhoneNumberToContactCache();

    @Nonnull
    protected HashSet<String> nonPartyContactUris = new HashSet<String>();

    /**
     * If true current user is in the conversation.
     */
    protected boolean isUserInGroupChat = true;

    /**
     * True if content has changed.
     */
    protected boolean changed = false;

    /**
     * If not -1 then there are chat messages that have not been loaded and this indicates the the first SeqId that has
     * no been loaded.
     */
    protected int loadMore = Integer.MAX_VALUE;

    /**
     * The SeqId of the latest ChatEvent that has been returned as viewed by the server.
     */
    protected int lastReadConvSeqId = 0;

    /**
     * Indicates if the server returned failure of creating group chat.
     */
    protected boolean failedToCreateGroupChat = false;

    /**
     * Indicates the error message that was returned from the server.
     */
    protected String failedToCreateGroupChatErrorMessage = "";

    /**
     * The date that the group chat was created.
     */
    protected AsnSystemTime creationDate = AsnDateUtil.getAsnSystemTime(new Date());

    /**
     * The connection identifier for this chat.
     */
    @Nullable
    protected String id;

    /**
     * The current users sip uri.
     */
    @Nullable
    protected String mySip;

    /**
     * The chat conversation
     */
    @Nullable
    protected AsnChatConversation conversation;

    public ChatWrapper() {
        // This conversation has a sequence id of -1, so the first conversation event replaces it
        // completely.
        mySip = null;
        conversation = new AsnChatConversation();
        conversation.setIConvSequenceID(-1);
    }

    /**
     * Copy constructor
     * 
     * @param chatWrapper The ChatWrapper to copy
     */
    public ChatWrapper(@Nonnull final ChatWrapper chatWrapper) {
        // The event list, typing events, contact caches and the non-party URI set are shared with
        // the source, not copied, so a change through either wrapper shows in both. loadMore,
        // lastReadConvSeqId, isUserInGroupChat and changed are not copied and start with their
        // defaults.
        super(chatWrapper);
        mySip = chatWrapper.mySip;
        // A source built with the no-argument constructor has no sip, so this check fails for it.
        UniversalAssert.check(!StringUtils.isNullOrEmpty(mySip));
        id = chatWrapper.id;
        conversation = chatWrapper.conversation;
        events = chatWrapper.events;
        typingEvents = chatWrapper.typingEvents;
        partyContacts = chatWrapper.partyContacts;
        nonPartyContacts = chatWrapper.nonPartyContacts;
        nonPartyContactUris = chatWrapper.nonPartyContactUris;
        creationDate = chatWrapper.creationDate;
    }

    public ChatWrapper(@Nullable final String sip, @Nullable final AsnChatEvent chatEvent) {
        mySip = sip;
        UniversalAssert.check(!StringUtils.isNullOrEmpty(mySip));
        // The conversation is taken from the event only if the event carries one. Otherwise it
        // stays null.
        add(chatEvent);
    }

    public ChatWrapper(@Nonnull final String sip, @Nonnull final ContactWrapper contact) {
        set(contact);
        mySip = sip;
        UniversalAssert.check(!StringUtils.isNullOrEmpty(mySip));
        conversation = new AsnChatConversation();
        conversation.setIConvSequenceID(-1);
        // A one-to-one chat starts with exactly two parties: the current user first, then the
        // contact.
        conversation.setAsnChatParties(new AsnChatParties());
        conversation.setIConversationType(AsnConversationType.ONE_TO_ONE.getValue());

        final AsnChatParty myParty = new AsnChatParty();
        myParty.setU8sContactURI(sip);

        final AsnChatParty remoteParty = new AsnChatParty();
        remoteParty.setU8sContactURI(StringUtils.getNonnull(contact.getSipUri()));
        conversation.getAsnChatParties().add(myParty);
        conversation.getAsnChatParties().add(remoteParty);
    }

    public ChatWrapper(@Nonnull final String sip, @Nonnull final String connectionId) {
        mySip = sip;
        UniversalAssert.check(!StringUtils.isNullOrEmpty(mySip));
        // The connection id is reduced to its conversation id part. The group chat constructor
        // stores its id unchanged.
        id = translateConnectionIdToConversationId(connectionId);
    }

    public ChatWrapper(@Nonnull final String sip, @Nonnull final String connectionId, @Nonnull final Collection<ContactWrapper> contacts,
            @Nonnull final String name) {
        // This id is stored as given, unlike in the connection id constructors.
        id = connectionId;
        mySip = sip;
        UniversalAssert.check(!StringUtils.isNullOrEmpty(mySip));
        conversation = new AsnChatConversation();
        conversation.setIConvSequenceID(-1);
        conversation.setAsnChatParties(new AsnChatParties());
        conversation.setIConversationType(AsnConversationType.MULTI_USER.getValue());
        final AsnChatParty myParty = new AsnChatParty();
        myParty.setU8sContactURI(sip);
        conversation.getAsnChatParties().add(myParty);
        for (final ContactWrapper contact : contacts) {
            final AsnChatParty remoteParty = new AsnChatParty();
            remoteParty.setU8sContactURI(StringUtils.getNonnull(contact.getSipUri()));
            conversation.getAsnChatParties().add(remoteParty);
        }
        if (!StringUtils.isNullOrEmpty(name)) {
            conversation.setU8sConversationName(name);
        }
        // now go update the contact cache
        partyContacts.addContactsToLookup(contacts);
        // A new group chat starts with no former members.
        nonPartyContacts.clear();
        nonPartyContactUris.clear();
    }

    /**
     * Creates a chat wrapper containing only the most recent 20 events.
     * 
     * @param chatWrapper The chatWrapper to wrapp
     * @return The lightweight version of chatWrapper
     */
    public static ChatWrapper generateLightChatWrapper(@Nonnull final ChatWrapper chatWrapper) {
        return generateLightChatWrapper(chatWrapper, (AsnChatEvent) null);
    }

    /**
     * Creates a chat wrapper containing only the most recent 20 events.
     * 
     * @param chatWrapper The chatWrapper to wrapp
     * @param addEvent The event to add
     * @return The lightweight version of chatWrapper
     */
    public static ChatWrapper generateLightChatWrapper(@Nonnull final ChatWrapper chatWrapper, @Nullable final AsnChatEvent addEvent) {
        // The added event counts toward the limit of 20. The rest are taken newest first.
        final EventList lightEvents = new EventList();
        if (addEvent != null) {
            lightEvents.add(addEvent);
        }
        final Iterator<AsnChatEvent> iter = chatWrapper.events.descendingIterator();
        while (iter.hasNext() && lightEvents.size() < 20) {
            lightEvents.add(iter.next());
        }
        return generateLightChatWrapper(chatWrapper, lightEvents);
    }

    /**
     * 
     * Creates a chat wrapper containing only the events specified
     * 
     * @param chatWrapper The original chat wrapper object on which the light version will be based.
     * @param lightEvents The events to add to the chatwrapper
     * @return The lightweight version of chatWrapper
     */
    private static ChatWrapper generateLightChatWrapper(@Nonnull final ChatWrapper chatWrapper, @Nonnull final EventList lightEvents) {
        final ChatWrapper wrapper = new ChatWrapper(chatWrapper);
        // The light copy gets its own event list and typing list, but it still shares the contact
        // caches and the conversation with the original.
        wrapper.typingEvents = new ArrayList<ChatWrapper.TypingEvent>();
        wrapper.events = lightEvents;
        return wrapper;
    }

    /**
     * Copy constructor with changed id
     * 
     * @param chatWrapper The ChatWrapper to copy
     * @param connectionId The new connection id
     */
    public ChatWrapper(@Nonnull final ChatWrapper chatWrapper, @Nullable final String connectionId) {
        this(chatWrapper);
        this.id = connectionId;
    }

    /**
     * Copy constructor with added additional event
     * 
     * @param chatWrapper The ChatWrapper to copy
     * @param chatEvent The additional ChatState event
     */
    public ChatWrapper(@Nonnull final ChatWrapper chatWrapper, @Nonnull final AsnChatEvent chatEvent) {
        this(chatWrapper);
        // Fresh lists replace the shared ones from the copy constructor, so adding the event does
        // not change the source wrapper.
        events = new EventList();
        typingEvents = new ArrayList<TypingEvent>();
        add(chatEvent);
    }

    /**
     * Constructor
     * 
     * @param sip The SIP address (also known as SIP URI) of the current user
     * @param connectionId The connection id of this chat
     * @param contact A contact to add to this chat wrapper
     */
    public ChatWrapper(@Nonnull final String sip, @Nonnull final String connectionId, @Nonnull final ContactWrapper contact) {
        this(sip, contact);
        this.id = translateConnectionIdToConversationId(connectionId);
    }

    /**
     * 
     * Constructor
     * 
     * @param sip The SIP address (also known as SIP URI) of the current user
     * @param contacts A list of the contacts to add to this chat wrapper
     * @param name The name of the chat conversation
     */
    public ChatWrapper(@Nonnull final String sip, @Nonnull final Collection<ContactWrapper> contacts, @Nonnull final String name) {
        this(sip, UUID.randomUUID().toString(), contacts, name);
    }

    /**
     * 
     * Finds the contact for the number or sip specified.
     * 
     * @param numberOrSip The phone number or sip to find
     * @return The ContactWrapper that matches numberOrSip or null if no matching contact is associated with this
     *         ChatWrapper
     */
    @Nullable
    public ContactWrapper getContactFor(@Nonnull final String numberOrSip) {
        final ContactWrapper wrapper = partyContacts.findFirstContactByPhoneNumberOrSip(numberOrSip);
        return wrapper == null ? nonPartyContacts.findFirstContactByPhoneNumberOrSip(numberOrSip) : wrapper;
    }

    /**
     * 
     * @param sip The sip address to check
     * @return True if sip represents the current user
     */
    public boolean isMe(@Nonnull final String sip) {
        // The sender matches when it ends with mySip. Example: "sip:alice@host" matches mySip
        // "alice@host". getRemoteParties compares for exact equality instead.
        return !StringUtils.isNullOrEmpty(mySip) && sip.endsWith(mySip);
    }

    /**
     * 
     * Is the event from me?
     * 
     * @param event Event to check if is from me
     * @return True if event is from me
     */
    public boolean isMe(@Nonnull final AsnChatEvent event) {
        return event.getU8sSenderURI() != null && isMe(event.getU8sSenderURI());
    }

    /**
     * 
     * @return The sip address that represents the current user.
     */
    @Nullable
    public String getMySip() {
        return mySip;
    }

    protected void setMySip(@Nonnull final String sip) {
        mySip = sip;
    }

    /**
     * 
     * @return The id associated with this chat wrapper or null if no id has been set or discovered.
     */
    @Nullable
    public String getId() {
        // prefer the conversation id; if we haven't received the conversation id yet use the connection id.
        return getConversationId() != null ? getConversationId() : id;
    }

    protected void setId(@Nullable final String id) {
        this.id = id;
    }

    /**
     * 
     * @return The conversation object associated with this chat wrapper or null if not conversation has been set.
     */
    @Nullable
    public AsnChatConversation getConversation() {
        return conversation;
    }

    protected void setConversation(@Nonnull final AsnChatConversation conv) {
        conversation = conv;

        // get the whole list to calulate
        isUserInGroupChat = getParties().size() == getRemoteParties().size() ? false : true;
    }

    protected void setConversation(@Nonnull final AsnChatEvent chatEvent) {
        final AsnChatConversation conv = new AsnChatConversation();
        // The sequence id stays at -1 when the event has no conversation payload, so the next
        // conversation event replaces this one completely.
        conv.setIConvSequenceID(-1);
        conv.setU8sConversationID(chatEvent.getU8sConversationID());
        final AsnChatEventConversation convEvent = chatEvent.getAsnChatConversation();
        if (convEvent != null) {
            conv.setIConvSequenceID(chatEvent.getIConvSequenceID());
            if (convEvent.getAsnChatParties() != null) {
                conv.setAsnChatParties(convEvent.getAsnChatParties());
            }
            if (convEvent.getIConversationType() != null) {
                conv.setIConversationType(convEvent.getIConversationType());
            }
            if (convEvent.getU8sConversationName() != null) {
                conv.setU8sConversationName(convEvent.getU8sConversationName());
            }
        }

        setConversation(conv);
    }

    /**
     * Updates the local conversation object with the changes included in chatEvent
     * 
     * @param chatEvent The ChatEvent containing the changes.
     */
    protected void updateConversation(@Nonnull final AsnChatEvent chatEvent) {
        if (conversation == null) {
            setConversation(chatEvent);
            return;
        }
        final AsnChatEventConversation convEvent = chatEvent.getAsnChatConversation();
        if (convEvent != null) {
            conversation.setIConvSequenceID(chatEvent.getIConvSequenceID());

            if (!StringUtils.isNullOrEmpty(convEvent.getU8sConversationName())) {
                conversation.setU8sConversationName(convEvent.getU8sConversationName());
            }

            if (isStatusMessageAdded(chatEvent)) {
                // Only users named both in the modified list and in the event's party list are
                // added, and a URI that is already present is not added twice.
                if (chatEvent.getAsnChatConversation().getU8sUsersModified() != null
                        && chatEvent.getAsnChatConversation().getAsnChatParties() != null) {
                    // we are adding one or more users to the conversation.
                    for (final String sip : chatEvent.getAsnChatConversation().getU8sUsersModified()) {
                        for (final AsnChatParty remoteParty : chatEvent.getAsnChatConversation().getAsnChatParties()) {
                            if (remoteParty.getU8sContactURI().equals(sip)) {
                                // found it! now check if we've already added this exact party
                                boolean alreadyAdded = false;
                                for (final AsnChatParty party : conversation.getAsnChatParties()) {
                                    if (party.getU8sContactURI().equals(sip)) {
                                        // we found it!
                                        alreadyAdded = true;
                                        // don't add the party
                                        break;
                                    }
                                }
                                if (!alreadyAdded) {
                                    // add the party
                                    conversation.getAsnChatParties().add(remoteParty);
                                }
                                break;
                            }
                        }
                    }
                }
            } else if (isStatusMessageDeleted(chatEvent)) {
                if (chatEvent.getAsnChatConversation().getU8sUsersModified() != null) {
                    // we are removing one or more users from the conversation.
                    for (final String sip : chatEvent.getAsnChatConversation().getU8sUsersModified()) {
                        // The loop breaks right after the removal, so the list is not iterated
                        // again after it changes.
                        for (final AsnChatParty remoteParty : conversation.getAsnChatParties()) {
                            if (remoteParty.getU8sContactURI().equals(sip)) {
                                // found it! now remove the party
                                conversation.getAsnChatParties().remove(remoteParty);

                                // we need to update the non conference contacts list
                                for (final ContactWrapper contact : partyContacts.findContactsByPhoneNumberOrSip(sip)) {
                                    partyContacts.removeContactFromLookup(contact);
                                    nonPartyContactUris.add(sip);
                                    nonPartyContacts.addContactToLookup(contact);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // If no party matches mySip, all parties are remote and the user counts as having
            // left.
            isUserInGroupChat = getParties().size() == getRemoteParties().size() ? false : true;

        }

    }

    /**
     * Indicates if an error occurred.
     * 
     * @param chatEvent The chat event to check for errors.
     * @return true if an error occurred.
     */
    public boolean errorOccurred(@Nonnull final AsnChatEvent chatEvent) {
        return chatEvent.getIError() != null;
    }

    /**
     * 
     * @param chatEvent The chat event to assess.
     * @param fileTransferWrapper A file transfer object associated with this chat event or null if one is not specified.
     * @return The delivery status for the specified chat event.
     */
    public DeliveryStatus getDeliveryStatus(@Nonnull final AsnChatEvent chatEvent, @Nullable final FileTransferWrapper fileTransferWrapper) {
        if (isMe(chatEvent) && isVisibleInOutMessage(chatEvent)) {
            // && binds tighter than ||: a file transfer counts as an error if it has no wrapper,
            // or if its upload is still needed while its status is PENDING.
            if (isFileTransferMessage(chatEvent)
                    && (fileTransferWrapper == null || fileTransferWrapper.needsToBeUploaded()
                            && fileTransferWrapper.getTransferStatus() == FileTransferWrapper.TransferStatus.PENDING)) {
                return DeliveryStatus.ERROR;
            } else if (errorOccurred(chatEvent)) {
                return DeliveryStatus.ERROR;
            } else if (isPendingMessage(chatEvent)) {
                return DeliveryStatus.PENDING;
            } else if (isReadMessage(chatEvent)) {
                return DeliveryStatus.READ;
            } else if (isDeliveredMessage(chatEvent)) {
                return DeliveryStatus.DELIVERED;
            } else {
                return DeliveryStatus.SENT;
            }
        } else {
            // Incoming messages and status events always report UNKNOWN.
            return DeliveryStatus.UNKNOWN;
        }
    }

    /**
     * 
     * @return the International SIP representations of the conversation parties.
     */
    @Nonnull
    public AsnChatParties getParties() {
        final AsnChatConversation conv = conversation;
        return conv != null ? conv.getAsnChatParties() : new AsnChatParties();
    }

    /**
     * 
     * @return the International SIP representations of the conversation parties other then the current user.
     */
    @Nonnull
    public AsnChatParties getRemoteParties() {
        final AsnChatParties remoteParties = new AsnChatParties();
        // Without mySip, no parties are reported as remote.
        if (mySip != null) {
            for (final AsnChatParty party : getParties()) {
                // make sure the party is not me.
                if (!party.getU8sContactURI().equals(mySip)) {
                    remoteParties.add(party);
                }
            }
        }
        return remoteParties;
    }

    /**
     * 
     * @return the conversation identifier for this chat.
     */
    @Nullable
    public String getConversationId() {
        final AsnChatConversation conv = conversation;
        // An empty conversation id counts as not received yet, and the connection id is used
        // instead.
        return conv != null && !conv.getU8sConversationID().isEmpty() ? conversation.getU8sConversationID() : id;
    }

    /**
     * Generate a new chat event with the information contained in this chat wrapper object.
     * 
     * @param sip The SIP address (also known as SIP URI) of the current user
     * @param seqId The sequence id.
     * 
     * @return The new chat event.
     */
    @Nonnull
    public AsnChatEvent generateChatEvent(@Nullable final String sip, final int seqId) {
        final AsnChatEvent chatEvent = new AsnChatEvent();

        final AsnChatEventMessage chatMessage = new AsnChatEventMessage();
        if (seqId != -1) {
            // A sequence id of -1 means no reply. An id with no stored event is ignored the same
            // way.
            final AsnChatEvent replyEvent = get(seqId);
            if (replyEvent != null) {
                AsnUtils.setAsnReplyToEventOfAsnChatEventMessage(chatMessage, replyEvent);
            }
        }

        chatEvent.setAsnChatMessage(chatMessage);

        chatEvent.setU8sSenderURI(sip);

        chatEvent.setAsnCreateTime(AsnDateUtil.getAsnSystemTimeWithDelta(new Date()));
        chatEvent.setU8sConversationID(StringUtils.getNonnull(getConversationId()));
        chatEvent.setIConvSequenceID(nextSequenceId());

        // Integer.MAX_VALUE marks the event as generated locally, which isGeneratedMessage and
        // isPendingMessage test.
        chatEvent.setIGlobTransactionID(Integer.MAX_VALUE);

        return chatEvent;
    }

    /**
     * Add the given ChatEvent to the list of ChatEvents. If the ChatEvent already exists in the list of ChatEvents then
     * the two ChatEvents will be merged and the existing ChatEvent will be updated.
     * 
     * @param chatEvent The ChatEvent to add.
     * @return true if ChatEvent was added or merged or its conversation was processed
     */
    protected boolean add(@Nullable final AsnChatEvent chatEvent) {
        boolean result = false;

        // DELETE operations
        boolean existingRemoved = false;

        // APPEND operations
        boolean appended = false;

        // This is set even when chatEvent is null, and then false is returned.
        changed = true;

        if (chatEvent != null) {
            // Deleted messages and retransmit errors do not go into the list; the else branch
            // removes any stored event that matches them.
            if (!isDeletedMessage(chatEvent) && !isRetransmitError(chatEvent)) {
                // i would think that all size status messages would always have a conversation object.
                if (chatEvent.getAsnChatConversation() != null) {
                    // add or update the conversation field.
                    setOrUpdateConversation(chatEvent);
                    // the conversation has been processed
                    existingRemoved = true;

                    // update the event list.
                    // APPEND operation
                    if (isGroupChat() && isStatusMessage(chatEvent)) {
                        // add the new chat event.
                        appended = true;

                        // we need to get the crossrefid out of this event or it won't be garbage collected.
                        chatEvent.setU8sEventCrossRefID("");

                        // Status events are kept in the list only for group chats. For one-to-one
                        // chats they only update the conversation.
                        events.add(chatEvent);
                    }
                } else {
                    // check if the seqId exists in the events list.
                    AsnChatEvent event1 = events.get(chatEvent.getIConvSequenceID());
                    if (event1 == null) {
                        // the seqId doesn't exist as yet, so check if the crossref id exists in the events list
                        event1 = events.get(chatEvent.getU8sEventCrossRefID());
                        if (event1 != null) {
                            // UPDATE the map
                            // DELETE operation
                            events.remove(event1);
                            // APPEND operation
                            event1.setIConvSequenceID(chatEvent.getIConvSequenceID());
                            events.add(event1);
                        }
                    }

                    // if we found a matching event then merge the two chatEvents
                    if (event1 != null) {
                        merge(event1, chatEvent);
                        // we need to get the crossrefid out of this event or it won't be garbage collected.
                        event1.setU8sEventCrossRefID("");
                        // we found the event and merged it into the existing one
                        existingRemoved = true;
                    }

                    // we didn't find an update
                    if (!existingRemoved && !chatEvent.getBUpdate()) {
                        // add the ChatEvent to our list of ChatEvents
                        events.add(chatEvent);
                        // if everything is good append completed
                        appended = true;
                    }
                }

                // Senders and modified users who have no contact in either cache are recorded, so
                // their contacts can be looked up later even though they are no longer parties.
                if (appended && isGroupChat()) {
                    // go and update the contact wrappers.
                    if (isVisibleInOutMessage(chatEvent) && chatEvent.getU8sSenderURI() != null && getContactFor(chatEvent.getU8sSenderURI()) == null) {
                        nonPartyContactUris.add(chatEvent.getU8sSenderURI());
                    } else if (isStatusMessage(chatEvent) && chatEvent.getAsnChatConversation().getU8sUsersModified() != null) {
                        // we may be deleting the current user from the groupchat conversation. If so we need to keep the contact.
                        for (final String uri : chatEvent.getAsnChatConversation().getU8sUsersModified()) {
                            if (getContactFor(uri) == null) {
                                nonPartyContactUris.add(uri);
                            }
                        }
                    }
                }

                // && binds tighter than ||, so sequence ids 0 and 1 always end loading, and any
                // other id ends it only when it is a visible message at or below loadMore. A
                // non-visible event with a higher id only lowers the marker. Example: loadMore
                // MAX_VALUE, hidden event 40 gives 40; hidden event 30 gives 30; visible event 35
                // leaves 30; visible event 25 gives -1.
                if (chatEvent.getIConvSequenceID() == 0 || chatEvent.getIConvSequenceID() == 1 || chatEvent.getIConvSequenceID() <= loadMore && isVisibleMessage(chatEvent)) {
                    loadMore = -1;
                } else if (chatEvent.getIConvSequenceID() > 1 && chatEvent.getIConvSequenceID() < loadMore) {
                    loadMore = chatEvent.getIConvSequenceID();
                }
            } else {
                // it is a deleted message so delete any record of it
                remove(chatEvent);
            }

            result = appended || existingRemoved;
        }
        return result;
    }

    /**
     * Removes chat events based on transaction ID for db scheduler. This removes all sent events with a transactionID
     * below the provided ID.
     * 
     * @param transactionId The highest transaction id.
     * @return EventList Containing events that were removed.
     */
    @Nonnull
    protected EventList removeEventsDBMaintanance(final int transactionId) {
        final EventList deleteEvents = new EventList();
        final EventList newEvents = new EventList();
        // build new lists instead of modifying the events while iterating over them
        for (final AsnChatEvent event : events) {
            // Only visible in/out messages up to transactionId are removed. Generated messages
            // carry Integer.MAX_VALUE, so they stay unless transactionId is Integer.MAX_VALUE.
            // Example: transactionId 100 removes a message with 90 and keeps one with 101.
            if (!isVisibleInOutMessage(event) || !(event.getIGlobTransactionID() <= transactionId)) {
                newEvents.add(event);
            } else {
                deleteEvents.add(event);
            }
        }

        if (deleteEvents.size() > 0) {
            changed = true;
            events = newEvents;
        }

        return deleteEvents;
    }

    /**
     * Removes all chat events with a sequence id below the provided ID.
     * 
     * @param seqId The highest sequence id.
     * @return EventList Containing events that were removed.
     */
    @Nonnull
    protected EventList removeEvents(final int seqId) {
        final EventList deleteEvents = new EventList();
        final EventList newEvents = new EventList();
        // build new lists instead of modifying the events while iterating over them
        for (final AsnChatEvent event : events) {
            // Locally numbered events are removed too once seqId reaches their range.
            if (!(event.getIConvSequenceID() <= seqId)) {
                newEvents.add(event);
            } else {
                deleteEvents.add(event);
            }
        }
        if (deleteEvents.size() > 0) {
            changed = true;
            events = newEvents;
        }
        return deleteEvents;
    }

    /**
     * Removes one event specified by the indicator sequence id.
     * 
     * @param seqId The sequence id.
     * @return AsnChatEvent The removed AsnChatEvent or null
     */
    @Nullable
    protected AsnChatEvent removeEvent(final int seqId) {
        changed = true;
        return events.remove(seqId);
    }

    /**
     * @return True if there are older chat events still to be loaded.
     */
    public boolean loadMore() {
        // Both -1 (everything loaded) and 1 report no more to load. The initial MAX_VALUE reports
        // true.
        return loadMore > 1;
    }

    /**
     * @return The sequence ID of the event indicating the end of the to be loaded chat events.
     */
    public int getLoadMoreSeqId() {
        return loadMore;
    }

    protected void setLoadMoreSeqId(final int sequenceId) {
        loadMore = sequenceId;
    }

    /**
     * sets the last read conversation sequence ID. This is used to keep track of un-read vs. read messages.
     * 
     * @param lastReadConvSeqId The last read conversation sequence ID
     * @return A boolean which confirms if the value has been updated
     */
    protected Boolean setLastReadConvSeqId(final int lastReadConvSeqId) {
        // The marker only moves forward, never into the local id range, and only to an event held
        // in the list. Example: at 10, a call with 12 succeeds only if event 12 is present.
        if ((this.lastReadConvSeqId < lastReadConvSeqId) && (lastReadConvSeqId < FIRST_UNSENT_CONVSEQID)) {
            final AsnChatEvent event = events.get(lastReadConvSeqId);

            if (event != null) {
                this.lastReadConvSeqId = lastReadConvSeqId;
                return true;
            }
        }

        return false;

    }

    /**
     * 
     * @param chatEvent The chat event holding the new or updated chat conversation.
     */
    protected void setOrUpdateConversation(@Nonnull final AsnChatEvent chatEvent) {
        // if this is not a conversation status change and only a chat add or update there is no need for the following
        // code.
        if (chatEvent.getAsnChatConversation() != null) {

            // A deleted conversation drops every stored event before the conversation itself is
            // updated.
            if (isDeletedConversation(chatEvent)) {
                if (!events.isEmpty()) {
                    events.clear();
                }
            }

            // A conversation whose sequence id is negative is a placeholder made by a constructor,
            // and it is replaced completely. Otherwise an event is applied only when its sequence
            // id is not older than the current one, so a late event cannot roll the conversation
            // back.
            if (conversation == null || conversation.getIConvSequenceID() < 0) {
                setConversation(chatEvent);
            } else if (conversation.getIConvSequenceID() <= chatEvent.getIConvSequenceID()) {
                updateConversation(chatEvent);
            }
        }
    }

    /**
     * @return The first positive sequence id of a non-generated event, the load more sequence id if there are no
     *         events, or null if nothing has been loaded yet.
     */
    @Nullable
    public Integer lastSeqId() {
        // Events with local ids or generated transaction ids are skipped. If none qualify, the
        // result is 0, not null.
        Integer result = 0;

        if (events.isEmpty()) {
            // MAX_VALUE means nothing has been loaded yet, and null is returned. Otherwise the
            // load more marker stands in for the missing events.
            if (loadMore == Integer.MAX_VALUE) {
                result = null;
            } else {
                result = loadMore;
            }
        } else {
            for (final AsnChatEvent event : events) {
                if (event.getIConvSequenceID() > 0 && !isGeneratedMessage(event)) {
                    result = event.getIConvSequenceID();
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Merge the two succeeding chat events
     * 
     * @param existing The existing event.
     * @param update The event that updates the existing event.
     */
    protected void merge(@Nonnull final AsnChatEvent existing, @Nonnull final AsnChatEvent update) {
        // The sender is read before the merge, so an update without a sender cannot wipe out a
        // known sender.
        final String senderUri = StringUtils.isNullOrEmpty(existing.getU8sSenderURI()) ? update.getU8sSenderURI() : existing.getU8sSenderURI();

        final Integer seqId = existing.getIConvSequenceID();

        MergeUtil.INSTANCE.merge(existing, update);

        // A merge result of 0 means the update carried no sequence id, so the earlier id is
        // restored.
        if (existing.getIConvSequenceID() == 0) {
            // if this seqId is 0 then we shouldn't reset it. We wanted to give a timestamp but not necessarily a
            // sequence id.
            existing.setIConvSequenceID(seqId);
        }

        existing.setU8sSenderURI(senderUri);

    }

    protected boolean hasChanged() {
        // Reading the flag resets it, so each change is reported once.
        final boolean changed = this.changed;
        this.changed = false;
        return changed;
    }

    /**
     * 
     * @return The next the next sequence ID in this chat wrapper.
     */
    public int nextSequenceId() {
        final AsnChatEvent last = events.isEmpty() ? null : events.last();

        // Numbering continues only when the last event already carries a local id; otherwise it
        // restarts at the first unsent id. Example: last event 2147418115 gives 2147418116; last
        // event 500, or no events, gives 2147418112.
        return last != null && last.getIConvSequenceID() >= FIRST_UNSENT_CONVSEQID ? last.getIConvSequenceID() + 1 : FIRST_UNSENT_CONVSEQID;
    }

    /**
     * Removes the event from the events.
     * 
     * @param chatEvent The event to remove.
     */
    protected void remove(@Nonnull final AsnChatEvent chatEvent) {
        events.remove(chatEvent);
    }

    /**
     * 
     * @return An unmodifiable collection of all the events in the chat wrapper object.
     */
    @Nonnull
    public Collection<AsnChatEvent> getEvents() {
        return Collections.<AsnChatEvent> unmodifiableCollection(events);
    }

    public int getEventsCount() {
        return events.size();
    }

    @Override
    public boolean equals(final Object object) {
        boolean result = this == object;
        // A one-to-one chat may be equal to a plain contact through ContactWrapper.equals. Group
        // chats are matched only by id.
        if (!result && !isGroupChat()) {
            // see if the super felt the contacts to be equal.
            result = super.equals(object);
        }
        if (!result && object instanceof ChatWrapper) {
            final ChatWrapper wrapper = (ChatWrapper) object;
            // A local id matches either the other wrapper's resolved id or its raw connection id.
            if (id != null) {
                if (id.equals(wrapper.getId()) || id.equals(wrapper.id)) {
                    result = true;
                }
            } else if (getId() != null && getId().equals(wrapper.getId())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 
     * @return True if we have unread incoming messages for this chat wrapper
     */
    public boolean hasUnreadIncomingMessages() {
        boolean result = false;

        // go backwards over the list of chat messages.
        final Iterator<AsnChatEvent> iter = events.descendingIterator();
        while (iter.hasNext()) {
            final AsnChatEvent event = iter.next();

            // Is this a visible message?
            if (isVisibleInOutMessage(event)) {
                // Is there an unread incoming message?

                if (!isMe(event) && !isReadMessage(event) && event.getIConvSequenceID() > lastReadConvSeqId) {
                    result = true;
                }
                break;
            }
        }

        return result;
    }

    /**
     * @return the number of unread incoming messages
     */
    public int getUnreadIncomingMessagesCount() {
        int countUnreadIncomingMessages = 0;

        // go backwards over the list of chat messages.
        final Iterator<AsnChatEvent> iter = events.descendingIterator();
        while (iter.hasNext()) {
            final AsnChatEvent event = iter.next();

            // This count ignores lastReadConvSeqId and relies only on the read flag of each
            // message.
            if (!isMe(event) && !isReadMessage(event) && isVisibleInOutMessage(event)) {
                countUnreadIncomingMessages++;
            }
        }

        return countUnreadIncomingMessages;
    }

    @Override
    public int hashCode() {
        // equals can match by contact or by raw connection id, so no id based hash agrees with it.
        return 0;
    }

    /**
     * Update the typing status for this chat wrapper.
     * 
     * @param status The user status to update.
     * 
     * @return True if the status changed.
     */
    protected boolean userStatusUpdate(@Nonnull final AsnChatUserStatusArgument status) {
        boolean statusChanged = false;
        if (mySip != null && mySip.equals(status.getU8sSenderURI())) {
            // this is us. Don't do anything
        } else if (status.getBUserTyping() != null && status.getBUserTyping()) {
            // the user is typing.
            if (getTypingEvent(status.getU8sSenderURI()) == null) {
                // we don't have a typing event for this person. Add it.
                addTypingEvent(status.getU8sSenderURI());
                statusChanged = true;
                changed = true;
            } else {
                // we have a typing event. Just update the date.
                final TypingEvent event = getTypingEvent(status.getU8sSenderURI());
                if (event != null) {
                    event.setEventDate(new Date());
                }
            }
        } else {
            // The user is not typing.
            removeTypingEvent(status.getU8sSenderURI());
            changed = true;
            statusChanged = true;
        }

        return statusChanged;
    }

    protected void addTypingEvent(@Nonnull final String sip) {
        final TypingEvent event = new ChatWrapper.TypingEvent(sip, new Date());
        // The list may have been set to null by clearTypingEvents.
        if (typingEvents == null) {
            typingEvents = new ArrayList<ChatWrapper.TypingEvent>();
        }
        typingEvents.add(event);
    }

    /**
     * The sip has stopped typing. Remove the event
     * 
     * @param sip The sip address of the user who stopped typing.
     */
    protected void removeTypingEvent(@Nonnull final String sip) {
        if (typingEvents == null) {
            return;
        }
        for (final TypingEvent typingEvent : typingEvents) {
            if (typingEvent.getU8sSenderURI() != null && typingEvent.getU8sSenderURI().equals(sip)) {
                // The loop breaks right after the removal, so the list is not iterated again after
                // it changes.
                typingEvents.remove(typingEvent);
                break;
            }
        }
    }

    /**
     * clear the content of all the typing events. Use only when hard resetting the ui.
     */
    protected void clearTypingEvents() {
        // The list becomes null rather than empty. addTypingEvent creates it again, and every
        // reader checks for null.
        typingEvents = null;
    }

    /**
     * Returns the typing event for the remote party, or null if there isn't a typing event for the remote party.
     * 
     * @param sip The sip address to search for.
     * @return An event stating the user who is typing, or null if none was found.
     */
    @Nullable
    public TypingEvent getTypingEvent(@Nonnull final String sip) {
        if (typingEvents == null) {
            return null;
        }
        for (final TypingEvent typingEvent : typingEvents) {
            if (typingEvent.getU8sSenderURI() != null && typingEvent.getU8sSenderURI().equals(sip)) {
                return typingEvent;
            }
        }
        return null;
    }

    /**
     * 
     * @return true if the latest typing event hasn't expired
     */
    public boolean hasTypingEvents() {
        if (typingEvents == null || typingEvents.isEmpty()) {
            return false;
        } else {
            // Only the most recently added typing event is checked for expiry.
            return !typingEvents.get(typingEvents.size() - 1).hasExpired();
        }
    }

    /**
     * 
     * @return a list of contacts who are currently typing.
     */
    @Nonnull
    public List<ContactWrapper> getTypingContacts() {
        if (typingEvents == null || typingEvents.isEmpty()) {
            return Collections.emptyList();
        }
        final List<ContactWrapper> contacts = new ArrayList<ContactWrapper>();
        for (final TypingEvent event : typingEvents) {
            if (event.getU8sSenderURI() != null) {
                final ContactWrapper contactWrapper = getContactFor(event.getU8sSenderURI());
                if (contactWrapper != null) {
                    contacts.add(contactWrapper);
                }
            }
        }
        return contacts;
    }

    /**
     * Gets a specific ChatEvent for the specified sequence id.
     * 
     * @param seqId The sequence id for which the associated ChatEvent is to be returned.
     * 
     * @return A ChatEvent with the specified sequence id. Maybe null if the sequence id is invalid.
     */
    @Nullable
    public AsnChatEvent get(final int seqId) {
        return events.get(seqId);
    }

    /**
     * 
     * @return The last recorded event for this ChatWrapper.
     */
    @Nullable
    public AsnChatEvent getMostRecentEvent() {
        final AsnChatEvent pendingEvent = getMostRecentPendingEvent();
        final AsnChatEvent sentReceivedEvent = getMostRecentSentReceivedEvent();

        AsnChatEvent mostRecentEvent = null;
        if (sentReceivedEvent == null) {
            mostRecentEvent = pendingEvent;
        } else if (pendingEvent == null) {
            mostRecentEvent = sentReceivedEvent;
        } else {
            Date d1 = getChatDate(sentReceivedEvent);
            if (d1 == null) {
                d1 = new Date(0);
            }

            Date d2 = getChatDate(pendingEvent);
            if (d2 == null) {
                d2 = new Date(0);
            }

            // Missing dates count as the epoch. On equal dates, the sent or received event wins.
            if (d1.compareTo(d2) < 0) {
                mostRecentEvent = pendingEvent;
            } else {
                mostRecentEvent = sentReceivedEvent;
            }
        }
        return mostRecentEvent;
    }

    /**
     * 
     * @return The most recent sent/received event or null if not present.
     */
    @Nullable
    public AsnChatEvent getMostRecentSentReceivedEvent() {
        AsnChatEvent event = null;
        // go backwards over the list of chat messages.
        final Iterator<AsnChatEvent> iter = events.descendingIterator();
        while (iter.hasNext()) {
            final AsnChatEvent tempEvent = iter.next();
            if (isVisibleMessage(tempEvent) && !isPendingMessage(tempEvent)) {
                event = tempEvent;
                break;
            }
        }
        return event;
    }

    /**
     * 
     * @return The most recent pending event or null if not present.
     */
    @Nullable
    public AsnChatEvent getMostRecentPendingEvent() {
        AsnChatEvent event = null;
        // go backwards over the list of chat messages.
        final Iterator<AsnChatEvent> iter = events.descendingIterator();
        while (iter.hasNext()) {
            final AsnChatEvent tempEvent = iter.next();
            if (isVisibleMessage(tempEvent)) {
                // A pending event is returned only when it is the newest visible message. A
                // pending message behind a newer one gives null.
                event = isPendingMessage(tempEvent) ? tempEvent : null;
                break;
            }
        }
        return event;
    }

    /**
     * 
     * @return true if there is at least one visible message for this chat wrapper.
     */
    public boolean isVisible() {
        boolean result = false;

        // go backwards over the list of chat messages.
        final Iterator<AsnChatEvent> iter = events.descendingIterator();
        while (iter.hasNext()) {
            final AsnChatEvent event = iter.next();
            if (isVisibleMessage(event)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Indicates if the chat event represents an error that has occured while retransmitting a message.
     * 
     * @param event The event to assess
     * @return True if event represents a re-transmission error
     */
    public boolean isRetransmitError(@Nonnull final AsnChatEvent event) {
        // These events take the removal path in add, not the append path.
        return event.getIError() != null && event.getIError() == AsnChatResultEnum.INVALIDCROSSREFID.getValue();
    }

    /**
     * Is the conversation deleted?
     * 
     * @param event event containing deleted conversation status
     * @return True if the conversation has been deleted
     */
    public static boolean isDeletedConversation(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatConversation() != null && event.getAsnChatConversation().getBDeleted() != null && event.getAsnChatConversation().getBDeleted();
    }

    /**
     * Is the message deleted?
     * 
     * @param event event containing deleted message status
     * @return True if the message has been deleted
     */
    public static boolean isDeletedMessage(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatMessage() != null && event.getAsnChatMessage().getBDeleted() != null && event.getAsnChatMessage().getBDeleted();
    }

    /**
     * Is message still pending?
     * 
     * @param event the message
     * @return true if pending
     */
    public static boolean isPendingMessage(@Nonnull final AsnChatEvent event) {
        // A message is pending only when it was generated locally, still holds a cross reference
        // id and has a local sequence id. Merging a server answer clears the cross reference id
        // and ends this state.
        return isGeneratedMessage(event) && !event.getU8sEventCrossRefID().isEmpty() && (event.getIConvSequenceID() >= FIRST_UNSENT_CONVSEQID);
    }

    /**
     * Is conversation delivered?
     * 
     * @param event event containing delivered status
     * @return True if the conversation has been delivered
     */
    public static boolean isDeliveredMessage(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatMessage() != null && event.getAsnChatMessage().getAsnDeliverTime() != null;
    }

    /**
     * Has someone read the message?
     * 
     * @param event event containing read status
     * @return True if the conversation has been read
     */
    public static boolean isReadMessage(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatMessage() != null && event.getAsnChatMessage().getBRead() != null && event.getAsnChatMessage().getBRead();
    }

    /**
     * is the message a generated message?
     * 
     * @param event message that were generated.
     * @return true if a generated message
     */
    public static boolean isGeneratedMessage(@Nonnull final AsnChatEvent event) {
        // generateChatEvent marks every local event with this transaction id.
        return event.getIGlobTransactionID() == Integer.MAX_VALUE;
    }

    /**
     * Is the message visible message - can either be an in/out message or a status message!
     * 
     * @param event message to check
     * @return true if event is visible
     */
    public static boolean isVisibleMessage(@Nonnull final AsnChatEvent event) {
        return (isVisibleInOutMessage(event) || isStatusMessage(event)) && !isDeletedMessage(event);
    }

    /**
     * Determines if a chat event is visible for inbound and outbound messaging.
     * 
     * @param event The AsnChatEvent to test for visibility
     * @return If this chat event represents an "in/out" message, then return
     * true, otherwise false
     */
    public static boolean isVisibleInOutMessage(@Nonnull final AsnChatEvent event) {
        return (isChatMessage(event) || isFileTransferMessage(event)) && !isDeletedMessage(event);
    }

    /**
     * Determines if a chat event is a chat message.
     * 
     * @param event The event to test for the chat event status.
     * @return true if a chat event, false if not.
     */
    public static boolean isChatMessage(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatMessage() != null && !StringUtils.isNullOrEmpty(event.getAsnChatMessage().getU8sMessage())
                && !FileTransferWrapper.isValidFileTransferEvent(event);
    }

    /**
     * Contains the chat message.
     * 
     * @param event The event to test for the chat event status.
     * @return the chat message string or empty string if nothing found
     */
    public static String getChatMessage(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatMessage() != null && event.getAsnChatMessage().getU8sMessage() != null ? event.getAsnChatMessage().getU8sMessage() : "";
    }

    /**
     * If this chat event represents a chat event for a file transfer, then return true, otherwise false.
     * 
     * @param event The chat event that we are testing.
     * @return True if chat event represents a file transfer, false if not.
     */
    public static boolean isFileTransferMessage(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatMessage() != null && FileTransferWrapper.isValidFileTransferEvent(event);
    }

    /**
     * Determines if a ChatEvent is a status message (for example join or leave message).
     * 
     * @param event The ChatEvent to test for status message state.
     * @return If this is a status message, then return true, otherwise false.
     */
    public static boolean isStatusMessage(@Nonnull final AsnChatEvent event) {
        // A status event carries no message payload, a non-empty list of modified users, and a
        // modification of ADDED or REMOVED.
        return event.getAsnChatMessage() == null && event.getAsnChatConversation() != null && event.getAsnChatConversation().getU8sUsersModified() != null
                && event.getAsnChatConversation().getU8sUsersModified().size() > 0 && event.getAsnChatConversation().getIChatUserlistModify() != null
                && (event.getAsnChatConversation().getIChatUserlistModify().compareTo(AsnChatUserlistModify.ADDED.getValue()) == 0 || event
                        .getAsnChatConversation().getIChatUserlistModify().compareTo(AsnChatUserlistModify.REMOVED.getValue()) == 0);
    }

    /**
     * Determines if a ChatEvent is a status message that indicates that one or more users have been added to the chat.
     * 
     * @param event The ChatEvent to test for status message state.
     * @return If this is a status message and if the status message indicates that one or more users have been added to
     *         the chat. then return true, otherwise false.
     */
    public static boolean isStatusMessageAdded(@Nonnull final AsnChatEvent event) {
        return isStatusMessage(event) && event.getAsnChatConversation() != null && event.getAsnChatConversation().getIChatUserlistModify() != null
                && event.getAsnChatConversation().getIChatUserlistModify().compareTo(AsnChatUserlistModify.ADDED.getValue()) == 0;
    }

    /**
     * Determines if a ChatEvent is a status message that indicates that one or more users have been deleted from the
     * chat.
     * 
     * @param event The ChatEvent to test for status message state.
     * @return If this is a status message and if the status message indicates that one or more users have been deleted
     *         from the chat. then return true, otherwise false.
     */
    public static boolean isStatusMessageDeleted(@Nonnull final AsnChatEvent event) {
        return isStatusMessage(event) && event.getAsnChatConversation() != null && event.getAsnChatConversation().getIChatUserlistModify() != null
                && event.getAsnChatConversation().getIChatUserlistModify().compareTo(AsnChatUserlistModify.REMOVED.getValue()) == 0;
    }

    /**
     * 
     * @param event The event to test
     * @return True if the event indicates it is a forwarded message
     */
    public static boolean isForwardedMessage(@Nonnull final AsnChatEvent event) {
        return forwardOrigin(event) != null;
    }

    /**
     * 
     * @param event The event to test
     * @return True if the event indicates it is a reply message
     */
    public static boolean isReplyMessage(@Nonnull final AsnChatEvent event) {
        return replyToEvent(event) != null;
    }

    /**
     * 
     * @param event The event to test
     * @return The original sender of a forwarded message or null
     */
    @Nullable
    public static String forwardOrigin(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatMessage() != null ? AsnUtils.getU8sForwardOriginOfAsnChatEventMessage(event.getAsnChatMessage()) : null;
    }

    /**
     * 
     * @param event The event to test
     * @return The event on which a reply was sent or null
     */
    @Nullable
    public static AsnChatEvent replyToEvent(@Nonnull final AsnChatEvent event) {
        return event.getAsnChatMessage() != null ? AsnUtils.getAsnReplyToEventOfAsnChatEventMessage(event.getAsnChatMessage()) : null;
    }

    /**
     * Gets the chat date.
     * 
     * @param chatEvent The chat event from which to get the chat date.
     * 
     * @return The chat date from the ChatEvent.
     */
    @Nonnull
    public static Date getChatDate(@Nonnull final AsnChatEvent chatEvent) {
        final AsnSystemTime time = chatEvent.getAsnCreateTime() != null ? chatEvent.getAsnCreateTime()
                : chatEvent.getAsnChatMessage() != null && chatEvent.getAsnChatMessage().getJournalEntry() != null ? chatEvent.getAsnChatMessage()
                        .getJournalEntry().getStStartTime() : null;

        // With neither a create time nor a journal start time, AsnDateUtil receives null.
        return AsnDateUtil.getDate(time);
    }

    /**
     * Returns true if all of the source ChatParty objects are in the destination ChatParty objects.
     * 
     * @param chatParties The ChatParty objects to find the source ChatParty objects in
     * @return True all of the remote party sips are in the specified set, false otherwise.
     */
    public boolean matchAllParties(@Nonnull final AsnChatParties chatParties) {
        boolean result = true;
        final AsnChatParties currentChatParties = getParties();

        // make sure all new party addresses are in the current chat.
        for (final AsnChatParty chatParty : chatParties) {
            boolean found = false;
            for (final AsnChatParty party : currentChatParties) {
                if (party.getU8sContactURI().equals(chatParty.getU8sContactURI())) {
                    found = true;
                }
            }

            if (!found) {
                result = false;
                break;
            }
        }

        // make sure all current party addresses are in the new chat.
        for (final AsnChatParty party : currentChatParties) {
            boolean found = false;
            for (final AsnChatParty chatParty : chatParties) {
                if (party.getU8sContactURI().equals(chatParty.getU8sContactURI())) {
                    found = true;
                }
            }

            if (!found) {
                result = false;
                break;
            }
        }

        // Either list being empty gives false. Duplicates do not matter. Example: {a, b} against
        // {b, a, a} is true.
        result = !(chatParties.isEmpty() || currentChatParties.isEmpty()) && result;

        return result;
    }

    /**
     * @param addressBookContact Copntact wrapper to check
     * @return true if this chat wrapper needs to have the contact and the party contacts set or updated.
     */
    public boolean needSetChatContactAndPartyContacts(final ContactWrapper addressBookContact) {
        boolean result = false;
        if (isGroupChat()) {
            // A group chat needs a refresh when the cached contact counts differ from the remote
            // parties or from the recorded non-party URIs.
            if (partyContacts.size() != getRemoteParties().size() || nonPartyContacts.size() != nonPartyContactUris.size()) {
                result = true;
            }
        } else {
            // a valid contact is an address book contact; it replaces a current contact that is not valid.
            final boolean isNewContactAddressBookContact = addressBookContact == null || addressBookContact.contact != null
                    && addressBookContact.contact.getBValid() != null && addressBookContact.contact.getBValid();
            final boolean isCurrentContactAddressBookContact = getContact() != null && getContact().getBValid() != null && getContact().getBValid();
            // An address book contact only replaces a current contact that is not one.
            if (getContact() == null || partyContacts.size() == 0 || !isCurrentContactAddressBookContact && isNewContactAddressBookContact) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sets the chat contact and all the party contacts for this chat wrapper.
     * 
     * @param partyContact The chat contact to set.
     * @param partyContacts The list of party contacts to set belonging to the conversation.
     * @param nonPartyContacts The list of contacts to set NOT belonging to the conversation but have previously
     *            contributed to it.
     */
    protected void setChatContactAndPartyContacts(@Nonnull final ContactWrapper partyContact, @Nonnull final List<ContactWrapper> partyContacts,
            @Nonnull final List<ContactWrapper> nonPartyContacts) {
        // blow out whatever members were in previously.
        set(partyContact);
        this.partyContacts.clear();
        for (final ContactWrapper contact : partyContacts) {
            // we should never be adding another chat wrapper
            if (!(contact instanceof ChatWrapper)) {
                this.partyContacts.addContactToLookup(contact);
            }
        }
        this.nonPartyContacts.clear();
        for (final ContactWrapper contact : nonPartyContacts) {
            // we should never be adding another chat wrapper
            if (!(contact instanceof ChatWrapper)) {
                this.nonPartyContacts.addContactToLookup(contact);
            }
        }
        changed = true;
    }

    /**
     * Update the chat contact and party contacts with the specified contact if it is already contained in them.
     * 
     * @param contact The contact with which to update the chat contact and party contacts.
     */
    protected void updateChatContactAndPartyContacts(final ContactWrapper contact) {
        // update the chat contact if it matches this chat wrapper
        if (equals(contact)) {
            set(contact);
            changed = true;
        }

        // set the party contact
        if (!(contact instanceof ChatWrapper)) {
            // A contact is only refreshed in a cache that already holds it. It is never added as a
            // new entry here.
            if (partyContacts.contains(contact)) {
                // we should never be adding another chat wrapper
                partyContacts.addContactToLookup(contact);
                changed = true;
            }
            if (nonPartyContacts.contains(contact)) {
                // we should never be adding another chat wrapper
                nonPartyContacts.addContactToLookup(contact);
                changed = true;
            }
        }
    }

    /**
     * Returns a collection of the contacts that are within the conversation.
     * 
     * @return The conversation contacts.
     */
    @Nonnull
    public PhoneNumberToContactCache getPartyContacts() {
        return partyContacts;
    }

    /**
     * Returns a collection of the contacts that are not within the conversation but have contributed to it.
     * 
     * @return The set of non-conversation contacts.
     */
    @Nonnull
    public PhoneNumberToContactCache getNonPartyContacts() {
        return nonPartyContacts;
    }

    /**
     * Returns a set of sip URIs that point to contacts that are not within the conversation but have contributed to it.
     * 
     * @return The set of non-conversation URIs.
     */
    @Nonnull
    public HashSet<String> getNonPartyContactUris() {
        return nonPartyContactUris;
    }

    @Override
    public String getDisplayName() {
        if ((isGroupChat() || getContact() == null) && conversation != null) {
            if (isGroupChat() && !conversation.getU8sConversationName().isEmpty()) {
                return conversation.getU8sConversationName();
            } else {
                // The TreeSet sorts names and drops duplicates. Example: "Bob", "Alice", "Bob"
                // gives "Alice Bob".
                final Collection<String> contactsDisplayNames = new TreeSet<String>();
                if (!partyContacts.getContacts().isEmpty()) {
                    for (final ContactWrapper remoteWrapper : partyContacts.getContacts()) {
                        contactsDisplayNames.add(remoteWrapper.getDisplayName());
                    }
                } else if (!getRemoteParties().isEmpty()) {
                    for (final AsnChatParty party : getRemoteParties()) {
                        contactsDisplayNames.add(!StringUtils.isNullOrEmpty(party.getU8sDisplayName()) ? party.getU8sDisplayName() : party.getU8sContactURI());
                    }
                }
                final StringBuilder builder = new StringBuilder();
                for (final String name : contactsDisplayNames) {
                    builder.append(name);
                    builder.append(" ");
                }
                return builder.toString().trim();
            }
        } else {
            return super.getDisplayName();
        }
    }

    /**
     * 
     * @param event The event to represent
     * @return A string representing chat event
     */
    @Nonnull
    public String eventDisplayName(@Nonnull final AsnChatEvent event) {
        if (isMe(event)) {
            return "You";
        } else {
            // For a user list change, the first party of the event's own party list is named
            // instead of the sender.
            final String sip = event.getAsnChatConversation() != null && event.getAsnChatConversation().getAsnChatParties() != null
                    && event.getAsnChatConversation().getIChatUserlistModify() != null ? event.getAsnChatConversation().getAsnChatParties().get(0).getU8sContactURI()
                    : event.getU8sSenderURI();

            final ContactWrapper contact = sip != null ? getContactFor(sip) : null;
            return contact != null ? contact.getDisplayName() : ContactWrapper.formatSipAddressForUser(sip);
        }
    }

    @Override
    public String toString() {
        final AsnChatEvent lastEvent = events.isEmpty() ? null : events.last();
        return new StringBuilder().append(getDisplayName()).append(" id:").append(getConversationId()).append(" lastEvent:")
                .append(lastEvent != null ? "" + lastEvent.getIConvSequenceID() : "none").append(" size:").append(events.size()).toString();
    }

    /**
     * 
     * @return The conversation type or AsnConversationType.ONE_TO_ONE if there is no conversation.
     */
    public int getConversationType() {
        // With no conversation, the chat counts as one-to-one, so isGroupChat is false.
        return (conversation != null) ? conversation.getIConversationType() : AsnConversationType.ONE_TO_ONE.getValue();
    }

    /**
     * 
     * @return True if the conversation type is multi-user.
     */
    public boolean isGroupChat() {
        return getConversationType() == AsnConversationType.MULTI_USER.getValue();
    }

    /**
     * @return True if the group chat conversation has been setup. False if there isn't a conversationid
     */
    public boolean isGroupChatCreated() {
        // this should change everytime the conversation information is updated.
        return conversation != null && !StringUtils.isNullOrEmpty(conversation.getU8sConversationID());
    }

    /**
     * @return True if the chat contains the currently logged in user.
     */
    public boolean isUserInGroupChat() {
        // A user who has not left still does not count as in the chat until the conversation id
        // has arrived.
        return isUserInGroupChat && isGroupChatCreated();
    }

    /**
     * Sets if the group chat has failed.
     */
    protected void setGroupChatFailed(final boolean value, final String errorMessage) {
        failedToCreateGroupChat = value;
        failedToCreateGroupChatErrorMessage = errorMessage;
    }

    /**
     * @return True if we have failed to create the group chat.
     */
    public boolean isGroupChatFailed() {
        return failedToCreateGroupChat;
    }

    public String groupChatFailedErrorMessage() {
        return failedToCreateGroupChatErrorMessage;
    }

    @Nullable
    public Date getSessionDate() {
        // return the time of the last event
        AsnChatEvent event = getMostRecentEvent();
        if (event != null) {
            return getChatDate(event);
        }
        // otherwise return the date the group chat was created.
        if (isGroupChat() && !isGroupChatCreated()) {
            return AsnDateUtil.getDate(creationDate);
        }
        return null;
    }

    /**
     * Given a connection ID return conversation ID or just return original connection ID if no conversation ID can be
     * found
     * 
     * @param connectionId The connection ID we would like to convert
     * @return The associated conversation ID if connecitonID contains it, else return original connection ID
     */
    @Nonnull
    public static String translateConnectionIdToConversationId(@Nonnull String connectionId) {
        // The first three characters are cut no matter where "CID" appears. Without a "|" the
        // original string is returned unchanged. Example: "CIDabc|xyz" gives "abc", but "CIDabc"
        // stays "CIDabc".
        if (connectionId.contains("CID")) {
            // Remove "CID" associated with Connection ID usually preceding the conversation ID embedded within the
            // original connection ID string
            String connectionIdCut = connectionId.substring(3);

            // If "|" still present, split up original connection ID string on "|" and return conversation ID
            if (connectionIdCut.contains("|")) {
                connectionId = connectionIdCut.split("\\|")[0];
            }
        }

        return connectionId;
    }

    public static class TypingEvent extends AsnChatEvent {

        protected String typersUri;
        protected Date eventDate;

        public TypingEvent() {

        }

        /**
         * Constructor
         * 
         * @param typersUri the typer's address
         * @param eventDate the event's time stamp
         */
        public TypingEvent(@Nonnull final String typersUri, @Nonnull final Date eventDate) {
            this.typersUri = typersUri;
            this.eventDate = eventDate;
            this.setAsnCreateTime(AsnDateUtil.getAsnSystemTime(eventDate));
            // Typing events take the highest sequence id, and their sender comes from typersUri,
            // not from the base event.
            this.setIConvSequenceID(Integer.MAX_VALUE);
        }

        /**
         * Set the event date
         * 
         * @param eventDate the value to set
         */
        protected void setEventDate(@Nonnull Date eventDate) {
            this.eventDate = eventDate;
        }

        /**
         * 
         * @return true if the event is expired. Events time out by default after 9 seconds
         */
        public boolean hasExpired() {
            final Date now = new Date();
            // The comparison is strict. Example: 9000 ms after eventDate the event is still live,
            // and at 9001 ms it has expired.
            return (now.getTime() - eventDate.getTime()) > TYPING_EVENT_EXPIRATION_TIME_MS;
        }

        @Override
        public String getU8sSenderURI() {
            return typersUri;
        }

    }

    public enum DeliveryStatus {
        UNKNOWN, PENDING, ERROR, SENT, DELIVERED, READ
    }
}
