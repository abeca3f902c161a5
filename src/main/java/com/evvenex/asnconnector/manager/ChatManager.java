package com.evvenex.asnconnector.manager;

import android.os.Handler;
import android.os.Looper;

import com.evvenex.asn.AbstractAsnOperation;
import com.evvenex.asn.AsnBinaryTransferMetaData;
import com.evvenex.asn.AsnChatBinaryMessageArgument;
import com.evvenex.asn.AsnChatBinaryMessageOperation;
import com.evvenex.asn.AsnChatConversation;
import com.evvenex.asn.AsnChatDatabaseMaintenanceOperation;
import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asn.AsnChatEventOperation;
import com.evvenex.asn.AsnChatFindEventsArgument;
import com.evvenex.asn.AsnChatFindEventsOperation;
import com.evvenex.asn.AsnChatGetConversationOverviewArgument;
import com.evvenex.asn.AsnChatGetConversationOverviewOperation;
import com.evvenex.asn.AsnChatGetConversationOverviewResult;
import com.evvenex.asn.AsnChatGetConversationsArgument;
import com.evvenex.asn.AsnChatGetConversationsOperation;
import com.evvenex.asn.AsnChatGetEventsRangeArgument;
import com.evvenex.asn.AsnChatGetEventsRangeOperation;
import com.evvenex.asn.AsnChatMessageStatus;
import com.evvenex.asn.AsnChatParty;
import com.evvenex.asn.AsnChatSequenceIDSet;
import com.evvenex.asn.AsnChatSetMessagesStatusArgument;
import com.evvenex.asn.AsnChatSetMessagesStatusOperation;
import com.evvenex.asn.AsnChatSubscribeEventsArgument;
import com.evvenex.asn.AsnChatSubscribeEventsOperation;
import com.evvenex.asn.AsnChatTextMessageArgument;
import com.evvenex.asn.AsnChatTextMessageOperation;
import com.evvenex.asn.AsnChatUserStatusArgument;
import com.evvenex.asn.AsnChatUserStatusOperation;
import com.evvenex.asn.AsnChatUserlistModify;
import com.evvenex.asn.AsnChatUserlistModifyArgument;
import com.evvenex.asn.AsnChatUserlistModifyOperation;
import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnConversationIDChoice;
import com.evvenex.asn.AsnRequestError;
import com.evvenex.asn.AsnUserStaticRights;
import com.evvenex.asn.AsnUtils;
import com.evvenex.asn.SEQInteger;
import com.evvenex.asn.UTF8StringList;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.ChatGroup;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapperMutable;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;
import com.evvenex.asnconnector.manager.objectwrapper.EventList;
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.evvenex.asnconnector.util.DateUtils;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.asnconnector.util.reflection.CloneUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChatManager extends AbstractManager
{
    @Nonnull
    private static final String REVISION_KEY = "chatRevision";

    /**
     * Constant to be used as conversationId param to search method if the search should cover all chats.
     */
    public static final String SEARCH_MESSAGES_IN_ALL_CHATS = "SEARCH_MESSAGES_IN_ALL_CHATS";

    @Nonnull
    private final Persistence persistence;
    /**
     * Static, so the own SIP URI is shared by all instances and returned by getSip.
     */
    @Nullable
    private static String sip;

    /**
     * All chat conversations, keyed by conversation id.
     */
    @Nonnull
    private HashMap<String, ChatWrapper> conversationHashMap = new HashMap<String, ChatWrapper>();


    /**
     * All {@link ChatGroup}
     */
    @Nonnull
    private List<ChatGroup> groupCache = new ArrayList<>();
    @Nonnull
    private UnreadConversationCount unreadConversationCount = new UnreadConversationCount();
    private List<MessageStatusChangeParams> pendingMessageStatusChangeEventList = new ArrayList<>();
    private int fillGroupsTimeCalculate = 0;
    private int fillGroupsTimeClone = 0;
    private int fillGroupsAlternativeTimeCalculate = 0;
    private int fillGroupsAlternativeTimeClone = 0;
    @Nonnull
    private final static Integer PAGE_SIZE = 5;
    /**
     * Define, how many conversations will be fetched from server as initial chat conversation list content.
     */
    @Nonnull
    private final static Integer MAX_INITIAL_SIZE = 100;
    /**
     * Define, how many chat events per pushed event will be delivered for the initial chat conversation list content.
     */
    @Nonnull
    private final static Integer MAX_ITEM_COUNT_PER_EVENT = ChatManager.PAGE_SIZE;

    /**
     * Chat conversations which are known to be requested, but the appropriate response hasn't been received
     * yet (see {@link #requestConversation(String, RequestListener)}).
     * The mechanism is necessary to avoid multiple conversation requests for the same ID (which may happen
     * due to multiple {@link AsnChatEvent} pushes in a row).
     */
    @Nonnull
    private Set<String> requestedConversationSet = new HashSet<>();

    @Nonnull
    private FileTransferManager fileTransferManager;

    public ChatManager(@Nonnull final WebServiceConnector webServiceConnector,
                       @Nonnull final FileTransferManager fileTransferManager,
                       @Nonnull final Persistence persistence)
    {
        super(webServiceConnector);

        this.persistence = persistence;
        this.fileTransferManager = fileTransferManager;

        init();

        // Any completed transfer retries the pending messages of every chat, not only the chat the
        // file belongs to.
        fileTransferManager.addSubscriber(new EventListener<FileTransferWrapper>(FileTransferWrapper.class) {
            @Override
            public void onEvent(final Action action, final List<FileTransferWrapper> list) {
                execute(() -> {
                    for (FileTransferWrapper fileTransferWrapper : list) {
                        if (fileTransferWrapper.getTransferStatus() == FileTransferWrapper.TransferStatus.COMPLETED) {
                            LOG.debug("File transfer upload/download completed for id:" + fileTransferWrapper.getId());
                            sendAllPendingMessages();
                        }
                    }
                });
            }
        }, null);
    }

    @Nullable
    public ChatWrapper getChat(@Nonnull String connectionId) {
        ChatWrapper wrapper;

        // Does not wait for the lock. It returns null while the lock is held elsewhere, as well as
        // for unknown ids.
        if (this.tryLock()) {
            wrapper = CloneUtil.INSTANCE.clone(conversationHashMap.get(ChatWrapper.translateConnectionIdToConversationId(connectionId)));
            this.unlock();
        } else {
            wrapper = null;
        }

        return wrapper;
    }

    @Override
    protected void registerForWebserviceEvents()
    {
        /******** Chat Database Maintenance ********/

        webServiceConnector.addSubscriber(new EventListener<AsnChatDatabaseMaintenanceOperation>(
                AsnChatDatabaseMaintenanceOperation.class)
        {
            @Override
            public void onEvent(Action action, @Nonnull List<AsnChatDatabaseMaintenanceOperation> asnChatDatabaseMaintenanceOperationList)
            {
                execute(() -> {

                    for (final AsnChatDatabaseMaintenanceOperation operation : asnChatDatabaseMaintenanceOperationList) {
                        if (operation.getAsnArgument() != null) {
                            receivedChatDatabaseMaintenanceArgumentFromServer(operation.getAsnArgument().getIDeletedToSequenceID());
                        }
                    }
                });
            }
        });

        /******** Event ********/

        webServiceConnector.addSubscriber(new EventListener<AsnChatEventOperation>(AsnChatEventOperation.class) {
            @Override
            public void onEvent(Action action, @Nonnull List<AsnChatEventOperation> asnChatEventOperationList)
            {
                execute(() -> {
                    dataReceived();

                    // A push consisting of one operation with an empty event list carries nothing.
                    // Returning here also skips the revision, unread and group updates.
                    if (asnChatEventOperationList.size() == 1 && asnChatEventOperationList.get(0).getAsnArgument().getAsnChatEventList().isEmpty()) {
                        return;
                    }

                    @Nonnull final ArrayList<ChatWrapper> updatedWrappers = new ArrayList<ChatWrapper>();
                    @Nonnull final ArrayList<ChatWrapper> newWrappers = new ArrayList<ChatWrapper>();
                    int rev = getRevisionOfRuntimeData();

                    ChatWrapper wrapper;
                    // Only the first operation of the list is processed.
                    final AsnChatEventOperation asnChatEventOperation = asnChatEventOperationList.get(0);

                    for (final AsnChatEvent event : asnChatEventOperation.getAsnArgument().getAsnChatEventList()) {
                        // A pushed event belongs to a known wrapper if either its conversation id
                        // or its cross-reference id is a map key. The cross-reference id finds
                        // wrappers that are still keyed by the temporary id used for a first
                        // message or a group chat creation.
                        if (!conversationHashMap.containsKey(event.getU8sConversationID()) && !conversationHashMap.containsKey(event.getU8sEventCrossRefID())) {
                            wrapper = new ChatWrapperMutable(sip, event);

                            conversationHashMap.put(event.getU8sConversationID(), wrapper);
                            // The runtime revision becomes the highest global transaction id seen.
                            // For example, a stored 120 and events 118 and 125 give 125. On the
                            // next login it is sent as the last known transaction id.
                            rev = Math.max(rev, event.getIGlobTransactionID());

                            newWrappers.add(wrapper);
                        } else {
                            wrapper = conversationHashMap.get(event.getU8sConversationID());
                            if (wrapper == null) {
                                wrapper = conversationHashMap.get(event.getU8sEventCrossRefID());
                            }

                            if (wrapper != null) {
                                Mutable(wrapper).add(event);
                                rev = Math.max(rev, event.getIGlobTransactionID());
                                if (!updatedWrappers.contains(wrapper) && !newWrappers.contains(wrapper)) {
                                    updatedWrappers.add(wrapper);
                                }
                            } else {
                                LOG.error(ChatManager.class.getCanonicalName() + ".run: tempChat is null.");
                            }
                        }

                        // A received file is fetched as soon as its message arrives.
                        if (ChatWrapper.isFileTransferMessage(event)) {
                            final FileTransferWrapper fileTransferWrapper = fileTransferManager.getFileTransferWrapper(event);
                            if (fileTransferWrapper != null && fileTransferWrapper.needsToBeDownloaded()) {
                                fileTransferManager.startDownload(fileTransferWrapper.getId());
                            }
                        }

                        // NewMessage goes out only for events that are not updates, that show in
                        // the message list, and that have a wrapper.
                        if (!event.getBUpdate() && ChatWrapper.isVisibleInOutMessage(event) && wrapper != null) {
                            fireEvent(Action.CHANGED, Collections.singletonList(new NewMessage(new Date().getTime(), wrapper.getConversationId())));
                        }
                    }

                    setRevisionOfRuntimeData(rev);

                    requestUnknownConversations(newWrappers);

                    countUnread();

                    LOG.info("fillGroups 00 onEvent(AsnChatEventOperation)");
                    final HashSet<ChatWrapper> wrappers = new HashSet<ChatWrapper>();
                    wrappers.addAll(newWrappers);
                    wrappers.addAll(updatedWrappers);
                    fillGroups(new ArrayList<ChatWrapper>(wrappers));

                    // Listeners get ADDED and CHANGED only with the last segment of a segmented
                    // push. Earlier segments update only the cache, the revision and the groups.
                    if (asnChatEventOperation.getAsnArgument().getBLastSegment() != null && asnChatEventOperation.getAsnArgument().getBLastSegment()) {

                        if (!newWrappers.isEmpty()) {
                            loadMoreIfNeeded(newWrappers);

                            List<ChatWrapper> cloneNew = CloneUtil.INSTANCE.clone(newWrappers);

                            fireEvent(Action.ADDED, cloneNew);
                        }

                        if (!updatedWrappers.isEmpty()) {
                            loadMoreIfNeeded(updatedWrappers);

                            List<ChatWrapper> cloneUpdated = CloneUtil.INSTANCE.clone(updatedWrappers);

                            fireEvent(Action.CHANGED, cloneUpdated);
                        }
                    } else if (updatedWrappers.size() > 0) {

                        // For intermediate segments, only invisible wrappers with at most one
                        // event are paged in early.
                        final ArrayList<ChatWrapper> tempList = new ArrayList<>();
                        for (final ChatWrapper tempWrapper : updatedWrappers) {
                            if (!tempWrapper.isVisible() && tempWrapper.getEventsCount() <= 1) {
                                tempList.add(tempWrapper);
                            }
                        }

                        if (tempList.size() > 0) {
                            loadMoreIfNeeded(tempList);
                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnChatUserStatusOperation>(AsnChatUserStatusOperation.class)
        {
            @Override
            public void onEvent(Action action, @Nonnull List<AsnChatUserStatusOperation> asnChatUserStatusOperationList)
            {
                execute(() -> {

                    final AsnChatUserStatusOperation op = asnChatUserStatusOperationList.get(0);

                    final String senderUri = op.getAsnArgument().getU8sSenderURI();
                    final ChatWrapper wrapper = conversationHashMap.get(op.getAsnArgument().getU8sConversationID());
                    if (wrapper != null && Mutable(wrapper).userStatusUpdate(op.getAsnArgument())) {
                        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
                        fillGroups(wrapper);

                        // If the received event is an ImTyping event, the sender is added to typing users, and a Handler/Runnable is posted.
                        // If the Handler/Runnable is not explicitely revoked through the removal of the TypingEvent elsewhere,
                        // the Runnable will remove the TypingEvent after a short period of time.

                        // Delay in ms after which an expired typing event is removed.
                        final long typing_timeout = 9001L;

                        // The delay runs on the main looper, and the check is then queued back
                        // onto the command queue, so wrapper state is touched only there. The
                        // typing event is removed only if it has expired by then, so a typing
                        // event refreshed in the meantime survives this run.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> ChatManager.this.execute(() -> {
                            final ChatWrapper.TypingEvent event = wrapper.getTypingEvent(senderUri);

                            if (event != null && event.hasExpired()) {

                                final AsnChatUserStatusArgument status = new AsnChatUserStatusArgument();
                                status.setBUserTyping(false);
                                status.setU8sSenderURI(senderUri);

                                if (Mutable(wrapper).userStatusUpdate(status)) {
                                    fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
                                    fillGroups(wrapper);
                                }
                            }
                        }), typing_timeout);
                    }
                });
            }
        });

        /******** Event end ********/
    }

    private void receivedChatDatabaseMaintenanceArgumentFromServer(@Nonnull final Integer sequenceID)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        LOG.debug("ChatDatabaseMaintenanceArgument received with seqID: " + sequenceID);

        final List<ChatWrapper> changed = new ArrayList<>();
        final List<ChatWrapper> needFill = new ArrayList<>();

        // Every wrapper whose events are removed by the maintenance is reported as CHANGED. Only
        // those that are no longer visible are regrouped.
        for (final ChatWrapper chatWrapper : conversationHashMap.values()) {
            if (!Mutable(chatWrapper).removeEventsDBMaintanance(sequenceID).isEmpty()) {
                changed.add(chatWrapper);
                if (!chatWrapper.isVisible()) {
                    needFill.add(chatWrapper);
                }
            }
        }

        if (changed.size() > 0) {
            fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changed));

            if (needFill.size() > 0) {
                fillGroups(needFill);
            }
        }
    }

    /**
     * Load more chat messages for the given {@link ChatWrapper} instances, where needed.
     */
    private void loadMoreIfNeeded(@Nonnull final ArrayList<ChatWrapper> chatWrapperList)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        for (ChatWrapper wrapper : chatWrapperList) {
            if (wrapper.loadMore()) {
                // Errors are handled by checkResponse; nothing else happens on success.
                nextPage(wrapper, (operation, webServiceError) -> checkResponse(operation, webServiceError, true, null));
            }
        }
    }

    private void getConversationOverview()
    {
        final AsnChatGetConversationOverviewOperation operation = new AsnChatGetConversationOverviewOperation();
        final AsnChatGetConversationOverviewArgument argument = new AsnChatGetConversationOverviewArgument();
        operation.setAsnArgument(argument);
        // Asks for one last message per conversation, up to MAX_INITIAL_SIZE conversations, with a
        // fresh random cross-reference id on each call.
        argument.setINumLastMessages(1);
        argument.setIMaxConversations(MAX_INITIAL_SIZE);

        if (getRevisionOfRuntimeData() > 0) {
            argument.setILastKnownGlobTransactionID(getRevisionOfRuntimeData());
        }

        argument.setU8sEventListCrossRefID(UUID.randomUUID().toString());

        webServiceConnector.executeInParallel(operation, (operation1, webServiceError) -> {

            final AsnChatGetConversationOverviewResult result = operation1.getAsnResult();
        });
    }

    @Override
    public void persistData(final Callback<Void> callback)
    {
        this.execute(() -> {
            final Revision revision = new Revision(REVISION_KEY, getRevisionOfRuntimeData());
            ArrayList<ChatWrapper> list = new ArrayList<ChatWrapper>(this.conversationHashMap.values());
            list = CloneUtil.INSTANCE.clone(list);

            for (ChatWrapper wrapper : list) {
                // Presence is cleared only on the clones. The live wrappers keep it, and the saved
                // data leaves it out.
                Mutable(wrapper).setPresence(null);
            }

            ChatManager.this.persistence.saveChats(list, revision, callback);
        });
    }

    @Override
    protected void clearPersistedData()
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        requestedConversationSet.clear();

        // Cloned before clearing so that REMOVED listeners still receive the dropped wrappers.
        List<ChatWrapper> list = new ArrayList<>(conversationHashMap.values());
        list = CloneUtil.INSTANCE.clone(list);
        this.conversationHashMap.clear();
        fireEvent(Action.REMOVED, list);

        List<ChatGroup> cloneGroups = CloneUtil.INSTANCE.clone(groupCache);
        groupCache.clear();
        fireEvent(Action.REMOVED, cloneGroups);

        unreadConversationCount.count = 0;
        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(unreadConversationCount)));

        // Saves the now empty state.
        persistData(x -> {});
    }

    @Override
    public void readPersistedData()
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        final ContactWrapper contactWrapper = persistence.readOwnContact();

        if (contactWrapper != null) {
            sip = contactWrapper.getSipUri();
        }

        // The map is replaced as a whole by the stored chats.
        conversationHashMap = new HashMap<String, ChatWrapper>();
        List<ChatWrapper> chats = persistence.readChats(revision);

        for (ChatWrapper wrapper : chats) {
            conversationHashMap.put(wrapper.getConversationId(), wrapper);
        }

        if (!conversationHashMap.isEmpty()) {
            final ArrayList<ChatWrapper> list = new ArrayList<ChatWrapper>(conversationHashMap.values());
            // Groups are built before ADDED is fired for the chats.
            fillGroups(list);
            List<ChatWrapper> clone = CloneUtil.INSTANCE.clone(list);
            fireEvent(Action.ADDED, clone);

            countUnread();
        }
    }

    @Nonnull
    public UUID addChatSubscriber(@Nonnull final ChatWrapper wrapper, @Nonnull final EventListener<ChatWrapper> listener) {
        // Lookup order is conversation id, then id. Then, only for a wrapper without a
        // conversation id, the first entry with the same parties (one-to-one) or an equal group
        // chat is used. An unmatched wrapper is cached as a new mutable copy under its
        // id. The listener always gets a clone.
        return super.addSubscriber(wrapper, listener, () -> {

            ChatWrapper cachedWrapper = null;

            if (wrapper.getConversationId() != null && conversationHashMap.containsKey(wrapper.getConversationId())) {
                cachedWrapper = conversationHashMap.get(wrapper.getConversationId());
            }

            if (cachedWrapper == null && wrapper.getId() != null && conversationHashMap.containsKey(wrapper.getId())) {
                cachedWrapper = conversationHashMap.get(wrapper.getId());
            }

            if (cachedWrapper == null && StringUtils.isNullOrEmpty(wrapper.getConversation() != null ? wrapper.getConversation().getU8sConversationID() : null)) {
                for (final ChatWrapper tempWrapper : this.conversationHashMap.values()) {
                    if ((!tempWrapper.isGroupChat() && !wrapper.isGroupChat() && tempWrapper.matchAllParties(wrapper.getParties()))
                            || (tempWrapper.isGroupChat() && wrapper.isGroupChat() && tempWrapper.equals(wrapper)) ) {
                        cachedWrapper = tempWrapper;
                        break;
                    }
                }
            }

            if (cachedWrapper != null) {
                listener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(cachedWrapper)));
            } else {
                ChatWrapperMutable tempWrapper = new ChatWrapperMutable(wrapper);
                conversationHashMap.put(tempWrapper.getId(), tempWrapper);
                listener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(tempWrapper)));
            }
        });
    }

    @Nonnull
    public UUID addChatSubscriber(@Nonnull final EventListener<ChatWrapper> listener) {
        return super.addSubscriber(listener, () -> {

            listener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(new ArrayList<>(ChatManager.this.conversationHashMap.values())));
        });
    }

    @Nonnull
    public UUID addChatGroupSubscriber(@Nonnull final EventListener<ChatGroup> listener) {
        return super.addSubscriber(listener, () -> {

            listener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(groupCache));
        });
    }

    @Nonnull
    public UUID addUnreadConversationCountSubscriber(@Nonnull final EventListener<UnreadConversationCount> listener) {
        return super.addSubscriber(listener, () -> {

            listener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(unreadConversationCount)));
        });
    }

    @Nonnull
    public UUID addNewMessageSubscriber(@Nonnull final EventListener<NewMessage> listener) {
        return super.addSubscriber(listener, () -> {

            listener.onEvent(Action.ADDED, Collections.singletonList(new NewMessage(new Date().getTime(), null)));
        });
    }

    private void countUnread()
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        // Recomputed from scratch each time. CHANGED is fired even if the count did not change.
        unreadConversationCount.count = 0;

        for (final ChatWrapper chatWrapper : conversationHashMap.values()) {

            if (chatWrapper.hasUnreadIncomingMessages()) {
                unreadConversationCount.count++;
            }
        }

        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(unreadConversationCount)));
    }

    private void requestUnknownConversations(final Collection<ChatWrapper> wrapperList)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        for (final ChatWrapper chat : wrapperList) {

            // The own SIP URI is set on every passed wrapper when it is known.
            if (!StringUtils.isNullOrEmpty(sip)) {
                Mutable(chat).setMySip(sip);
            }

            if (chat.getConversation() == null) {

                LOG.warn("Requesting unknown conversation id:" + chat.getId());

                requestConversation(chat.getId(), null);
            }
        }
    }

    private void requestConversation(@Nullable final String conversationId, @Nullable final RequestListener<AsnChatGetConversationsOperation> listener)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        // Null or empty ids are ignored, and an id that is already in flight is not requested
        // twice.
        if (requestedConversationSet.contains(conversationId) || StringUtils.isNullOrEmpty(conversationId)) {
            return;
        }

        requestedConversationSet.add(conversationId);

        final AsnChatGetConversationsOperation operation = new AsnChatGetConversationsOperation();
        final AsnChatGetConversationsArgument argument = new AsnChatGetConversationsArgument();
        argument.setU8sConversationID(conversationId);
        operation.setAsnArgument(argument);

        webServiceConnector.executeInParallel(operation, (op, error) -> execute(() -> {

            checkResponse(op, error, true, (resultParam) -> {
                final ArrayList<ChatWrapper> affectedWrappers = new ArrayList<>();
                for (final AsnChatConversation asnChatConversation : op.getAsnResult().getAsnConversationList()) {
                    final ChatWrapper wrapper = conversationHashMap.get(asnChatConversation.getU8sConversationID());

                    // Conversations that the map does not hold are ignored.
                    if (wrapper != null) {
                        Mutable(wrapper).setConversation(asnChatConversation);
                        if (!affectedWrappers.contains(wrapper)) {
                            affectedWrappers.add(wrapper);
                        }
                    }
                }

                if (!affectedWrappers.isEmpty()) {
                    fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(affectedWrappers));
                }
            });

            // The id is released after every response, failed or not, so a later push can request
            // it again.
            requestedConversationSet.remove(conversationId);

            if (listener != null) {
                listener.requestFinished(op, error);
            }
        }));
    }

    private void fillGroups(final ChatWrapper wrapper)
    {
        fillGroups(Collections.singletonList(wrapper));
    }

    private void fillGroups(@Nonnull final List<ChatWrapper> wrappers)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        final long time1 = System.currentTimeMillis();

        final List<ChatGroup> filledGroups = new ArrayList<ChatGroup>();
        final List<ChatGroup> newGroups = new ArrayList<ChatGroup>();

        for (final ChatWrapper wrapper : wrappers) {
            // Groups are per calendar day: the session date with its time cut off is compared with
            // the group timestamp. For example, 09:10 and 14:30 on the same day share one group.
            // Wrappers without a session date go to the group whose timestamp is 0.
            Date date = wrapper.getSessionDate();
            if (date != null) {
                date = DateUtils.dateRemoveTimeComponents(date);
            }

            boolean found = false;

            for (final ChatGroup chatGroup : groupCache) {
                if (date == null ? chatGroup.getTimeStamp() == 0 : date.getTime() == chatGroup.getTimeStamp()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                final ChatGroup chatGroup = new ChatGroup(date);
                groupCache.add(chatGroup);
                // A new group is offered the whole batch, not only the wrapper that caused it to
                // be created.
                chatGroup.apply(wrappers);

                newGroups.add(chatGroup);
            }
        }

        for (final ChatGroup chatGroup : groupCache) {

            // Groups created in this call were already applied above and are reported as ADDED,
            // not CHANGED.
            if (newGroups.contains(chatGroup)) {
                continue;
            }

            HashSet<ChatWrapper> temp = new HashSet<ChatWrapper>(chatGroup);
            // removeAll before addAll lets the passed instances replace equal ones already in the
            // group, because HashSet.addAll keeps an existing equal element.
            temp.removeAll(wrappers);
            temp.addAll(wrappers);

            chatGroup.apply(new ArrayList<ChatWrapper>(temp));

            if (chatGroup.modified()) {
                filledGroups.add(chatGroup);
            }
        }

        final long time2 = System.currentTimeMillis();
        // The totals add up milliseconds across calls as int and are used only for logging.
        fillGroupsTimeCalculate += (int)(time2 - time1);
        LOG.info("fillGroups 01 time elapsed:" + (time2 - time1) + " timeCalculate:" + fillGroupsTimeCalculate);

        final long time3 = System.currentTimeMillis();

        if (!newGroups.isEmpty()) {
            fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(newGroups));
        }

        if (!filledGroups.isEmpty()) {
            fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(filledGroups));
        }

        final long time4 = System.currentTimeMillis();

        fillGroupsTimeClone += (int)(time4 - time3);
        LOG.info("fillGroups 02 time elapsed:" + (time4 -time3) + " timeClone:" + fillGroupsTimeClone);
    }

    private void fillGroupsAlternative(@Nonnull final List<ChatWrapper> wrappers)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        final long time1 = System.currentTimeMillis();

        // Unlike fillGroups, this never creates groups or moves wrappers between them. It only
        // reports the existing groups that contain one of the wrappers as CHANGED.
        final Set<ChatGroup> remainingGroups = new HashSet<>(groupCache);
        final Set<ChatGroup> affectedGroups = new HashSet<>();

        for (final ChatWrapper wrapper : wrappers) {

            for (final ChatGroup group : remainingGroups) {

                if (group.contains(wrapper)) {
                    affectedGroups.add(group);
                    // The removal from the set being iterated is followed directly by break, so
                    // the iterator never advances again and no ConcurrentModificationException is
                    // thrown. Each group is counted at most once.
                    remainingGroups.remove(group);
                    break;
                }
            }

            // Stops early once every group has been found affected.
            if (remainingGroups.size() == 0) {
                break;
            }
        }

        final long time2 = System.currentTimeMillis();
        fillGroupsAlternativeTimeCalculate += (int)(time2 - time1);
        LOG.info("fillGroups 01 ALTERNATIVE time elapsed:" + (time2 - time1) + " timeCalculate:" + fillGroupsAlternativeTimeCalculate);

        final long time3 = System.currentTimeMillis();

        if (!affectedGroups.isEmpty()) {
            final ArrayList<ChatGroup> temp = new ArrayList<>(affectedGroups);
            fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(temp));
        }

        final long time4 = System.currentTimeMillis();

        fillGroupsAlternativeTimeClone += (int)(time4 - time3);
        LOG.info("fillGroups 02 ALTERNATIVE time elapsed:" + (time4 -time3) + " timeClone:" + fillGroupsAlternativeTimeClone + " chats:" + wrappers.size() + " chatGroups:" + affectedGroups.size() + " affected");
    }

    @Override
    protected void loggedIn(@Nonnull AsnContact userContact, @Nullable AsnConfigSTUNandTURNList asnConfigSTUNandTURNList,
                            boolean initialLogin)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        // Cleared so that conversation requests lost with the previous connection can be issued
        // again.
        requestedConversationSet.clear();

        // Without the user-to-user right, the chat cache is wiped and the revision is reset. A
        // later login with the right then starts from a full initial load.
        if (!ContactManager.hasStaticRight(userContact.getIStaticRights(), AsnUserStaticRights.EUSERRIGHTSSENDUSERUSER)) {
            setRevisionOfRuntimeData(-1);
            clearPersistedData(); // also fires removed event for all contained wrappers
        } else {
            sip = userContact.getAsnRemoteContact().getU8sSIPAddress();

            AsnChatSubscribeEventsOperation operation = new AsnChatSubscribeEventsOperation();
            AsnChatSubscribeEventsArgument argument = new AsnChatSubscribeEventsArgument();

            // With a known revision, only events after that transaction id are requested.
            // Otherwise the initial load is capped at MAX_INITIAL_SIZE events, delivered
            // MAX_ITEM_COUNT_PER_EVENT per push; for example, 100 events arrive in 20 pushes of 5.
            if (getRevisionOfRuntimeData() > 0) {
                argument.setILastKnownGlobTransactionID(getRevisionOfRuntimeData());
            } else {
                argument.setIMaxEvents(MAX_INITIAL_SIZE);
                AsnUtils.setIMaxChatEventsPerEventOfAsnChatSubscribeEventsArgument(argument, MAX_ITEM_COUNT_PER_EVENT);
            }

            // filter AV journal events
            argument.setOptionalParams(AsnOptionalParamUtil.setIntegerValue(argument.getOptionalParams(), AsnOptionalParamUtil.OptionalParamKey.FILTER_AV_JOURNAL_EVENTS, 1));

            // subscribe to database maintenance events
            argument.setOptionalParams(AsnOptionalParamUtil.setIntegerValue(argument.getOptionalParams(), AsnOptionalParamUtil.OptionalParamKey.SUBSCRIBE_DB_MAINTENANCE, 1));

            argument.setBReceiveChatEvents(true);

            operation.setAsnArgument(argument);

            webServiceConnector.executeInParallel(operation, (response, error) -> checkResponse(response, error, true, (resultParam) -> {
                final AsnChatSubscribeEventsArgument typedArgument = response.getAsnArgument();

                // The overview is fetched only for an initial load, which is detected by the
                // missing last known transaction id in the sent argument.
                if (typedArgument.getILastKnownGlobTransactionID() == null) {
                    getConversationOverview();
                }
            }));
        }

        // Runs in both branches; after a wipe the map is empty.
        requestUnknownConversations(conversationHashMap.values());

        createWaitingGroupChats();

        sendAllPendingMessages();

        clearAllTypingEvents();

        // _setMessageStatus only queues work, so the list is cleared before the replays run.
        // Replays that fail again are added back afterwards and are kept.
        for (MessageStatusChangeParams param : pendingMessageStatusChangeEventList) {
            _setMessageStatus(param);
        }

        pendingMessageStatusChangeEventList.clear();
    }

    @Override
    public void loggedOut()
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        clearAllTypingEvents();

        requestedConversationSet.clear();

        pendingMessageStatusChangeEventList.clear();
    }

    private void createWaitingGroupChats()
    {
        execute(() -> {

            for (final Map.Entry<String, ChatWrapper> entry : conversationHashMap.entrySet()) {

                ChatWrapper tempWrapper = entry.getValue();

                // Only group chats not yet created on the server are handled; each creation is
                // queued again by createGroupChat.
                if (tempWrapper.isGroupChat() && !tempWrapper.isGroupChatCreated()) {
                    createGroupChat(tempWrapper);
                }
            }
        });
    }

    private void sendAllPendingMessages()
    {
        execute(() -> {

            for (final Map.Entry<String, ChatWrapper> entry : conversationHashMap.entrySet()) {

                ChatWrapper tempWrapper = entry.getValue();

                if (tempWrapper != null) {
                    sendPendingMessages(tempWrapper);
                }
            }
        });
    }

    private void sendPendingMessages(@Nonnull final ChatWrapper wrapper)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        List<AsnChatEvent> events = new ArrayList<>(wrapper.getEvents());
        EventList pendingEvents = new EventList();
        AsnChatEvent event;

        // Pending messages are collected backwards from the tail and then forwards from the head.
        // Each run stops at the first event that is not pending. For example, [P1, S, P2, P3]
        // yields P3, P2 and P1, while a pending event between two sent ones is not picked up. The
        // collected events are removed here, and sendMessageEvent adds them back.
        for (int i = events.size() - 1; i >= 0; i--) {

            event = events.get(i);

            if (event != null && ChatWrapper.isPendingMessage(event) && ChatWrapper.isVisibleInOutMessage(event)) {
                pendingEvents.add(event);
                Mutable(wrapper).remove(event);
                events.remove(i);
                LOG.info("Pending message to be sent: \"" + ChatWrapper.getChatMessage(event) + "\" crossref:" + event.getU8sEventCrossRefID() + " chatId:" + wrapper.getId());
            } else {
                break;
            }
        }

        while (events.size() > 0) {

            event = events.get(0);

            if (event != null && ChatWrapper.isPendingMessage(event) && ChatWrapper.isVisibleInOutMessage(event)) {
                pendingEvents.add(event);
                Mutable(wrapper).remove(event);
                events.remove(0);
                LOG.info("Pending message to be sent: \"" + ChatWrapper.getChatMessage(event) + "\" crossref:" + event.getU8sEventCrossRefID() + " @" + wrapper.getId());
            } else {
                break;
            }
        }

        for (AsnChatEvent pendingEvent : pendingEvents) {
            sendMessageEvent(wrapper, pendingEvent);
        }

        if (pendingEvents.size() > 0) {

            // Queued so that it runs after the current command. It prefers the map's instance in
            // case sending re-keyed the wrapper.
            execute(() -> {

                ChatWrapper tempWrapper = wrapper;
                final ChatWrapper cachedWrapper = conversationHashMap.get(tempWrapper.getId());
                if (cachedWrapper != null) {
                    tempWrapper = cachedWrapper;
                }
                fillGroups(tempWrapper);
                fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(tempWrapper)));
            });
        }
    }

    private void clearAllTypingEvents()
    {
        execute(() -> {

            final List<ChatWrapper> affectedWrappers = new ArrayList<>();
            for (ChatWrapper chatWrapper : conversationHashMap.values()) {

                if (chatWrapper.hasTypingEvents()) {
                    affectedWrappers.add(chatWrapper);
                }

                // Typing events are cleared in every wrapper, but only wrappers that had any are
                // regrouped and reported.
                Mutable(chatWrapper).clearTypingEvents();
            }

            if (affectedWrappers.size() > 0) {
                fillGroups(affectedWrappers);
                fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(affectedWrappers));
            }
        });
    }

    @Nullable
    public static String getSip()
    {
        return sip;
    }

    public void sendFile(@Nullable final ChatWrapper requester,
                         @Nonnull final String absolutePathKey,
                         @Nonnull final String fileName,
                         @Nonnull final String mimeType,
                         @Nonnull final String description)
    {
        if (requester == null) { return; }

        execute(() -> {

            ChatWrapper finalRequester = conversationHashMap.get(requester.getId());
            if (finalRequester == null) {
                finalRequester = new ChatWrapperMutable(requester);
                conversationHashMap.put(finalRequester.getId(), finalRequester);
            }

            // A wrapper without an id gets no upload.
            if (finalRequester.getId() == null) { return; }

            final ChatWrapper wrapper = finalRequester;
            fileTransferManager.initiateNewUploadFileItemAsync(absolutePathKey, fileName, mimeType, description, (wrapper1) -> ChatManager.this.execute(() -> {
                if (wrapper1 == null) {
                    return;
                }

                AsnChatEvent event = wrapper.generateChatEvent(sip, -1);

                if (event.getAsnChatMessage() != null) {
                    event.getAsnChatMessage().setAsnBinaryDescription(wrapper1.generateMetaData());
                }

                LOG.debug("File transfer wrapper id:" + wrapper1.getId() + " is created with event id:" + event.getIConvSequenceID());

                // The upload starts before the message is stored. The message stays pending until
                // the transfer is COMPLETED.
                fileTransferManager.startUpload(wrapper1.getId());

                sendMessageEvent(wrapper, event);
                fillGroups(wrapper);
                fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
            }));
        });
    }

    public void sendMessage(@Nullable final ChatWrapper requester, @Nonnull final String body, final int replyTo)
    {
        if (requester == null) { return; }

        execute(() -> {

            ChatWrapper chatWrapper = conversationHashMap.get(requester.getId());
            if (chatWrapper == null) {
                chatWrapper = new ChatWrapperMutable(requester);
                conversationHashMap.put(chatWrapper.getId(), chatWrapper);
            }

            // A typing stop is sent before the message, except for a chat without events.
            if (chatWrapper.getEvents().size() > 0) {
                sendImTyping(chatWrapper, false);
            }

            AsnChatEvent event = chatWrapper.generateChatEvent(sip, replyTo);

            if (event.getAsnChatMessage() != null) {
                event.getAsnChatMessage().setU8sMessage(body);
            }

            sendMessageEvent(chatWrapper, event);

            fillGroups(chatWrapper);
            fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(chatWrapper)));
        });
    }

    private void sendMessageEvent(@Nonnull final ChatWrapper wrapper, @Nonnull AsnChatEvent event)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());
        // Precondition: the wrapper must be the mutable instance that is currently stored in the
        // map under its own id. The event is added to it below, and the response handlers look it
        // up in the map again.
        UniversalAssert.check(wrapper instanceof ChatWrapperMutable && wrapper == conversationHashMap.get(wrapper.getId()));

        final UTF8StringList contacts = new UTF8StringList();

        final String conversationId;
        if (wrapper.getConversation() != null && !wrapper.getConversation().getU8sConversationID().isEmpty()) {
            conversationId = wrapper.getConversationId();
        } else {
            conversationId = "";
        }

        final String crossRefId;
        // we need to add all parties of the chat the first time (if the conversation id is not yet set) _and_ if the conversation is still unknown
        if (wrapper.getEventsCount() == 0 && StringUtils.isNullOrEmpty(conversationId)) {
            for (AsnChatParty party : wrapper.getParties()) {
                // The own URI is skipped by suffix match, so a party URI that carries a prefix
                // before the own SIP address is still left out. When sip is null, no recipients
                // are added at all.
                if (sip != null && !party.getU8sContactURI().endsWith(sip)) {
                    contacts.add(party.getU8sContactURI());
                }
            }

            // The first message of a conversation the server does not know yet uses the wrapper id
            // as its cross-reference id. The chat event handler and sendMessageEventSucceeded use
            // that id to find the locally keyed wrapper before a server conversation id exists.
            crossRefId = wrapper.getId();
        } else {
            // if the invite is already send to the belonging server we can use a random crossRefId
            crossRefId = UUID.randomUUID().toString();
        }

        // A cross-reference id that is already set is kept, so a pending event that is sent again
        // keeps the id it was first stored with.
        if(event.getU8sEventCrossRefID().isEmpty()) {
            if (crossRefId == null || crossRefId.isEmpty()) {
                LOG.warn("No crossRefId set, crossRefId == null");
                return;
            } else {
                event.setU8sEventCrossRefID(crossRefId);
            }
        }

        // An event without a sequence id gets the wrapper's next local id. The server's id
        // replaces it in sendMessageEventSucceeded.
        if (event.getIConvSequenceID() == 0) {
            event.setIConvSequenceID(wrapper.nextSequenceId());
        }

        // The event is stored before the login check. A message written while logged out therefore
        // stays in the wrapper as pending and is sent by sendAllPendingMessages after login.
        Mutable(wrapper).add(event);

        if (!isLoggedIn()) {
            return;
        }

        // while the conversation id is unknown, only the first message is sent; the others wait for its response
        if (wrapper.getEventsCount() > 1 && StringUtils.isNullOrEmpty(conversationId)) {
            // The count already includes the event added above. For example, with one earlier
            // unsent message the count is 2, so this message waits until sendMessageEventSucceeded
            // flushes it.
            return;
        }

        // FileTransferWrapper is checked
        if (ChatWrapper.isFileTransferMessage(event)) {
            final FileTransferWrapper fileTransferWrapper = fileTransferManager.getFileTransferWrapper(event);
            // A file message goes out only once its transfer is COMPLETED. Until then it stays
            // pending, and the COMPLETED listener registered in the constructor retries it through
            // sendAllPendingMessages.
            if (fileTransferWrapper != null &&
                fileTransferWrapper.getTransferStatus() == FileTransferWrapper.TransferStatus.COMPLETED &&
                event.getAsnChatMessage() != null) {

            } else {
                LOG.debug("Waiting file tansfer to be completed crossRefId:" + event.getU8sEventCrossRefID() + " id:" + (fileTransferWrapper != null ? fileTransferWrapper.getId() : null));

                return;
            }

            event.getAsnChatMessage().setAsnBinaryDescription(fileTransferWrapper.generateMetaData());

            final AsnChatBinaryMessageOperation operation = new AsnChatBinaryMessageOperation();
            final AsnBinaryTransferMetaData metaData = FileTransferWrapper.getMetaData(event);
            final AsnChatBinaryMessageArgument argument = new AsnChatBinaryMessageArgument();

            if (!StringUtils.isNullOrEmpty(conversationId)) {
                argument.setU8sConversationID(conversationId);
            }

            if(contacts.size() > 0) {
                argument.setU8sRecipientURIs(contacts);
            }

            if (ChatWrapper.isReplyMessage(event)) {
                final AsnChatEvent replyToEvent = ChatWrapper.replyToEvent(event);
                if (replyToEvent != null) {
                    AsnUtils.setIReplyToSequenceIDOfAsnChatBinaryMessageArgument(argument, replyToEvent.getIConvSequenceID());
                }
            }

            if (metaData != null && !StringUtils.isNullOrEmpty(metaData.getU8sBinaryTransferID())) {
                argument.setU8sTransferID(metaData.getU8sBinaryTransferID());
            }

            argument.setU8sEventCrossRefID(event.getU8sEventCrossRefID());

            operation.setAsnArgument(argument);

            webServiceConnector.executeInSerial(operation, (response, error) -> ChatManager.this.execute(() -> {
                if (!checkResponse(response, error, true, (resultParam) -> {
                    sendMessageEventSucceeded(wrapper, event, response.getAsnResult().getU8sConversationID(), response.getAsnResult().getIConvSequenceID());
                })) {
                    sendMessageEventFailed(wrapper, event, response.getAsnError());
                }
            }));
        }
        // TextMessage is checked
        else if (ChatWrapper.isChatMessage(event))
        {
            final AsnChatTextMessageOperation operation = new AsnChatTextMessageOperation();
            final AsnChatTextMessageArgument argument = new AsnChatTextMessageArgument();

            if (!StringUtils.isNullOrEmpty(conversationId)) {
                argument.setU8sConversationID(conversationId);
            }

            if(contacts.size() > 0) {
                argument.setU8sRecipientURIs(contacts);
            }

            if (ChatWrapper.isReplyMessage(event)) {
                final AsnChatEvent replyToEvent = ChatWrapper.replyToEvent(event);
                if (replyToEvent != null) {
                    AsnUtils.setIReplyToSequenceIDOfAsnChatTextMessageArgument(argument, replyToEvent.getIConvSequenceID());
                }
            }

            argument.setU8sMessage(ChatWrapper.getChatMessage(event));
            argument.setU8sEventCrossRefID(event.getU8sEventCrossRefID());

            operation.setAsnArgument(argument);

            webServiceConnector.executeInSerial(operation, (response, error) -> ChatManager.this.execute(() -> {
                if (!checkResponse(response, error, true, (resultParam) -> {
                    sendMessageEventSucceeded(wrapper, event, response.getAsnResult().getU8sConversationID(), response.getAsnResult().getIConvSequenceID());
                })) {
                    sendMessageEventFailed(wrapper, event, response.getAsnError());
                }
            }));
        }
    }

    private void sendMessageEventSucceeded(@Nonnull final ChatWrapper wrapper, @Nonnull final AsnChatEvent event,
                                           @Nonnull final String conversationId, @Nonnull final Integer sequenceId)
    {
        // The cross-reference id is read first because the next line wipes it. An empty value
        // means the event has already been through this path, so it is neither moved nor
        // renumbered.
        final String temporaryId = StringUtils.getNonnull(event.getU8sEventCrossRefID());
        event.setU8sEventCrossRefID("");

        if (!temporaryId.isEmpty()) {
            // The event is removed under its local sequence id and renumbered to the server's id.
            // It is added back only if a pushed event with that id has not arrived already, so the
            // message is not listed twice.
            Mutable(wrapper).remove(event);
            event.setIConvSequenceID(sequenceId);

            if (wrapper.get(sequenceId) == null) {
                Mutable(wrapper).add(event);
            }
        }

        // Drops a map entry that is keyed by the temporary cross-reference id. For later messages
        // that carry a random UUID there is no such entry, and this does nothing.
        conversationHashMap.remove(temporaryId);

        // When the server returns a different conversation id, the wrapper is stored under its id
        // after the update. The messages held back in sendMessageEvent are then flushed.
        if (wrapper.getId() != null && !wrapper.getId().equals(conversationId)) {
            if (wrapper.getConversation() != null) {
                wrapper.getConversation().setU8sConversationID(conversationId);

                conversationHashMap.put(wrapper.getId(), wrapper);

                sendPendingMessages(wrapper);
            }
        }

        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
        fillGroups(wrapper);
    }

    private void sendMessageEventFailed(@Nonnull final ChatWrapper wrapper, @Nonnull final AsnChatEvent event,
                                        @Nullable final AsnRequestError error)
    {
        if (error != null) {
            // iError is set only when the response carries an AsnRequestError. A failure without
            // one leaves the event unchanged.
            event.setIError(1);
        }

        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
        fillGroups(wrapper);
    }

    public void forwardThisMessage(@Nonnull final ContactWrapper contactWrapper,
                                   @Nullable final String sourceConversationId,
                                   @Nonnull final Integer sourceSequenceId)
    {
        final AbstractAsnOperation operation = AsnUtils.newAsnChatForwardMessageOperation();
        // Does nothing when the forward operation cannot be created.
        if (operation == null) {
            return;
        }

        final AsnUtils.AsnChatForwardMessageArgument argument = new AsnUtils.AsnChatForwardMessageArgument();
        final AsnConversationIDChoice destinationIDChoice = new AsnConversationIDChoice();
        // A ChatWrapper forwards into its own conversation. Any other contact gets a temporary
        // ChatWrapper built from the own SIP URI and that contact.
        if (contactWrapper instanceof ChatWrapper) {
            // ChatWrapper type received: forward into its conversation
            destinationIDChoice.setU8sConversationID(((ChatWrapper)contactWrapper).getConversationId());
        } else {
            // ContactWrapper type received:
            // create a chat between the two partners, so check if the conversationId is set
            final ChatWrapper wrapper = new ChatWrapper(StringUtils.getNonnull(sip), contactWrapper);
            destinationIDChoice.setU8sConversationID(null);

            // without a known conversation the partner URI is used as destination
            if (wrapper.getEvents().isEmpty() && StringUtils.isNullOrEmpty(destinationIDChoice.getU8sConversationID())) {
                // Needs at least two parties; the party at index 1 is used as the partner URI.
                destinationIDChoice.setU8sPartnerURI(wrapper.getParties().get(1).getU8sContactURI());
            }
        }

        if (sourceConversationId != null) {
            argument.setU8sSourceConversationID(sourceConversationId);
        }
        argument.setISourceSequenceID(sourceSequenceId);
        argument.setAsnForwardDestinationIDChoice(destinationIDChoice);
        operation.setAsnArgument(argument);

        // The response is not handled.
        webServiceConnector.executeInSerial(operation, null);
    }

    public void sendImTyping(@Nonnull final ChatWrapper wrapper, final boolean typing)
    {
        // Cannot send ImTyping event without client SIP URI.
        if (sip == null) {
            return;
        }

        final Runnable r = () -> {

            final String sip = ChatManager.sip;
            // If sip is null on this point, we have a problem. This should not happen, as conversations should only get
            // created, when there is a sip field in this ChatManager.
            // However, to avoid the NPE we return here (if this really happens, we would have a deeper problem anyway).
            if (sip == null) {
                return;
            }

            boolean send = false;

            final ChatWrapper.TypingEvent event = wrapper.getTypingEvent(sip);
            // Stopping is always sent. Starting is sent only if no own typing event exists or it
            // has expired, which keeps repeated keystrokes from sending an operation each time.
            if ((event == null && typing) || !typing) {
                // type event - send if:
                // a) the user starts typing (no typing event exists yet)
                // b) the user stops typing  (there could be an event)
                send = true;
            } else if (event.hasExpired()) {
                // type event - send if:
                // c) the previous typing event has expired. (only relevant if typing == true)
                send = true;
            }

            if (send && wrapper.getConversationId() != null) {
                AsnChatUserStatusOperation operation = new AsnChatUserStatusOperation();
                AsnChatUserStatusArgument argument = new AsnChatUserStatusArgument();
                operation.setAsnArgument(argument);

                argument.setBUserTyping(typing);
                argument.setU8sConversationID(wrapper.getConversationId());
                argument.setU8sSenderURI(ChatManager.sip);

                webServiceConnector.executeInSerial(operation, (response, error) -> {checkResponse(response, error, false, null);});
            } else {
                LOG.warn("chatwrapper.getConversationID in sendImTyping is maybe null or send = " + send);
            }
        };

        // Runs inline when already on the command queue, otherwise it is queued.
        if (checkIfRunningSyncWithCommandQueue()) {
            r.run();
        } else {
            execute(r);
        }
    }

    public void setRead(@Nonnull final AsnChatEvent event)
    {
        _setMessageStatus(new MessageStatusChangeParams(event, AsnChatMessageStatus.EREAD, true));
    }

    public void setDeleted(@Nonnull final AsnChatEvent event)
    {
        _setMessageStatus(new MessageStatusChangeParams(event, AsnChatMessageStatus.EDELETED, false));
    }

    public void setDeletedAll(@Nonnull final AsnChatEvent event)
    {
        _setMessageStatus(new MessageStatusChangeParams(event, AsnChatMessageStatus.EDELETED, true));
    }

    private void _setMessageStatus(@Nonnull final MessageStatusChangeParams params)
    {
        // Only READ and DELETED are handled here.
        UniversalAssert.check(params.newStatus == AsnChatMessageStatus.EDELETED || params.newStatus == AsnChatMessageStatus.EREAD);

        execute(() -> {

            LOG.debug("Trying to update(" + params.newStatus.toString() + ") chat message for session(" + params.event.getU8sConversationID() + ") with id(" + params.event.getIConvSequenceID() + ")");

            if (params.newStatus == AsnChatMessageStatus.EREAD) {
                // The local read position is updated at once, before the server confirms it.
                ChatWrapper wrapper = conversationHashMap.get(params.event.getU8sConversationID());
                if (wrapper != null) {
                    if (Mutable(wrapper).setLastReadConvSeqId(params.event.getIConvSequenceID())) {
                        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
                        fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(groupCache));
                    }
                }
            }

            // Deleting a message that never reached the server only removes it locally. No
            // operation is sent.
            if (params.newStatus == AsnChatMessageStatus.EDELETED && ChatWrapper.isPendingMessage(params.event)) {
                ChatWrapper wrapper = conversationHashMap.get(params.event.getU8sConversationID());
                if (wrapper != null) {
                    Mutable(wrapper).removeEvent(params.event.getIConvSequenceID());
                    fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
                    fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(groupCache));
                }

                LOG.warn("Message is already deleted. No need to send operation: AsnChatSetMessagesStatusOperation");
                return;
            }

            final AsnChatSetMessagesStatusOperation operation = new AsnChatSetMessagesStatusOperation();
            final AsnChatSetMessagesStatusArgument argument = new AsnChatSetMessagesStatusArgument();
            operation.setAsnArgument(argument);

            argument.setIStatus(params.newStatus.getValue());
            argument.setU8sConversationID(params.event.getU8sConversationID());
            argument.setU8sEventCrossRefID(params.event.getU8sEventCrossRefID());

            AsnChatSequenceIDSet argumentSequenceIDSet = new AsnChatSequenceIDSet();

            // With includingAllPreviousMessages, the set names only the last sequence id, which
            // covers that event and all earlier ones. Otherwise exactly this one id is listed.
            if (params.includingAllPreviousMessages) {
                argumentSequenceIDSet.setAsnSequenceIDs(null);
                argumentSequenceIDSet.setILastSequenceID(params.event.getIConvSequenceID());
            } else {
                argumentSequenceIDSet.setAsnSequenceIDs(new SEQInteger(Collections.singletonList(params.event.getIConvSequenceID())));
                argumentSequenceIDSet.setILastSequenceID(null);
            }

            argument.setAsnSequenceIDSet(argumentSequenceIDSet);

            webServiceConnector.executeInSerial(operation, (response, error) -> {
                if (!checkResponse(response, error, true, (resultParam) -> ChatManager.this.execute(() -> {
                    // Both the caller's event and the cached event with the same sequence id are
                    // flagged, as they may be different objects.
                    if (params.event.getAsnChatMessage() != null) {
                        if (params.newStatus == AsnChatMessageStatus.EREAD) {
                            params.event.getAsnChatMessage().setBRead(true);
                        } else {
                            params.event.getAsnChatMessage().setBDeleted(true);
                        }
                    }

                    ChatWrapper wrapper = conversationHashMap.get(params.event.getU8sConversationID());
                    if (wrapper != null) {
                        AsnChatEvent event = wrapper.get(params.event.getIConvSequenceID());
                        if (event != null && event.getAsnChatMessage() != null) {
                            if (params.newStatus == AsnChatMessageStatus.EREAD) {
                                event.getAsnChatMessage().setBRead(true);
                            } else {
                                event.getAsnChatMessage().setBDeleted(true);
                            }
                        }

                        // READ recounts unread conversations. DELETED drops this event, or it and
                        // all earlier ones, from the cache.
                        if (params.newStatus == AsnChatMessageStatus.EREAD) {
                            countUnread();
                        } else if (params.includingAllPreviousMessages) {
                            Mutable(wrapper).removeEvents(params.event.getIConvSequenceID());
                        } else {
                            Mutable(wrapper).removeEvent(params.event.getIConvSequenceID());
                        }
                        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
                        fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(groupCache));
                    } else {

                        LOG.debug("ERROR!!!! cannot find event for conversation id:" + params.event.getU8sConversationID());
                        LOG.debug("Current conversations count:" + conversationHashMap.size() + " list:" + conversationHashMap.values().toString());
                    }
                })))
                {
                    // Failed changes are queued and replayed in loggedIn. contains compares by
                    // identity, since MessageStatusChangeParams does not override equals, so only
                    // the same request object is deduplicated.
                    ChatManager.this.execute(() -> {
                        if (!pendingMessageStatusChangeEventList.contains(params)) {
                            pendingMessageStatusChangeEventList.add(params);
                        }
                    });
                }
            });
        });
    }

    public void createGroupChat(@Nonnull ChatWrapper wrapper)
    {
        _createGroupChat(wrapper);
    }

    public void renameGroupChat(@Nonnull ChatWrapper wrapper, String newName)
    {
        _renameGroupChat(wrapper, newName);
    }

    public void joinGroupChat(@Nonnull ChatWrapper wrapper)
    {
        // The own SIP URI is the only user added.
        _modifyChatUserList(wrapper, Collections.singletonList(sip), AsnChatUserlistModify.ADDED);
    }

    public void leaveGroupChat(@Nonnull ChatWrapper wrapper)
    {
        _modifyChatUserList(wrapper, Collections.singletonList(sip), AsnChatUserlistModify.REMOVED);
    }

    public void inviteToGroupChat(@Nonnull ChatWrapper wrapper, List<String> users)
    {
        _modifyChatUserList(wrapper, users, AsnChatUserlistModify.ADDED);
    }

    public void removeFromGroupChat(@Nonnull ChatWrapper wrapper, List<String> users)
    {
        _modifyChatUserList(wrapper, users, AsnChatUserlistModify.REMOVED);
    }

    private void _createGroupChat(@Nonnull ChatWrapper requester)
    {
        execute(() -> {

            // Both the requester and the cached instance are checked, since either may already be
            // marked as created.
            if (requester.isGroupChatCreated()) {
                LOG.debug("Group chat session already created - id=" + requester.getId());
                return;
            }

            ChatWrapper chatWrapper = conversationHashMap.get(requester.getId());
            if (chatWrapper == null) {
                chatWrapper = new ChatWrapperMutable(requester);
                conversationHashMap.put(chatWrapper.getId(), chatWrapper);
                fillGroups(chatWrapper);
            }

            if (chatWrapper.isGroupChatCreated()) {
                LOG.debug("Group chat session already created in manager - id=" + chatWrapper.getId());
                return;
            }

            if (chatWrapper.getId() == null) {
                LOG.debug("Invalid group chat session");
                return;
            }

            final String conversationName = chatWrapper.getConversation() != null ? chatWrapper.getConversation().getU8sConversationName() : "";

            LOG.debug("creating group chat(name:" + chatWrapper.getDisplayName() + " id:" + chatWrapper.getId() + ")");

            // The group chat is created by a text message operation that carries a name and
            // recipients but no message. Its cross-reference id is the local wrapper id, so the
            // response can find the wrapper.
            final AsnChatTextMessageOperation operation = new AsnChatTextMessageOperation();
            final AsnChatTextMessageArgument argument = new AsnChatTextMessageArgument();
            argument.setU8sConversationName(conversationName);

            UTF8StringList receipients = new UTF8StringList();
            for (final ContactWrapper contactWrapper : chatWrapper.getPartyContacts().getContactList()) {
                receipients.add(contactWrapper.getSipUri());
            }
            argument.setU8sRecipientURIs(receipients);
            argument.setU8sEventCrossRefID(chatWrapper.getId());
            operation.setAsnArgument(argument);

            webServiceConnector.executeInSerial(operation, (response, error) -> ChatManager.this.execute(() -> {
                // Looked up by the cross-reference id, because the wrapper is still keyed under it
                // at this point.
                final ChatWrapper wrapper = conversationHashMap.get(argument.getU8sEventCrossRefID());
                if (wrapper == null || wrapper.getConversation() == null) {
                    return;
                }

                if (response != null && checkResponse(response, error, true, null)) {
                    wrapper.getConversation().setU8sConversationID(response.getAsnResult().getU8sConversationID());
                    // Re-keyed under its id after the server conversation id has been set.
                    conversationHashMap.remove(argument.getU8sEventCrossRefID());
                    conversationHashMap.put(wrapper.getId(), wrapper);

                    fillGroups(wrapper);

                    LOG.debug("created group chat(name:" + wrapper.getDisplayName() + " id:" + wrapper.getId() + ")");

                    fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
                } else {

                    // The error text comes from the server error, otherwise from the exception,
                    // otherwise it stays empty.
                    String errorMessage = "";
                    if (response != null && response.getAsnError() != null) {
                        errorMessage = response.getAsnError().getU8sErrorString();
                    } else if (error != null) {
                        errorMessage = error.getLocalizedMessage();
                    }

                    LOG.error("Error while creating group chat: " + wrapper.getDisplayName());
                    Mutable(wrapper).setGroupChatFailed(true, errorMessage);
                    fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(wrapper)));
                }
            }));
        });
    }

    private void _renameGroupChat(@Nonnull ChatWrapper requester, String newName)
    {
        execute(() -> {

            ChatWrapper wrapper = conversationHashMap.get(requester.getId());
            if (wrapper == null || wrapper.getConversationId() == null) {
                LOG.debug("could not find group chat(name:" + requester.getDisplayName() + " id:" + requester.getId() + ")");
                return;
            }

            LOG.debug("renaming group chat #" + wrapper.getDisplayName() + "# to #" + newName + "#");

            final AsnChatTextMessageOperation operation = new AsnChatTextMessageOperation();
            final AsnChatTextMessageArgument argument = new AsnChatTextMessageArgument();
            argument.setU8sConversationName(newName);
            argument.setU8sConversationID(wrapper.getConversationId());
            operation.setAsnArgument(argument);

            webServiceConnector.executeInSerial(operation, null);
        });
    }

    private void _modifyChatUserList(@Nonnull ChatWrapper wrapper, @Nullable List<String> users, @Nonnull AsnChatUserlistModify mode)
    {
        execute(() -> {
            final ChatWrapper chat = conversationHashMap.get(wrapper.getId());
            // Works only for chats with a conversation id; the response is not handled.
            if (chat == null || chat.getConversationId() == null) {
                LOG.debug("could not find group chat(name:" + wrapper.getDisplayName() + " id:" + wrapper.getId() + ")");
                return;
            }

            if (users != null) {
                LOG.debug("modifying users in group chat #" + chat.getDisplayName() + "# users:" + users.toString());
            }

            final AsnChatUserlistModifyOperation operation = new AsnChatUserlistModifyOperation();
            final AsnChatUserlistModifyArgument argument = new AsnChatUserlistModifyArgument();
            argument.setU8sConversationID(chat.getConversationId());
            argument.setIChatUserlistModify(mode.getValue());
            argument.setU8sUserURIs(new UTF8StringList(users));

            operation.setAsnArgument(argument);

            webServiceConnector.executeInSerial(operation, null);
        });
    }

    public void nextPage(@Nonnull final ChatWrapper wrapper, final int numLessThanSeqId, @Nonnull final RequestListener<AsnChatGetEventsRangeOperation> listener)
    {
        // Checked before queuing; a wrapper without a conversation id cannot be paged.
        if (wrapper.getConversationId() == null) {
            LOG.warn("Chatmanager: nextPage: conversationID == null...");
            return;
        }

        execute(() -> {
            final AsnChatGetEventsRangeOperation operation = new AsnChatGetEventsRangeOperation();
            final  AsnChatGetEventsRangeArgument argument = new AsnChatGetEventsRangeArgument();
            final AsnConversationIDChoice cic = new AsnConversationIDChoice();
            cic.setU8sConversationID(wrapper.getConversationId());
            argument.setAsnConversationIDChoice(cic);
            argument.setINumLessThanSeqID(numLessThanSeqId);
            argument.setINumGreaterThanOrEqualSeqID(0);

            Integer sequenceId = wrapper.lastSeqId();
            final ChatWrapper tempWrapper;
            if (sequenceId != null) {
                tempWrapper = conversationHashMap.get(wrapper.getConversationId());
                if (tempWrapper != null) {
                    // If a load-more anchor exists at or below the newest loaded sequence id, the
                    // request is anchored one page below it. For example, anchor 40 with page size
                    // 5 gives 35, and on success 35 becomes the new anchor. Without a last
                    // sequence id, no ISequenceID is sent and the anchor stays unchanged.
                    if (tempWrapper.loadMore() && tempWrapper.getLoadMoreSeqId() <= sequenceId) {
                        sequenceId = tempWrapper.getLoadMoreSeqId() - numLessThanSeqId;
                    }
                } else {

                    LOG.error("Loading earlier message for an invalid chat wrapper!!!");
                }
                argument.setISequenceID(sequenceId);
            } else {
                tempWrapper = null;
            }

            operation.setAsnArgument(argument);

            final Integer requestedSequenceId = sequenceId;
            webServiceConnector.executeInParallel(operation, (op, webServiceError) -> ChatManager.this.execute(() -> {

                checkResponse(op, webServiceError, true, (resultParam) -> {
                    if (requestedSequenceId != null && tempWrapper != null) {
                        Mutable(tempWrapper).setLoadMoreSeqId(requestedSequenceId);
                    }
                });

                listener.requestFinished(op, webServiceError);
            }));
        });
    }

    public void nextPage(@Nonnull final ChatWrapper wrapper, @Nonnull final RequestListener<AsnChatGetEventsRangeOperation> listener)
    {
        // Uses PAGE_SIZE events per page.
        nextPage(wrapper, PAGE_SIZE, listener);
    }

    @Override
    public boolean usable()
    {
        // Usable only once the own SIP URI is known.
        return sip != null;
    }

    public void searchMessages(@Nonnull String searchText, int offset, @Nonnull String session, @Nullable RequestListener<AsnChatFindEventsOperation> listener)
    {
        execute(() -> {

            final AsnChatFindEventsArgument argument = new AsnChatFindEventsArgument();
            argument.setU8sSearchString(searchText);
            argument.setIOffset(offset);
            // Ten hits per request; offset pages through the results.
            argument.setIMaxEvents(10);

            if (!SEARCH_MESSAGES_IN_ALL_CHATS.equals(session)) {
                argument.setU8sConversationID(session);
            }

            final AsnChatFindEventsOperation operation = new AsnChatFindEventsOperation();
            operation.setAsnArgument(argument);

            webServiceConnector.executeInParallel(operation, listener);
        });
    }

    public void addEventFromPushNotification(@Nonnull ChatWrapper wrapper, @Nonnull AsnChatEvent event)
    {
        execute(() -> {

            ChatWrapper tempWrapper = conversationHashMap.get(wrapper.getConversationId());
            // The event is added only to a known conversation, and only if no event with the same
            // sequence id exists, so it is never stored twice.
            if (tempWrapper != null && tempWrapper.get(event.getIConvSequenceID()) == null) {
                Mutable(tempWrapper).add(event);
            }
        });
    }

    public static class OperationSetChatContactAndPartyContacts
    {
        @Nonnull public String conversationId;
        @Nonnull public ContactWrapper contact;
        @Nonnull public List<ContactWrapper> partyContacts;
        @Nonnull public List<ContactWrapper> nonPartyContacts;

        public OperationSetChatContactAndPartyContacts(@Nonnull final String conversationId, @Nonnull final ContactWrapper contact, @Nonnull final List<ContactWrapper> partyContacts, @Nonnull final List<ContactWrapper> nonPartyContacts)
        throws IllegalArgumentException
        {
            // An empty conversation id or an empty party list is rejected.
            if (conversationId.isEmpty() || partyContacts.isEmpty()) {
                throw new IllegalArgumentException();
            }

            this.conversationId = conversationId;
            this.contact = contact;
            this.partyContacts = partyContacts;
            this.nonPartyContacts = nonPartyContacts;
        }
    }

    public void doMultipleOperationSetChatContactAndPartyContacts(@Nonnull final List<OperationSetChatContactAndPartyContacts> list, final boolean runImmediately, @Nonnull Callback<String> callback)
    {
        if (list.size() <= 0) {
            return;
        }

        final Runnable r = () -> {

            final long time1 = System.currentTimeMillis();
            final List<ChatWrapper> affectedWrappers = new ArrayList<>();

            for (final OperationSetChatContactAndPartyContacts operation : list) {

                // The map key is obtained using translateConnectionIdToConversationId().
                ChatWrapper wrapper = conversationHashMap.get(ChatWrapper.translateConnectionIdToConversationId(operation.conversationId));

                // Fall back to comparing against a temporary wrapper built from the connection id.
                if (wrapper == null) {
                    final ChatWrapperMutable tempWrapper = new ChatWrapperMutable(getSip(), operation.conversationId);

                    // Scans all wrappers; if several are equal, the last one found wins.
                    for (final ChatWrapper chatWrapper : conversationHashMap.values()) {
                        if (chatWrapper.equals(tempWrapper)) {
                            wrapper = chatWrapper;
                        }
                    }
                }

                if (wrapper != null && wrapper.needSetChatContactAndPartyContacts(operation.contact)) {
                    callback.call("setChatContactAndPartyContacts 01 id:" + (wrapper.getConversationId() != null ? wrapper.getConversationId() : "invalid") + " displayName:" + wrapper.getDisplayName() + " curValid:" + (wrapper.getContact() != null && wrapper.getContact().getBValid() != null && wrapper.getContact().getBValid()) + " conValid:" + (operation.contact.getContact() != null &&  operation.contact.getContact().getBValid() != null &&  operation.contact.getContact().getBValid()));
                    callback.call("setChatContactAndPartyContacts 02 current:" + wrapper.getPartyContacts().size() + " new:" + operation.partyContacts.size() + " parties:" + wrapper.getRemoteParties().size());

                    Mutable(wrapper).setChatContactAndPartyContacts(operation.contact, operation.partyContacts, operation.nonPartyContacts);
                    affectedWrappers.add(wrapper);
                }
            }

            final long time2 = System.currentTimeMillis();
            LOG.debug("setChatContactAndPartyContacts 03 time elapsed:" + (time2 - time1) + " operation:" + list.size() + " changed:" + affectedWrappers.size());

            final long time3 = System.currentTimeMillis();

            if (affectedWrappers.size() > 0) {
                LOG.info("fillGroups 00 ALTERNATIVE setChatContactAndPartyContacts");
                // Wrappers stay in their groups; only the groups that hold them are reported.
                fillGroupsAlternative(affectedWrappers);

                fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(affectedWrappers));
            }

            final long time4 = System.currentTimeMillis();
            LOG.debug("setChatContactAndPartyContacts 04 time elapsed:" + (time4 - time3) + " conversationHashMap:" + conversationHashMap.size() + " changed:" + affectedWrappers.size());
        };

        // With runImmediately, the batch runs on the calling thread only if the lock is free.
        // Otherwise it is dropped, not queued.
        if (runImmediately) {

            // Runs only if the lock could be acquired.
            if (tryLock()) {
                r.run();
                unlock();
            }
        } else {
            execute(r);
        }
    }

    public void doMultipleOperationUpdateChatContactAndPartyContacts(@Nonnull final List<ContactWrapper> contactWrapperList, final boolean runImmediately, @Nonnull Callback<String> callback)
    {
        final Runnable r = () -> {

            final long time1 = System.currentTimeMillis();
            final List<ChatWrapper> affectedWrappers = new ArrayList<>();

            for (final ContactWrapper contactWrapper : contactWrapperList) {
                for (final ChatWrapper chatWrapper : conversationHashMap.values()) {
                    // A chat matches when it equals the contact or has it among its party
                    // contacts.
                    if (chatWrapper.equals(contactWrapper) || chatWrapper.getPartyContacts().contains(contactWrapper)) {
                        callback.call("updateChatContactAndPartyContacts 01 id:" + (chatWrapper.getConversationId() != null ? chatWrapper.getConversationId() : "invalid") + " displayName:" + chatWrapper.getDisplayName());
                        callback.call("updateChatContactAndPartyContacts 02 contact:" + contactWrapper.getDisplayName());

                        Mutable(chatWrapper).updateChatContactAndPartyContacts(contactWrapper);
                        affectedWrappers.add(chatWrapper);
                    }
                }
            }

            final long time2 = System.currentTimeMillis();
            LOG.debug("updateChatContactAndPartyContacts 03 time elapsed:" + (time2 - time1) + " contactWrapperList:" + contactWrapperList.size() + " changed:" + affectedWrappers.size());

            final long time3 = System.currentTimeMillis();

            if (affectedWrappers.size() > 0) {

                callback.call("fillGroups 00 ALTERNATIVE updateChatContactAndPartyContacts");
                fillGroupsAlternative(affectedWrappers);

                fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(affectedWrappers));
            }

            final long time4 = System.currentTimeMillis();
            LOG.debug("updateChatContactAndPartyContacts 04 time elapsed:" + (time4 - time3) + " conversationHashMap:" + conversationHashMap.size() + " changed:" + affectedWrappers.size());
        };

        // As above, the batch is dropped when the lock is busy.
        if (runImmediately) {
            if (tryLock()) {
                r.run();
                unlock();
            }
        } else {
            execute(r);
        }
    }

    @Nonnull
    private static ChatWrapperMutable Mutable(@Nonnull final ChatWrapper chatWrapper)
    {
        // A wrapper that is not mutable yields a new copy that is not put into the map, so changes
        // made through it do not reach the cached instance.
        if (chatWrapper instanceof ChatWrapperMutable) {
            return (ChatWrapperMutable)chatWrapper;
        } else {
            // We reach this point, if the cache has an invalid state.
            LOG.error("There should be a problem with ChatWrapper object!!!");
            return new ChatWrapperMutable(chatWrapper);
        }
    }

    /**
     * Return the key, under which the revision is stored in permanent memory.
     *
     * @return  Returns the revision key
     */
    @Nonnull
    @Override
    protected String getRevisionKey()
    {
        return REVISION_KEY;
    }

    public interface Persistence
    {
        List<ChatWrapper> readChats(Revision revision);
        void saveChats(List<ChatWrapper> list, Revision revision, Callback<Void> callback);
        ContactWrapper readOwnContact();
    }

    /**
     * Number of conversations with unread incoming messages, not the number of messages. Equality
     * and hash code depend only on the count.
     */
    public static class UnreadConversationCount
    {
        private int count = 0;

        public int getCount()
        {
            return count;
        }

        public boolean equals(final Object o)
        {
            boolean result = true;

            if (this == o) {
                return true;
            }

            if (!(o instanceof UnreadConversationCount)) {
                return false;
            }

            UnreadConversationCount uo = (UnreadConversationCount)o;
            if (this.count != uo.count) {
                result = false;
            }

            return result;
        }

        public int hashCode()
        {
            return this.count;
        }
    }

    public static class NewMessage
    {
        private final long time;
        private final String conversationId;

        public NewMessage(final long time, final String conversationId)
        {
            this.time = time;
            this.conversationId = conversationId;
        }

        public long getTime()
        {
            return time;
        }

        public String getConversationId()
        {
            return conversationId;
        }

        public boolean equals(final Object o)
        {
            if (o.getClass() != getClass()) {
                return false;
            }

            return true;
        }
    }

    /**
     * Does not override equals, so the pending list compares these objects by identity.
     */
    static class MessageStatusChangeParams
    {
        @Nonnull private final AsnChatEvent event;
        private final AsnChatMessageStatus newStatus;
        private final boolean includingAllPreviousMessages;

        MessageStatusChangeParams(@Nonnull final AsnChatEvent event, AsnChatMessageStatus newStatus, boolean includingAllPreviousMessages)
        {
            this.event = event;
            this.newStatus = newStatus;
            this.includingAllPreviousMessages = includingAllPreviousMessages;
        }
    }

}
