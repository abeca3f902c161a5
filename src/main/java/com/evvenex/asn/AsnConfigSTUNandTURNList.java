/*
 * Plain ArrayList of STUN and TURN settings, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnConfigSTUNandTURNList extends ArrayList<AsnConfigSTUNandTURN>
{
}
