/*
 * Empty serializable result type with no fields, so it carries no data.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnBinaryTransferDownloadCompletedResult implements Serializable
{
}
