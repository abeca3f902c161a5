/*
 * Result of a persistence subscribe; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnClientPersistenceSubscribeResult implements Serializable
{
}
