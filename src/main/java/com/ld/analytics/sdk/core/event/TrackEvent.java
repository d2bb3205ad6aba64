/*
 * Represents a tracked event and serializes it into the upload JSON. toJSONObject returns preset
 * extras unchanged when present; otherwise it combines app id, track id, time, type and a mapped
 * event key with the event's merged, checked and filtered properties.
 */
package com.ld.analytics.sdk.core.event;

import android.text.TextUtils;

import com.ld.analytics.sdk.LdApiManager;
import com.ld.analytics.sdk.LdLogUtils;
import com.ld.analytics.sdk.SALog;
import com.ld.analytics.sdk.util.JSONUtils;

import org.json.JSONObject;

public class TrackEvent extends Event {
  private JSONObject mAppProperties;
  private String mEventName;
  private String mOriginalId;
  private String mDistinctId;
  private String mLoginId;
  private String mAnonymousId;
  private String mItemType;
  private String mItemId;
  private JSONObject mIdentities;

  @Override
  public JSONObject toJSONObject() {
    try {
      // Non-null extras skip everything below: no event key mapping, attribute check or property
      // filtering is applied.
      if (getExtras() != null) return getExtras();
      JSONObject json = new JSONObject();
      json.put("appId", LdApiManager.getInstance().getAppId());

      // A track id of 0 counts as unset, so eventId is left out instead of being sent as 0.
      if (getTrackId() != 0) {
        json.put("eventId", getTrackId());
      }

      json.put("timestamp", getTime());
      json.put("type", getType());
      JSONUtils.mergeJSONObject(getAppProperties(), getProperties());
      if (!TextUtils.isEmpty(getEventName())) {
        // Two built-in names are renamed, "$AppStart" to sdk_app_active and "AppCrashed" to
        // app_crashed; any other non-empty name is sent as is.
        if (getEventName().equals("$AppStart")) {
          json.put("eventKey", "sdk_app_active");
        } else if (getEventName().equals("AppCrashed")) {
          json.put("eventKey", "app_crashed");
        } else {

          json.put("eventKey", getEventName());
        }
      }
      // JSONObject.get throws when eventKey is absent, so a null or empty event name ends in the
      // catch block and the method returns null.
      LdLogUtils.d("eventKey = " + json.get("eventKey"));


      // The check runs before removeSdkJSONObject, so it sees the properties exactly as merged
      // above.
      LdApiManager.getInstance().checkEventAttributes(getEventName(), getProperties());

      JSONUtils.removeSdkJSONObject(getProperties());
      json.put("properties", getProperties());
      return json;
    } catch (Exception ex) {
      SALog.printStackTrace(ex);
    }
    return null;
  }

  public String getDistinctId() {
    return mDistinctId;
  }

  public void setDistinctId(String distinctId) {
    mDistinctId = distinctId;
  }

  public String getLoginId() {
    return mLoginId;
  }

  public void setLoginId(String loginId) {
    mLoginId = loginId;
  }

  public String getAnonymousId() {
    return mAnonymousId;
  }

  public void setAnonymousId(String anonymousId) {
    mAnonymousId = anonymousId;
  }

  public JSONObject getIdentities() {
    return mIdentities;
  }

  public void setIdentities(JSONObject identities) {
    mIdentities = identities;
  }

  public JSONObject getAppProperties() {
    return mAppProperties;
  }

  public void setAppProperties(JSONObject appProperties) {
    mAppProperties = appProperties;
  }

  public String getEventName() {
    return mEventName;
  }

  public void setEventName(String eventName) {
    mEventName = eventName;
  }

  public String getOriginalId() {
    return mOriginalId;
  }

  public void setOriginalId(String originalId) {
    mOriginalId = originalId;
  }

  public String getItemType() {
    return mItemType;
  }

  public void setItemType(String itemType) {
    mItemType = itemType;
  }

  public String getItemId() {
    return mItemId;
  }

  public void setItemId(String itemId) {
    mItemId = itemId;
  }
}
