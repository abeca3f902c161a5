/*
 * Result of clearing a connection; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiClearConnectionResult implements Serializable
{
}
