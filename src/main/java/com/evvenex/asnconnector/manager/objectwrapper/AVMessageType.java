package com.evvenex.asnconnector.manager.objectwrapper;

import javax.annotation.Nonnull;

/**
 * This enum is used to intern all types of messages that can be exchanged via a
 * DataChannel.
 * 
 */
public enum AVMessageType {
    /**
     * rawValue is fixed per constant and currently equals the declaration position; adding a
     * constant other than at the end shifts ordinals but not raw values.
     */
    Undefined(0), //just default type - every illegal message
    ICECandidate(1), //Message with a ICE Candidate
    ICECandidateSDP(2),
    CameraControl(3), //Message with a Camera Command (i.e. ZoomIn)
    MyDeviceState(4), //Message with my current microphone and videostream state (i.e. || MUTE || PLAY)
    ICECandidateEND(5),
    RenegotiateOffer(6),
    RenegotiateAnswer(7),
    RenegotiateDecline(8);

    @Nonnull
    public final Integer rawValue;

    AVMessageType(@Nonnull Integer value)
    {
        this.rawValue = value;
    }
}
