/*
 * Empty result of the set-dynamic-rights operation, with no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSetDynamicRightsResult implements Serializable
{
}
