/*
 * Typed ArrayList of string pairs, adding no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnStringPairList extends ArrayList<AsnStringPair>
{
}
