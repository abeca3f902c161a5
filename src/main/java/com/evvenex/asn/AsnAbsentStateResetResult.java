/*
 * Has no fields, so a successful reset carries no data.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAbsentStateResetResult implements Serializable
{
}
