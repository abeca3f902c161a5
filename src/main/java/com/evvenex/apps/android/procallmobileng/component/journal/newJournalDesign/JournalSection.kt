package com.evvenex.apps.android.procallmobileng.component.journal.newJournalDesign

/** The entries of one day, newest first, under the day's title. */
class JournalSection(val sectionTitle: String?, val entries: List<JournalDatabaseAndContactWrapper>?)
