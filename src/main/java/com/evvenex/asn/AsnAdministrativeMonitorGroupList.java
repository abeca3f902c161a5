/*
 * A plain ArrayList of groups that adds no behaviour.
 */
package com.evvenex.asn;

import java.util.ArrayList;

public class AsnAdministrativeMonitorGroupList extends ArrayList<AsnAdministrativeMonitorGroup>
{
}
