/*
 * Empty serializable result type; it carries no fields or data.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatSubscribeEventsResult implements Serializable
{
}
