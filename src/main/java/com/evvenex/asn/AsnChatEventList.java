/*
 * Typed ArrayList of chat events with no added behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnChatEventList extends ArrayList<AsnChatEvent>
{
}
