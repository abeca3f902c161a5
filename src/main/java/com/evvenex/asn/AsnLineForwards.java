/*
 * Plain ArrayList of line forwards, giving the sequence a named type.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnLineForwards extends ArrayList<AsnLineForward>
{
}
