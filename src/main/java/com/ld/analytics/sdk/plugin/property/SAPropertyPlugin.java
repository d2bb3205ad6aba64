/*
 * Plugins are first asked isMatchedWithFilter with the event's type, and only on a match do they
 * get properties, adding to the fetcher's object in place.
 */
package com.ld.analytics.sdk.plugin.property;

import com.ld.analytics.sdk.plugin.property.beans.SAPropertiesFetcher;
import com.ld.analytics.sdk.plugin.property.beans.SAPropertyFilter;

/**
 * Adds properties to the events that its filter matches.
 */
public abstract class SAPropertyPlugin {
    public abstract boolean isMatchedWithFilter(SAPropertyFilter filter);

    public abstract void properties(SAPropertiesFetcher saPropertiesFetcher);
}
