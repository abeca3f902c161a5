/*
 * Typed ArrayList of journal entries, adding no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnNetDatabaseJournalList extends ArrayList<AsnNetDatabaseJournal>
{
}
