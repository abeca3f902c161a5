/*
 * Typed ArrayList of chat conversations with no added behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnChatConversationList extends ArrayList<AsnChatConversation>
{
}
