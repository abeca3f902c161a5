/*
 * Serializable type with no fields or methods of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAuthenticationChoice implements Serializable
{
}
