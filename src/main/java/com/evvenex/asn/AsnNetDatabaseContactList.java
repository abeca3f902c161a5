/*
 * Typed ArrayList of contact records, adding no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnNetDatabaseContactList extends ArrayList<AsnNetDatabaseContact>
{
}
