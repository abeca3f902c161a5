/*
 * Typed ArrayList of chat parties with no added behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnChatParties extends ArrayList<AsnChatParty>
{
}
