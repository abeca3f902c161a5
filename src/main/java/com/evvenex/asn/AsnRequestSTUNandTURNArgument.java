/*
 * Empty argument, because the STUN and TURN request sends no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnRequestSTUNandTURNArgument implements Serializable
{
}
