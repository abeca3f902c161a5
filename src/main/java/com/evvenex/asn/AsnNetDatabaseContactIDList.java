/*
 * Typed ArrayList of contact identifiers, adding no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnNetDatabaseContactIDList extends ArrayList<AsnNetDatabaseContactID>
{
}
