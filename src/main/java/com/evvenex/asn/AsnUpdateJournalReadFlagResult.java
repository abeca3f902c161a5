/*
 * Empty result of the update-journal-read-flag operation, with no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnUpdateJournalReadFlagResult implements Serializable
{
}
