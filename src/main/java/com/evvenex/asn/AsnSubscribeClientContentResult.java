/*
 * Empty result of the subscribe-client-content operation, with no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSubscribeClientContentResult implements Serializable
{
}
