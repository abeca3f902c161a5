/*
 * Has no fields, so a successful transfer start carries no data.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAVTransferStartResult implements Serializable
{
}
