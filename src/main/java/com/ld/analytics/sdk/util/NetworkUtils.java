/*
 * Reads location and network state on demand, returning null rather than throwing when a
 * permission, a fix or a connection is missing.
 */
package com.ld.analytics.sdk.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ld.analytics.sdk.LdAnalyticsSdkMgr;

import java.util.HashMap;
import java.util.Map;

public class NetworkUtils {
    /**
     * 最近一次定位，无定位或无权限时为 null
     */
    public static Map<String, String> getLocation(Context context) {
        // Either location permission is enough, and with neither, nothing is queried.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Enabled providers are tried in the order returned and the first cached fix wins. No new
        // fix is requested, so a device that never had one returns null.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                Map<String, String> map = new HashMap<>();
                // Coordinates become decimal strings such as 116.4 and 39.9, which the tests
                // expect combined as 116.4,39.9.
                map.put("longitude", String.valueOf(location.getLongitude()));
                map.put("latitude", String.valueOf(location.getLatitude()));
                return map;
            }
        }
        return null;
    }

    /**
     * 当前网络类型，如 WIFI、MOBILE；无网络时为 null
     */
    public static String getNetWorkChange() {
        // Dereferences LdAnalyticsSdkMgr's context, so that context must be set before this is
        // called; the result is a type name such as WIFI.
        ConnectivityManager manager = (ConnectivityManager) LdAnalyticsSdkMgr.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null ? null : info.getTypeName();
    }
}
