/*
 * Request for marking all journal entries as read; it carries no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnMarkAllJournalEntriesAsReadArgument implements Serializable
{
}
