/*
 * Has no fields, so success carries no data.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAbsentStateSetUserResult implements Serializable
{
}
