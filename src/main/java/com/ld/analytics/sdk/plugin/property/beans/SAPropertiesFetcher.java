/*
 * Wraps the event's own properties object, not a copy, so whatever a plugin puts into it lands in
 * the tracked event.
 */
package com.ld.analytics.sdk.plugin.property.beans;

import org.json.JSONObject;

/**
 * Hands a plugin the event's properties to add to.
 */
public class SAPropertiesFetcher {
    private final JSONObject mProperties;

    public SAPropertiesFetcher(JSONObject properties) {
        mProperties = properties;
    }

    public JSONObject getProperties() {
        return mProperties;
    }
}
