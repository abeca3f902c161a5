/*
 * Request for enumerating lines; it carries no fields at all.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCtiEnumerateLinesArgument implements Serializable
{
}
