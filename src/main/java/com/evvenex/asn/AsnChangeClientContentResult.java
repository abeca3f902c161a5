/*
 * Empty serializable result type with no fields or data.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnChangeClientContentResult implements Serializable
{
}
