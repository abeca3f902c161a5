package com.evvenex.apps.android.procallmobileng.component.journal.newJournalDesign

import com.evvenex.asn.AsnNetDatabaseJournal
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper

/** A journal entry with the contact it was made with (a real one, or one made from the entry). */
data class JournalDatabaseAndContactWrapper(val journalDatabaseJournal: AsnNetDatabaseJournal, val contactWrapper: ContactWrapper)
