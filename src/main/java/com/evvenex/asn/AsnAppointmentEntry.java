/*
 * A serializable type with no fields.
 */
package com.evvenex.asn;

import java.io.Serializable;

public class AsnAppointmentEntry implements Serializable
{
}
