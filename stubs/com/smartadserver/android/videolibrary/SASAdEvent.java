// Stand-in for the video ad library's SASAdEvent: an ad sequence (break) starting or completing.
package com.smartadserver.android.videolibrary;

public class SASAdEvent {

    public static final int EVENT_TYPE_SEQUENCE_STARTED = 0;
    public static final int EVENT_TYPE_SEQUENCE_COMPLETED = 1;

    public static final String SEQUENCE_TYPE_POSTROLL = "postroll";

    public final int eventType;
    public final String sequenceType;
    public final int adPosition;

    public SASAdEvent(int eventType, String sequenceType, int adPosition) {
        this.eventType = eventType;
        this.sequenceType = sequenceType;
        this.adPosition = adPosition;
    }
}
