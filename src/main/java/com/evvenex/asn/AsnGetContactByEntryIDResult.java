/*
 * Result of a contact lookup by entry ID; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnGetContactByEntryIDResult implements Serializable
{
}
