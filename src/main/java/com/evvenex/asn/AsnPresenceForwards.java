/*
 * Typed ArrayList of line forwards, adding no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnPresenceForwards extends ArrayList<AsnPresenceForward>
{
}
