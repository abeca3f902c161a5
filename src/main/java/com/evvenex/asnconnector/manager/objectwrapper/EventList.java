package com.evvenex.asnconnector.manager.objectwrapper;

import com.evvenex.asn.AsnChatEvent;
import com.evvenex.asnconnector.util.StringUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Class holding ASN Events of the Chat Service.
 * It provides the access via the ASN ConvSequenceID and the ASN CrossReferenceID
 */
public class EventList extends TreeSet<AsnChatEvent> implements Serializable {

    public EventList() {
        // Ordering and duplicate detection come from this comparator, not from equals() of the
        // events.
        super(new EventComparotor());
    }

    /**
     * Obtain an event from the list
     * @param iConvSequenceID ID of the message
     * @return the message if existing, or null
     * */
    @Nullable
    public AsnChatEvent get(int iConvSequenceID) {
        AsnChatEvent dummy = new AsnChatEvent();
        dummy.setIConvSequenceID(iConvSequenceID);

        // floor() returns the greatest event not above the probe, so a neighbour with another
        // sequence ID is rejected by the check below.
        AsnChatEvent ret = this.floor(dummy);
        if (ret == null || ret.getIConvSequenceID() != iConvSequenceID)
            return null;
        else
            return ret;
    }

    /**
     *
     * @param u8sEventCrossRefID The CrossReferenceID of the message
     * @return the message if existing, or null
     */
    @Nullable
    public AsnChatEvent get (@Nullable String u8sEventCrossRefID) {
        if (StringUtils.isNullOrEmpty(u8sEventCrossRefID))
            return null;

        // Searches newest to oldest by the set's ordering.
        Iterator<AsnChatEvent> iterator = descendingIterator();

        for(;iterator.hasNext();) {
            AsnChatEvent e = iterator.next();
            // The search stops at the first event without a cross reference ID, so older events
            // past it are never matched.
            if (e.getU8sEventCrossRefID().isEmpty())
                break;
            if (e.getU8sEventCrossRefID().equals(u8sEventCrossRefID))
                return e;
        }

        return null;
    }

    /**
     * Remove a message from this list
     * @param iConvSequenceID Sequence ID of the message
     * @return The removed messaged
     */
    @Nullable
    public AsnChatEvent remove(int iConvSequenceID) {
        // Looks up the stored instance first so the set removes exactly that element.
        AsnChatEvent ret = get(iConvSequenceID);
        if (ret != null)
            super.remove(ret);
        return ret;
    }
}
