/*
 * Empty result of the send-binary-chunk operation, with no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnSendBinaryChunkResult implements Serializable
{
}
