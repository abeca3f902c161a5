/*
 * Typed ArrayList of phone-line states, adding no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnPresenceLines extends ArrayList<AsnPresenceLine>
{
}
