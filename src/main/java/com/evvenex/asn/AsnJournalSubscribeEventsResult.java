/*
 * Result of a journal event subscription; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnJournalSubscribeEventsResult implements Serializable
{
}
