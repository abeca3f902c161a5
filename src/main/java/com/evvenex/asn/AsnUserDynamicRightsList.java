/*
 * A growable list of AsnUserDynamicRights, adding nothing to ArrayList.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnUserDynamicRightsList extends ArrayList<AsnUserDynamicRights>
{
}
