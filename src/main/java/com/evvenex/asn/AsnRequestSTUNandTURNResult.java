/*
 * Empty result type of the STUN and TURN request, with no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnRequestSTUNandTURNResult implements Serializable
{
}
