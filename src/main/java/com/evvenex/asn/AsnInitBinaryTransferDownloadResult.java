/*
 * Result of starting a download; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnInitBinaryTransferDownloadResult implements Serializable
{
}
