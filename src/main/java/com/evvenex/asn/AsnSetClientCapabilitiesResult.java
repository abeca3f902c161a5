/*
 * Empty result of the set-client-capabilities operation, with no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSetClientCapabilitiesResult implements Serializable
{
}
