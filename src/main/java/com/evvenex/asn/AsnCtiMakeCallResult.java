/*
 * Result of placing a call; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiMakeCallResult implements Serializable
{
}
