/*
 * Empty serializable result of the mark-all-as-read operation; it has no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnMarkAllJournalEntriesAsReadResult implements Serializable
{
}
