/*
 * The event kinds, only TRACK, whose toString is the lower-case track rather than the constant
 * name.
 */
package com.ld.analytics.sdk.internal.beans;

public enum EventType {
    TRACK;

    public boolean isTrack() {
        return this == TRACK;
    }

    @Override
    public String toString() {
        return "track";
    }
}
