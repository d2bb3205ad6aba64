/*
 * Supplies device, app, channel and emulator preset properties for track-type events. getPreset
 * collects these values, and getPresetProperties caches that result on first use. On each call it
 * refreshes network type, user id and current multi count in the cache and returns a copy.
 * properties() is the plugin entry point: it merges that copy into the fetcher's properties and
 * logs any failure instead of throwing it.
 */
package com.ld.analytics.sdk.plugin.property.impl;

import android.content.Context;
import android.text.TextUtils;

import com.ld.analytics.sdk.LdAnalyticsSdkMgr;
import com.ld.analytics.sdk.LdApiManager;
import com.ld.analytics.sdk.SALog;
import com.ld.analytics.sdk.core.SAContextManager;
import com.ld.analytics.sdk.plugin.property.SAPropertyPlugin;
import com.ld.analytics.sdk.plugin.property.beans.SAPropertiesFetcher;
import com.ld.analytics.sdk.plugin.property.beans.SAPropertyFilter;
import com.ld.analytics.sdk.util.DeviceUtils;
import com.ld.analytics.sdk.util.JSONUtils;
import com.ld.analytics.sdk.util.NetworkUtils;
import com.ld.analytics.sdk.util.SASpUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class SAPresetPropertyPlugin extends SAPropertyPlugin {

  private final Context mContext;
  private final boolean mDisableTrackDeviceId;
  private final boolean mDisableAndroidId;

  /**
   * Built once from getPreset and reused, so most collected values stay fixed for this plugin's
   * lifetime; only the three keys refreshed in getPresetProperties change between calls.
   */
  private JSONObject presetProperty;

  public SAPresetPropertyPlugin(SAContextManager contextManager) {
    mContext = contextManager.getContext();
    this.mDisableTrackDeviceId = contextManager.getInternalConfigs().isTrackDeviceId;
    this.mDisableAndroidId = contextManager.getInternalConfigs().saConfigOptions.isDisableDeviceId();
  }

  @Override
  public boolean isMatchedWithFilter(SAPropertyFilter filter) {
    // Only track-type events receive preset properties; every other filter type is rejected here.
    return filter.getType().isTrack();
  }

  @Override
  public void properties(SAPropertiesFetcher saPropertiesFetcher) {
    // On any failure the error is logged and the event goes on without preset properties.
    try {
      JSONObject propertyJson = getPresetProperties();
      JSONUtils.mergeJSONObject(propertyJson, saPropertiesFetcher.getProperties());
    } catch (Exception e) {
      SALog.printStackTrace(e);
    }
  }

  /**
   * 收集设备与应用的预置属性
   *
   * @return 预置属性
   */
  private JSONObject getPreset() {
    // A JSONException stops the remaining puts, but the partly filled object is still returned.
    JSONObject properties = new JSONObject();

    try {

      // A non-empty HarmonyOS version reports the system as HarmonyOS; otherwise it is Android.
      String harmonyOSVersion = DeviceUtils.getHarmonyOSVersion();
      if (!TextUtils.isEmpty(harmonyOSVersion)) {
        properties.put("system", "HarmonyOS");//操作系统
      } else {
        properties.put("system", "Android");//操作系统
      }
      properties.put("oaid", SASpUtils.getOaid(mContext));
      Map<String, String> imeiMeid = DeviceUtils.getImeiAndMeid(mContext);
      String imei = imeiMeid.get("imei1");
      String imei2 = imeiMeid.get("imei2");
      String carrier = imeiMeid.get("name");

      //运营商信息
      properties.put("carrier", carrier != null ? carrier : "unknown");
      // imei imei_2
      if (imei != null && !imei.isEmpty()) {
        // Example: imei1 "A" and imei2 "B" give "A,B", and imei1 "A" alone gives "A". The branch
        // below runs only when imei1 is null or empty, so its suffix is always empty and the value
        // is just imei2. With neither present, no imei key is written.
        properties.put("imei", imei + (imei2 == null || imei2.equals("") ? "" : ("," + imei2)));
      } else if (imei2 != null && !imei2.isEmpty()) {
        properties.put("imei", imei2 + (imei == null || imei.equals("") ? "" : ("," + imei)));
      }
      //mac
      properties.put("mac", DeviceUtils.getMac(mContext));
      //Androidid
      properties.put("android_id", DeviceUtils.getAndroidId(mContext));
      //ua
      properties.put("ua", System.getProperty("http.agent"));
      //device_id
      properties.put("device_id", DeviceUtils.getDeviceId(mContext));
      //app的版本号
      if (LdAnalyticsSdkMgr.getInstance().getAppVersion() != null) {
        // A version set on the manager takes precedence over the one read from the device.
        properties.put("app_version", LdAnalyticsSdkMgr.getInstance().getAppVersion());
      } else {
        properties.put("app_version", DeviceUtils.getAppVersion(mContext));
      }
      //语言国家
      if (LdAnalyticsSdkMgr.getInstance().getLanguage() != null) {
        // language is omitted entirely when the manager has none.
        properties.put("language", LdAnalyticsSdkMgr.getInstance().getLanguage());

      }
      //sdk的版本号
      properties.put("sdk_version", "1");
      //system_version
      properties.put("system_version", DeviceUtils.getOsVersion());


      properties.put("model_brand", DeviceUtils.getBrand() + "_" + DeviceUtils.getModel());//设备型号
      //经纬度
      Map<String, String> location = NetworkUtils.getLocation(mContext);
      if (location != null) {
        // The value is written as longitude first, then latitude, for example "116.4,39.9";
        // nothing is added when no location is returned.
        properties.put("ing_lat",
            location.get("longitude") + "," + location.get("latitude"));
      }

      //渠道号
      properties.put("channel_id", LdApiManager.getInstance().getChannelId());
      properties.put("sub_channel_id", LdApiManager.getInstance().getSunChannelId());

      properties.put("path", "");
      String mnq_mac = DeviceUtils.getMnqMacId(mContext);
      String mnq_version = DeviceUtils.getMnqVersion(mContext);
      properties.put("mnq_mac", mnq_mac);//模拟器 mac

      properties.put("openid", DeviceUtils.getMnqOpenId(mContext));//模拟器openid
      properties.put("mnq_multi_num", DeviceUtils.getMnqMultiNum(mContext));//模拟器轮询渲染数
      properties.put("mnq_multi_index", DeviceUtils.getMnqMultiIndex(mContext));//模拟器当前序号
      properties.put("mnq_version", mnq_version);//模拟器版本

      properties.put("terminal", "ANDROID");
      //如果是app则不传 game_id
      if (!LdAnalyticsSdkMgr.getInstance().isApp())
        properties.put("game_id", DeviceUtils.getGameId());// 游戏包名


      // Emulator versus real device is decided solely by DeviceUtils.isFileExists.
      properties.put("device_type", DeviceUtils.isFileExists() ? "mnq" : "real_machine");//是否是模拟器
      properties.put("app_sdk_version", DeviceUtils.getLdSdkVersion());//开发者接入游戏的sdk

      //测试环境
      if (LdAnalyticsSdkMgr.getInstance().isTest()) {
        // env is only added in test mode and is otherwise absent.
        properties.put("env", "test");
      }

      //模拟器没有 mac 时，device_id 改用 imei 或 mac
      if (!TextUtils.isEmpty(mnq_version) && !mnq_version.equals("0") && TextUtils.isEmpty(mnq_mac)) {
        // Runs only when an emulator version other than "0" is present and the emulator mac is
        // empty. It then overwrites the device_id set earlier with imei1, or with the device mac
        // when imei1 is empty.
        Map<String, String> imeiMap = DeviceUtils.getImei(mContext);
        if (!TextUtils.isEmpty(imeiMap.get("imei1"))) {
          properties.put("device_id", imeiMap.get("imei1"));//设备ID(如安卓为 IMEI，iOS 为 IDFA)
        } else {
          properties.put("device_id",
              DeviceUtils.getMac(mContext));//设备ID(如安卓为 IMEI，iOS 为 IDFA)

        }
      }
    } catch (JSONException e) {
      SALog.printStackTrace(e);
    }
    return properties;
  }


  public JSONObject getPresetProperties() {
    try {
      // Collected only on first call; new JSONObject(preset.toString()) makes the cache a separate
      // object from the one getPreset built.
      if (presetProperty == null) {
        JSONObject preset = getPreset();
        presetProperty = new JSONObject(preset.toString());
      }
      //加一个网络类型
      presetProperty.put("network_type", NetworkUtils.getNetWorkChange());
      //加一个用户id
      presetProperty.put("user_id", LdApiManager.getInstance().getUserId());
      //获取当前模拟器轮询渲染数
      presetProperty.put("mnq_current_multi_count", LdApiManager.getInstance().getCurrentMultiCount());
      // A fresh copy is returned, so callers that merge into or change it do not alter the cached
      // properties.
      return new JSONObject(presetProperty.toString());
    } catch (JSONException e) {
      SALog.printStackTrace(e);
    }
    // On failure callers get an empty object rather than null, so merging adds nothing.
    return new JSONObject();
  }

}
