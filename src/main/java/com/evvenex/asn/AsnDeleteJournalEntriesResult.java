/*
 * Result of deleting journal entries; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnDeleteJournalEntriesResult implements Serializable
{
}
