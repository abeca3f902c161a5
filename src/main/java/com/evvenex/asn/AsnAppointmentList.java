/*
 * A plain ArrayList of AsnAppointmentEntry that adds no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnAppointmentList extends ArrayList<AsnAppointmentEntry>
{
}
