/*
 * Plain ArrayList of journal entry changes, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnJournalEntryChangedArgumentList extends ArrayList<AsnJournalEntryChangedArgument>
{
}
