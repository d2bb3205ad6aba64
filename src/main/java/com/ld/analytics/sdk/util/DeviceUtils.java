/*
 * Collects device, app and emulator values through static calls that read their source every time.
 * Hidden system properties, read by reflection, give the mnq and platform values; the telephony,
 * Wi-Fi, settings and package services give identifiers; Build gives model data;
 * LdAnalyticsSdkMgr's context gives the game id. Nothing is cached, and failures are logged
 * through SALog and become an empty string or a partial map instead of being thrown.
 */
package com.ld.analytics.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ld.analytics.sdk.LdAnalyticsSdkMgr;
import com.ld.analytics.sdk.SALog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备信息；模拟器的信息来自它设置的系统属性
 */
public class DeviceUtils {
    /**
     * 模拟器放在存储根目录下的标记文件
     */
    public static boolean isFileExists() {
        // Only checks that .mnq exists in the external storage root; its contents are never read.
        return new File(Environment.getExternalStorageDirectory(), ".mnq").exists();
    }

    /**
     * Calls the hidden SystemProperties.get with an empty default, so an unset key and a failed
     * reflection call both yield an empty string and callers cannot tell them apart.
     */
    private static String getSystemProperties(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            SALog.printStackTrace(e);
            return "";
        }
    }

    /**
     * Any exception from the reflection or from the call itself is logged and swallowed, so
     * callers cannot tell whether the value was stored.
     */
    public static void setSystemProperties(String key, String value) {
        try {
            Class.forName("android.os.SystemProperties")
                    .getMethod("set", String.class, String.class).invoke(null, key, value);
        } catch (Exception e) {
            SALog.printStackTrace(e);
        }
    }

    public static String getMnqMacId(Context context) {
        return getSystemProperties("mnq.mac_id");
    }

    public static String getMnqVersion(Context context) {
        return getSystemProperties("mnq.version");
    }

    public static String getMnqOpenId(Context context) {
        return getSystemProperties("mnq.open_id");
    }

    public static String getMnqMultiNum(Context context) {
        return getSystemProperties("mnq.multi_num");
    }

    public static String getMnqMultiIndex(Context context) {
        return getSystemProperties("mnq.multi_index");
    }

    public static String getLdSdkVersion() {
        return getSystemProperties("mnq.ld_sdk_version");
    }

    public static String getHarmonyOSVersion() {
        return getSystemProperties("hw_sc.build.platform.version");
    }

    /**
     * imei1、imei2（需要读取手机状态权限）与运营商名 name
     */
    @SuppressLint("MissingPermission")
    public static Map<String, String> getImeiAndMeid(Context context) {
        // name is always put, but the imei keys only with READ_PHONE_STATE; if slot 1 throws after
        // slot 0 succeeded, the map keeps imei1 alone.
        Map<String, String> map = new HashMap<>();
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        map.put("name", manager.getSimOperatorName());
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The platform can still refuse getImei with a SecurityException despite the
                // permission, and the catch turns that into missing entries.
                map.put("imei1", manager.getImei(0));
                map.put("imei2", manager.getImei(1));
            } catch (Exception e) {
                SALog.printStackTrace(e);
            }
        }
        return map;
    }

    public static Map<String, String> getImei(Context context) {
        // Returns the same map as getImeiAndMeid, name included.
        return getImeiAndMeid(context);
    }

    @SuppressLint("HardwareIds")
    public static String getMac(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.getConnectionInfo().getMacAddress();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // May be null when the setting is unset.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId(Context context) {
        // Same value as getAndroidId.
        return getAndroidId(context);
    }

    public static String getAppVersion(Context context) {
        try {
            // versionName itself can be null; only a missing package gives an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SALog.printStackTrace(e);
            return "";
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 游戏包名
     */
    public static String getGameId() {
        // Uses the package name of LdAnalyticsSdkMgr's context rather than
        // AnalyticsInitInfo.gameId, and the tests expect game_id to equal the app package.
        return LdAnalyticsSdkMgr.getInstance().getContext().getPackageName();
    }
}
