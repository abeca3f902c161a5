/*
 * Typed ArrayList of presence snapshots, adding no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnPresenceList extends ArrayList<AsnPresence>
{
}
