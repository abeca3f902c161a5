package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnConfigSTUNandTURNList;
import com.evvenex.asn.AsnContact;
import com.evvenex.asn.AsnDeleteJournalEntriesArgument;
import com.evvenex.asn.AsnDeleteJournalEntriesOperation;
import com.evvenex.asn.AsnJournalEntryChangedArgument;
import com.evvenex.asn.AsnJournalEntryChangedOperation;
import com.evvenex.asn.AsnJournalEntryListChangedOperation;
import com.evvenex.asn.AsnJournalSubscribeEventsArgument;
import com.evvenex.asn.AsnJournalSubscribeEventsOperation;
import com.evvenex.asn.AsnMarkAllJournalEntriesAsReadArgument;
import com.evvenex.asn.AsnMarkAllJournalEntriesAsReadOperation;
import com.evvenex.asn.AsnNetDatabaseJournal;
import com.evvenex.asn.AsnNetDatabaseJournalCallType;
import com.evvenex.asn.AsnNetDatabaseJournalList;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnUpdateJournalReadFlagArgument;
import com.evvenex.asn.AsnUpdateJournalReadFlagOperation;
import com.evvenex.asn.UTF8StringList;
import com.evvenex.asnconnector.connection.RequestListener;
import com.evvenex.asnconnector.connection.WebServiceConnector;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.objectwrapper.ContactId;
import com.evvenex.asnconnector.manager.objectwrapper.JournalDateGroup;
import com.evvenex.asnconnector.util.AsnDateUtil;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.evvenex.asnconnector.util.StringUtils;
import com.evvenex.asnconnector.util.UniversalAssert;
import com.evvenex.asnconnector.util.reflection.CloneUtil;
import com.evvenex.asnconnector.util.reflection.MergeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JournalManager extends AbstractManager
{
    @Nonnull
    public static final String REVISION_KEY = "journalRevision";

    @Nonnull
    private static final Logger LOG = LoggerFactory.getLogger(JournalManager.class);

    @Nonnull
    private static final Integer MAX_ENTRIES = 300;

    @Nullable
    protected List<AsnNetDatabaseJournal> journals = new AsnNetDatabaseJournalList();

    @Nonnull
    private final List<JournalDateGroup> journalDateGroups = new ArrayList<>();

    @Nonnull
    private UnreadJournalCount unreadJournalCount = new UnreadJournalCount();

    @Nonnull
    private final Persistence persistence;

    public JournalManager(@Nonnull final WebServiceConnector webServiceConnector,
                          @Nonnull final Persistence persistence)
    {
        super(webServiceConnector);
        this.persistence = persistence;

        init();
    }

    public interface Persistence
    {
        void saveJournals(@Nullable List<AsnNetDatabaseJournal> journals,
                          @Nullable Revision revision,
                          @Nonnull Callback<Void> callback);

        @Nullable
        List<AsnNetDatabaseJournal> readJournals(@Nonnull Revision revision);
    }

    @Override
    public void persistData(final Callback<Void> callback)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                Revision revision = new Revision(REVISION_KEY, getRevisionOfRuntimeData());

                List<AsnNetDatabaseJournal> toSave;

                if (journals != null)
                    toSave = CloneUtil.INSTANCE.clone(journals);
                else
                    toSave = new ArrayList<>();

                persistence.saveJournals(toSave, revision, callback);
            }
        });
    }

    @Override
    protected String getRevisionKey()
    {
        return REVISION_KEY;
    }

    @Override
    public void readPersistedData()
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        List<AsnNetDatabaseJournal> persistedJournals = persistence.readJournals(revision);

        LOG.info("Setting revision to {} with journals{} ", revision, persistedJournals);

        if (persistedJournals != null && !persistedJournals.isEmpty())
        {
            Collections.sort(persistedJournals, JournalDateGroup.comp);
            journals = persistedJournals;

            createDateGroups(journals);

            for (AsnNetDatabaseJournal journal : journals)
                lookupContact(journal);

            List<JournalDateGroup> clonedModifiedDateGroups = new ArrayList<>();

            for (JournalDateGroup dateGroup : journalDateGroups)
            {
                dateGroup.apply(journals);

                if (dateGroup.modified())
                    clonedModifiedDateGroups.add(CloneUtil.INSTANCE.clone(dateGroup));
            }

            if (!clonedModifiedDateGroups.isEmpty())
                fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(clonedModifiedDateGroups));

            List<AsnNetDatabaseJournal> clonedJournals = CloneUtil.INSTANCE.clone(journals);

            if (clonedJournals != null)
                fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(clonedJournals));
        }
        else
        {
            if (journals != null)
            {
                journals.clear();
                journalDateGroups.clear();
            }
        }

        countUnread();
    }

    @Override
    protected void loggedOut()
    {
        // nothing to do
    }

    @Override
    protected void clearPersistedData()
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        if (journals != null)
        {
            List<AsnNetDatabaseJournal> deletedJournals = new ArrayList<>(journals);
            journals.clear();                                                           //clear journals
            fireEvent(Action.REMOVED, CloneUtil.INSTANCE.clone(deletedJournals));

            List<JournalDateGroup> deletedDateGroups = new ArrayList<>(journalDateGroups);
            journalDateGroups.clear();                                                  //clear journalDateGroups
            fireEvent(Action.REMOVED, CloneUtil.INSTANCE.clone(deletedDateGroups));

            unreadJournalCount.count = 0;

            persistData(new Callback<Void>()
            {
                @Override
                public void call(Void aVoid)
                {

                }
            });
        }
        else
        {
            LOG.warn("JournalManager: journals == null -> nothing to persist");
        }
    }

    @Override
    protected void validateCache()
    {
        // duplicate connection ids collapse in the set
        TreeSet<AsnNetDatabaseJournal> journalSet =
            new TreeSet<>(new Comparator<AsnNetDatabaseJournal>()
            {
                @Override
                public int compare(AsnNetDatabaseJournal o1, AsnNetDatabaseJournal o2)
                {
                    return o1.getU8sConnectionID().compareTo(o2.getU8sConnectionID());
                }
            });
        journalSet.addAll(journals);

        boolean inconsistent = journals != null && (journalSet.size() != journals.size());

        if (inconsistent)
            throw new RuntimeException("Inconcisty detected:" +
                                           "\nSet:" + journalSet +
                                           "\nJournals:" + journals);
    }

    @Nonnull
    public UUID addJournalSubscriber(@Nonnull final EventListener<AsnNetDatabaseJournal> listener)
    {
        return super.addSubscriber(listener, new Runnable()
        {
            @Override
            public void run()
            {
                if (journals != null)
                {
                    List<AsnNetDatabaseJournal> clonedList = CloneUtil.INSTANCE.clone(journals);
                    listener.onEvent(Action.ADDED, clonedList);
                }
            }
        });
    }


    @Nonnull
    public UUID addJournalSubscriber(@Nonnull final AsnNetDatabaseJournal journal,
                                     @Nonnull final EventListener<AsnNetDatabaseJournal> listener)
    {
        return super.addSubscriber(journal, listener, new Runnable()
        {
            @Override
            public void run()
            {
                AsnNetDatabaseJournal result = find(journal.getU8sConnectionID());

                if (result != null)
                {
                    listener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(result)));
                }
            }
        });
    }

    @Nonnull
    public UUID addJournalDateGroupSubscriber(@Nonnull final EventListener<JournalDateGroup> listener)
    {
        return super.addSubscriber(listener, new Runnable()
        {
            @Override
            public void run()
            {
                listener.onEvent(Action.ADDED, CloneUtil.INSTANCE.clone(journalDateGroups));
            }
        });
    }

    @Nonnull
    public UUID addUnreadJournalSubscriber(@Nonnull final EventListener<UnreadJournalCount> listener)
    {
        return super.addSubscriber(listener, new Runnable()
        {
            @Override
            public void run()
            {
                listener.onEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(unreadJournalCount)));
            }
        });
    }


    @Override
    protected void loggedIn(@Nonnull AsnContact currentUser, @Nullable AsnConfigSTUNandTURNList stunAndTurnList, boolean firstStart)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        if (firstStart)
            subscribeForJournalEvents();
    }

    private void subscribeForJournalEvents()
    {
        final AsnJournalSubscribeEventsOperation journalSubscribeEventsOperation = new AsnJournalSubscribeEventsOperation();

        final AsnJournalSubscribeEventsArgument argument = new AsnJournalSubscribeEventsArgument();
        argument.setBReceiveJournalEvents(true);
        argument.setILastKnownGlobTransactionID(getRevisionOfRuntimeData());
        argument.setIMaxEntries(MAX_ENTRIES);

        journalSubscribeEventsOperation.setAsnArgument(argument);

        webServiceConnector.execute(journalSubscribeEventsOperation, (operation, error) -> execute(() ->
        {
            if (operation != null)
            {
                checkResponse(operation, error, true, null);
            }
            else
            {
                LOG.error("JournalManager.subscribeForJournalEvents: operation is null.");
            }
        }));
    }

    private void lookupContact(@Nonnull AsnNetDatabaseJournal journal)
    {
        getContactIDFromJournalEntry(journal);
    }

    @Nullable
    public static ContactId getContactIDFromJournalEntry(final @Nonnull AsnNetDatabaseJournal journal)
    {
        if (StringUtils.isNullOrEmpty(journal.getU8sContactEntryID()) ||
                StringUtils.isNullOrEmpty(journal.getU8sContactEntryDBID()) ||
                StringUtils.isNullOrEmpty(journal.getU8sContactEntryStoreID()))
        {
            return null;
        }

        ContactId contactId = new ContactId();
        contactId.setU8sEntryID(journal.getU8sContactEntryID());
        contactId.setU8sEntryIDDB(journal.getU8sContactEntryDBID());
        contactId.setU8sEntryIDStore(journal.getU8sContactEntryStoreID());
        return contactId;
    }

    public void delete(@Nonnull final RequestListener<AsnDeleteJournalEntriesOperation> listener,
                       @Nonnull final List<AsnNetDatabaseJournal> journals)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                final String[] connectionIds = new String[journals.size()];
                for (int i = 0; i < journals.size(); ++i)
                {
                    connectionIds[i] = journals.get(i).getU8sConnectionID();
                }

                delete(listener, connectionIds);
            }
        });
    }

    public void delete(@Nonnull final RequestListener<AsnDeleteJournalEntriesOperation> listener,
                       @Nonnull final String... connectionIds)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                AsnDeleteJournalEntriesOperation deleteJournalEntriesOperation = new AsnDeleteJournalEntriesOperation();
                AsnDeleteJournalEntriesArgument argument = new AsnDeleteJournalEntriesArgument();
                final UTF8StringList u8sConnectionIDList = new UTF8StringList(Arrays.asList(connectionIds));

                argument.setU8sConnectionIDList(u8sConnectionIDList);
                deleteJournalEntriesOperation.setAsnArgument(argument);

                webServiceConnector.execute(deleteJournalEntriesOperation, listener);
            }
        });
    }

    public void setRead(final boolean isRead, @Nonnull final RequestListener<AsnUpdateJournalReadFlagOperation> listener,
                        @Nonnull final String... connectionIds)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                AsnUpdateJournalReadFlagOperation operation = new AsnUpdateJournalReadFlagOperation();
                AsnUpdateJournalReadFlagArgument argument = new AsnUpdateJournalReadFlagArgument();
                argument.setU8sConnectionIDList(new UTF8StringList(Arrays.asList(connectionIds)));
                argument.setBReadFlag(isRead);

                operation.setAsnArgument(argument);

                webServiceConnector.execute(operation, listener);
            }
        });
    }

    public void setRead(@Nonnull final Boolean isRead, @Nonnull final RequestListener<AsnUpdateJournalReadFlagOperation> listener,
                        @Nonnull final AsnNetDatabaseJournal... journalsIn)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                List<String> connectionIds = new ArrayList<>();
                for (AsnNetDatabaseJournal journal : journalsIn)
                {
                    if (isRead)
                    {
                        if (journal.getIReadFlag() == 0)
                        {
                            connectionIds.add(journal.getU8sConnectionID());
                        }
                    }
                    else
                    {
                        if (journal.getIReadFlag() == 1)
                        {
                            connectionIds.add(journal.getU8sConnectionID());
                        }
                    }

                }

                AsnUpdateJournalReadFlagOperation operation = new AsnUpdateJournalReadFlagOperation();
                AsnUpdateJournalReadFlagArgument argument = new AsnUpdateJournalReadFlagArgument();
                argument.setU8sConnectionIDList(new UTF8StringList(connectionIds));
                argument.setBReadFlag(isRead);

                operation.setAsnArgument(argument);

                webServiceConnector.execute(operation, listener);
            }
        });
    }

    public void setAllRead(@Nonnull final RequestListener<AsnMarkAllJournalEntriesAsReadOperation> listener)
    {
        execute(new Runnable()
        {
            @Override
            public void run()
            {
                AsnMarkAllJournalEntriesAsReadOperation operation = new AsnMarkAllJournalEntriesAsReadOperation();
                operation.setAsnArgument(new AsnMarkAllJournalEntriesAsReadArgument());

                webServiceConnector.execute(operation, listener);
            }
        });
    }

    @Override
    protected void registerForWebserviceEvents()
    {
        webServiceConnector.addSubscriber(new EventListener<AsnJournalEntryListChangedOperation>(AsnJournalEntryListChangedOperation.class)
        {
            @Override
            public void onEvent(Action action, List<AsnJournalEntryListChangedOperation> objects)
            {
                final AsnJournalEntryListChangedOperation operation = objects.get(0);

                execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JournalManager.this.setRevisionOfRuntimeData(operation.getAsnArgument().getILastTransactionID());

                        if (journals != null && !operation.getAsnArgument().getJournalEntryChangedList().isEmpty())
                        {
                            List<AsnNetDatabaseJournal> addedJournals = new ArrayList<>();
                            List<AsnNetDatabaseJournal> removedJournals = new ArrayList<>();
                            List<AsnNetDatabaseJournal> changedJournals = new ArrayList<>();

                            for (AsnJournalEntryChangedArgument changedJournalEntryArgument : operation.getAsnArgument().getJournalEntryChangedList())
                            {
                                switch (changedJournalEntryArgument.getIFlags())       //flag: 1=new 2=update 3=delete 4=update(same as 2)
                                {
                                    case 1:
                                        lookupContact(changedJournalEntryArgument.getJournalEntry());

                                        journals.add(0, changedJournalEntryArgument.getJournalEntry());           //add first
                                        addedJournals.add(CloneUtil.INSTANCE.clone(changedJournalEntryArgument.getJournalEntry()));
                                        break;

                                    case 2:
                                        // FALL THROUGH
                                    case 4:
                                    {
                                        boolean found = false;

                                        for (int i = 0; i < journals.size(); ++i)
                                        {
                                            if (journals.get(i).getU8sConnectionID().equals(changedJournalEntryArgument.getJournalEntry().getU8sConnectionID()))
                                            {
                                                MergeUtil.INSTANCE.merge(journals.get(i),
                                                                         changedJournalEntryArgument.getJournalEntry());
                                                AsnNetDatabaseJournal journalCopy = CloneUtil.INSTANCE.clone(journals.get(i));

                                                if (journalCopy != null)
                                                {
                                                    lookupContact(journalCopy);
                                                    journals.set(i, journalCopy);
                                                    changedJournals.add(journalCopy);
                                                    found = true;
                                                }
                                                else
                                                {
                                                    LOG.error("JournalManager.run: newJournal is null.");
                                                }

                                                break;
                                            }
                                        }

                                        if (!found)// Not found -> add journal
                                        {
                                            lookupContact(changedJournalEntryArgument.getJournalEntry());

                                            journals.add(0, changedJournalEntryArgument.getJournalEntry());
                                            addedJournals.add(CloneUtil.INSTANCE.clone(changedJournalEntryArgument.getJournalEntry()));
                                        }
                                    }
                                    break;

                                    case 3:
                                    {
                                        for (int i = 0; i < journals.size(); ++i)
                                        {
                                            if (journals.get(i).getU8sConnectionID().equals(changedJournalEntryArgument.getJournalEntry().getU8sConnectionID()))
                                            {
                                                removedJournals.add(journals.remove(i));
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }

                            if (journals.size() > MAX_ENTRIES)
                            {
                                journals = new ArrayList<>(journals.subList(0, MAX_ENTRIES));
                            }

                            if (!changedJournals.isEmpty())
                            {
                                fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(changedJournals));
                            }

                            countUnread();

                            if (!addedJournals.isEmpty())
                            {
                                createDateGroups(addedJournals);
                                fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(addedJournals));
                            }

                            if (!removedJournals.isEmpty())
                            {
                                fireEvent(Action.REMOVED, CloneUtil.INSTANCE.clone(removedJournals));
                            }

                            List<JournalDateGroup> clonedModifiedDateGroups = new ArrayList<>();

                            for (JournalDateGroup dateGroup : journalDateGroups)
                            {
                                dateGroup.apply(journals);

                                dateGroup.setChanged(changedJournals);

                                if (dateGroup.modified())
                                {
                                    clonedModifiedDateGroups.add(CloneUtil.INSTANCE.clone(dateGroup));
                                    dateGroup.clearModifiedState();
                                }
                            }

                            if (!clonedModifiedDateGroups.isEmpty())
                                fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(clonedModifiedDateGroups));
                        }
                    }
                });
            }
        });

        webServiceConnector.addSubscriber(new EventListener<AsnJournalEntryChangedOperation>(AsnJournalEntryChangedOperation.class)
        {
            @Override
            public void onEvent(Action action, List<AsnJournalEntryChangedOperation> objects)
            {
                execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (journals != null)
                        {
                            final AsnJournalEntryChangedOperation operation = objects.get(0);
                            boolean found = false;
                            for (int i = 0; i < journals.size(); ++i)
                            {
                                if (journals.get(i).getU8sConnectionID().equals(operation.getAsnArgument().getJournalEntry().getU8sConnectionID()))
                                {
                                    MergeUtil.INSTANCE.merge(journals.get(i),
                                                             operation.getAsnArgument().getJournalEntry());

                                    fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(journals.get(i))));

                                    List<JournalDateGroup> clonedModifiedDateGroups = new ArrayList<>();

                                    for (JournalDateGroup dateGroup : journalDateGroups)
                                    {
                                        if (dateGroup.handlesJournal(journals.get(i)))
                                            dateGroup.setChanged(journals.get(i));

                                        if (dateGroup.modified())
                                        {
                                            clonedModifiedDateGroups.add(CloneUtil.INSTANCE.clone(dateGroup));
                                            dateGroup.clearModifiedState();
                                        }
                                    }

                                    if (!clonedModifiedDateGroups.isEmpty())
                                        fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(clonedModifiedDateGroups));

                                    found = true;
                                    break;
                                }
                            }

                            if (!found)// Not found -> add journal
                            {
                                lookupContact(operation.getAsnArgument().getJournalEntry());

                                journals.add(0, operation.getAsnArgument().getJournalEntry());
                                fireEvent(Action.ADDED, Collections.singletonList(CloneUtil.INSTANCE.clone(operation.getAsnArgument().getJournalEntry())));

                                createDateGroups(Collections.singletonList(operation.getAsnArgument().getJournalEntry()));

                                List<JournalDateGroup> clonedModifiedDateGroups = new ArrayList<>();

                                for (JournalDateGroup dateGroup : journalDateGroups)
                                {
                                    if (dateGroup.handlesJournal(operation.getAsnArgument().getJournalEntry()))
                                    {
                                        dateGroup.apply(journals);

                                        if (dateGroup.modified())
                                            clonedModifiedDateGroups.add(CloneUtil.INSTANCE.clone(dateGroup));

                                        break;
                                    }
                                }

                                if (!clonedModifiedDateGroups.isEmpty())
                                    fireEvent(Action.CHANGED, CloneUtil.INSTANCE.clone(clonedModifiedDateGroups));
                            }

                            countUnread();
                        }
                        else
                        {
                            LOG.warn("JournalManager: could not addSubscriber -> journals == null");
                        }
                    }
                });
            }
        });
    }

    private void createDateGroups(@Nonnull final List<AsnNetDatabaseJournal> journalsIn)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        List<JournalDateGroup> newDateGroups = new ArrayList<>();

        for (final AsnNetDatabaseJournal journal : journalsIn)
        {
            if (isChat(journal))
            {
                // chat entries get no date group
                continue;
            }

            boolean groupFound = false;

            for (JournalDateGroup dateGroup : journalDateGroups)
            {
                if (dateGroup.handlesJournal(journal))      //test if journal entry fits to an existing group
                {
                    groupFound = true;
                    break;
                }
            }

            if (!groupFound)
            {
                JournalDateGroup newDateGroup = new JournalDateGroup(AsnDateUtil.getDate(journal.getStStartTime()));
                journalDateGroups.add(newDateGroup);
                newDateGroups.add(newDateGroup);
            }
        }

        if (!newDateGroups.isEmpty())
        {
            Collections.sort(journalDateGroups);
            Collections.reverse(journalDateGroups);

            Collections.sort(newDateGroups);
            Collections.reverse(newDateGroups);

            fireEvent(Action.ADDED, CloneUtil.INSTANCE.clone(newDateGroups));
        }
    }

    @Nullable
    private AsnNetDatabaseJournal find(@Nonnull String itemId)
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        if (journals != null)
        {
            for (AsnNetDatabaseJournal journal : journals)
            {
                if (journal.getU8sConnectionID().equals(itemId))
                {
                    return journal;
                }
            }
        }
        else
        {
            LOG.error("JournalManager.find: journals is null.");
        }

        return null;
    }

    @Nullable
    public AsnNetDatabaseJournal search(@Nonnull String itemId)
    {
        AsnNetDatabaseJournal result = null;

        if (tryLock())
        {
            result = CloneUtil.INSTANCE.clone(find(itemId));
            unlock();
        }

        return result;
    }

    private void countUnread()
    {
        UniversalAssert.check(checkIfRunningSyncWithCommandQueue());

        unreadJournalCount.count = 0;

        if (journals != null)
        {
            for (AsnNetDatabaseJournal journal : journals)
            {
                // ignore chat messages
                if (!isChat(journal) && journal.getIReadFlag() == 0)
                    ++unreadJournalCount.count;
            }
        }

        fireEvent(Action.CHANGED, Collections.singletonList(CloneUtil.INSTANCE.clone(unreadJournalCount)));
    }

    public static boolean inbound(@Nonnull final AsnNetDatabaseJournal journal)
    {
        return journal.getIOrigin() == 0;
    }

    public static boolean isChat(@Nonnull final AsnNetDatabaseJournal journal)
    {
        AsnOptionalParamChoice callType = AsnOptionalParamUtil.getParamValue("CallType", journal.getOptionalParams());
        return callType != null                                                                                                       &&
            callType.getIntegerdata() != null                                                                                         &&
            callType.getIntegerdata() < AsnNetDatabaseJournalCallType.values().length                                                 &&
            AsnNetDatabaseJournalCallType.values()[callType.getIntegerdata()] == AsnNetDatabaseJournalCallType.EJOURNALCALLTYPEIM;
    }

    public static boolean isGroupChat(@Nonnull final AsnNetDatabaseJournal journal)
    {
        return isChat(journal) &&
            StringUtils.isNullOrEmpty(journal.getU8sContactEntryID()) &&
            journal.getU8sPhoneNumber().split(",").length > 1;
    }

    @Nullable
    public List<AsnNetDatabaseJournal> getJournals()
    {
        List<AsnNetDatabaseJournal> result = null;

        if (tryLock())
        {
            result = CloneUtil.INSTANCE.clone(journals);
            unlock();
        }

        return result;
    }

    public static class UnreadJournalCount
    {
        private int count = 0;

        public int getCount()
        {
            return count;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;

            if (!(obj instanceof UnreadJournalCount))
                return false;

            UnreadJournalCount other = (UnreadJournalCount)obj;

            if (count != other.count)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            return count;
        }
    }
}
