/*
 * Empty serializable result type with no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatGetConversationOverviewResult implements Serializable
{
}
