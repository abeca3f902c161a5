/*
 * Request for binary transfer settings; it carries no fields at all.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnGetBinaryTransferSettingsArgument implements Serializable
{
}
