/*
 * Empty serializable result type carrying no fields or data.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChatSetMessagesStatusResult implements Serializable
{
}
