/*
 * Result holding a single key string, readable but with no setter.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAppsRegisterPushResult implements Serializable
{
	private String key;

	public String getKey() { return key; }
}
