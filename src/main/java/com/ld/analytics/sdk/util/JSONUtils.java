/*
 * Helpers that change JSON objects in place.
 */
package com.ld.analytics.sdk.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    /**
     * 把 source 的每个字段复制到 dest，同名字段以 source 为准
     */
    public static void mergeJSONObject(JSONObject source, JSONObject dest) throws JSONException {
        // A null source leaves dest unchanged, while a null dest fails only when source has keys.
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are shared, not copied: merging source {a:1} into dest {a:0,b:2} gives
            // {a:1,b:2}.
            dest.put(key, source.get(key));
        }
    }

    /**
     * 去掉SDK自身以 $ 开头的字段
     */
    public static void removeSdkJSONObject(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            if (keys.next().startsWith("$")) {
                // Removing through the iterator deletes the key from json itself without a
                // concurrent modification error; {$lib:1,level:3} becomes {level:3}.
                keys.remove();
            }
        }
    }
}
