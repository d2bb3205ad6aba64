/*
 * Holds the data common to every uploaded event. SensorsDataAPI.track fills it through the setters
 * and then asks the subclass for its JSON, queueing only a non-null result.
 */
package com.ld.analytics.sdk.core.event;

import com.ld.analytics.sdk.internal.beans.EventType;

import org.json.JSONObject;

/**
 * An event as it is uploaded; toJSONObject() returns null for one that is dropped.
 */
public abstract class Event {
  private JSONObject mExtras;
  private int mTrackId;
  private long mTime;
  private EventType mType;
  private JSONObject mProperties;

  public abstract JSONObject toJSONObject();

  public JSONObject getExtras() {
    return mExtras;
  }

  public int getTrackId() {
    return mTrackId;
  }

  public void setTrackId(int trackId) {
    mTrackId = trackId;
  }

  public long getTime() {
    return mTime;
  }

  public void setTime(long time) {
    mTime = time;
  }

  public EventType getType() {
    return mType;
  }

  public void setType(EventType type) {
    mType = type;
  }

  public JSONObject getProperties() {
    return mProperties;
  }

  /**
   * Keeps the reference rather than a copy, because track then lets the preset plugin add to this
   * same object.
   */
  public void setProperties(JSONObject properties) {
    mProperties = properties;
  }
}
