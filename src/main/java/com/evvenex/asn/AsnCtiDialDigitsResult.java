/*
 * Result of dialing digits; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiDialDigitsResult implements Serializable
{
}
