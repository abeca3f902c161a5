/*
 * Result of a persistence read; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientPersistenceReadResult implements Serializable
{
}
