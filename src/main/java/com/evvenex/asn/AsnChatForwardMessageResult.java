/*
 * Empty serializable result type; it holds no fields or data.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatForwardMessageResult implements Serializable
{
}
