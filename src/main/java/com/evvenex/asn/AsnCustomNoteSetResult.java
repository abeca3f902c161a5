/*
 * Result of setting a custom note; it declares no fields of its own.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnCustomNoteSetResult implements Serializable
{
}
