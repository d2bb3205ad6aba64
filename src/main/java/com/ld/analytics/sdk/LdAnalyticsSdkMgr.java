/*
 * Collects app analytics events and hands them to SensorsDataAPI once setup has finished. initSdk
 * polls on the main thread until a device file or a stored OAID is found, or 20 retries pass. It
 * then configures the tracker, starts the server config fetch through LdApiManager, may report the
 * activation event, sets isLoaded and replays events cached before that point. Only the
 * two-argument onReportedData caches while loading; the page, hide and one-argument track methods
 * send straight away. The region, test, app and debug flags are set during setup and exposed
 * through getters, and LdApiManager reads isAbroad to choose its hosts.
 */
package com.ld.analytics.sdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ld.analytics.sdk.util.DeviceUtils;
import com.ld.analytics.sdk.util.SASpUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class LdAnalyticsSdkMgr {
    /**
     * 实例
     */
    private static LdAnalyticsSdkMgr instance;
    /**
     * 激活事件是否已上报
     */
    private boolean isReportActive = false;
    /**
     * 神策SDK是否加载完成
     */
    private boolean isLoaded = false;
    private Context mContext;
    /**
     * 初始化等待的重试次数
     */
    private int mCount = 0;
    /**
     * 是否打印log
     */
    private boolean isShowLog;
    /**
     * 服务器地址
     */
    private static final String SA_SERVER_URL = "https://analytics.example";
    /**
     * Events queued by onReportedData before isLoaded is true, as name/value pairs in arrival
     * order; created on first use and emptied after the replay in initSdk.
     */
    private List<Map.Entry<String, JSONObject>> mCacheDataList;
    /**
     * Taken from the FLAG_DEBUGGABLE bit of the host's ApplicationInfo during initSdk; false until
     * setup runs.
     */
    private boolean isDebug;
    private String mPackageName;//检测包名
    private boolean isAbroad;//是否境外
    private boolean isTest;//是否测试环境
    private boolean isApp;//是否app

    /**
     * Both values are set only through their setters and stay null until then.
     */
    private String mAppVersion = null;
    private String mLanguage = null;

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized LdAnalyticsSdkMgr getInstance() {
        if (instance == null) {
            instance = new LdAnalyticsSdkMgr();
        }
        return instance;
    }

    /**
     * 初始化SDK
     */
    public void initSdk(Application application, AnalyticsInitInfo analyticsInitInfo) {
        // All setup work runs on the main thread; the posted Runnable re-posts itself for each
        // retry.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Waits in 50 ms steps while neither the device file nor a stored OAID exists, so
                // setup starts after at most about 20 × 50 = 1000 ms even if neither appears.
                // mCount is never reset, so a second initSdk call after the cap is reached starts
                // at once.
                if (!DeviceUtils.isFileExists()
                        && !SASpUtils.checkOaidExist(application)
                        && mCount < 20) {
                    handler.postDelayed(this, 50);
                    mCount++;
                } else {
                    isAbroad = analyticsInitInfo.isAbroad;
                    isTest = analyticsInitInfo.isTest;
                    isApp = analyticsInitInfo.isApp;
                    SAConfigOptions saConfigOptions = new SAConfigOptions(SA_SERVER_URL);
                    saConfigOptions.setAutoTrackEventType(3);
                    saConfigOptions.enableTrackAppCrash();
                    // The tracker flushes every 3000 ms, or sooner once 5 events are buffered.
                    saConfigOptions.setFlushInterval(3000);
                    saConfigOptions.setFlushBulkSize(5);
                    SensorsDataAPI.startWithConfigOptions(application, saConfigOptions);
                    mContext = application.getApplicationContext();
                    // isAbroad is assigned above before this call because the fetch thread reads
                    // it to pick the domestic or international host.
                    LdApiManager.getInstance().getServerConfig(analyticsInitInfo.gameId, analyticsInitInfo.channelId, analyticsInitInfo.sunChannelId);
                    mPackageName = application.getPackageName();
                    try {
                        ApplicationInfo app = application.getApplicationInfo();
                        isDebug = (app.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The activation event is skipped when the host package equals the name given
                    // here, and otherwise sent only if the init info asks for it.
                    if (!mPackageName.equals("com.android.flysilkworm")) {
                        if (analyticsInitInfo.isReportActive) {
                            onReportedActive("桌面图标启动");
                        }
                    }
                    // isLoaded must become true before the replay; otherwise each onReportedData
                    // call below would append to the list being iterated.
                    isLoaded = true;
                    if (mCacheDataList != null && !mCacheDataList.isEmpty()) {
                        for (Map.Entry<String, JSONObject> entry : mCacheDataList) {
                            onReportedData(entry.getKey(), entry.getValue());
                        }
                        // The list object is kept and only emptied after the replay.
                        mCacheDataList.clear();
                    }
                }
            }
        });
    }

    /**
     * 上传激活事件
     */
    public void onReportedActive(String activeSource) {
        // Guards per instance, so only the first call in a process sends app_active.
        if (!isReportActive) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("active_source", activeSource);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // On the emulator the system property is set first, and the event is sent 1500 ms
            // later. isReportActive becomes true at once on either path, so a second call within
            // those 1500 ms sends nothing.
            isReportActive = true;
            if (DeviceUtils.isFileExists()) {
                /*通知mnq修改系统字段*/
                String value = mPackageName + "/com.ld.analytics.sdk.MnqCommReceiver";
                /*通知模拟器app活跃数*/
                DeviceUtils.setSystemProperties("com.ld.get_current_multi_count", value);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onReportedData("app_active", jsonObject);
                    }
                }, 1500);
            } else {
                onReportedData("app_active", jsonObject);
            }
        }
    }

    /**
     * 上传事件数据
     */
    public void onReportedData(String eventName, JSONObject eventValue) {
        try {
            if (isLoaded) {
                // A null or empty name is still cached before loading, but it is logged and
                // dropped here during the replay.
                if (checkEventName(eventName)) {
                    if (eventValue == null) {
                        eventValue = new JSONObject();
                    }
                    // A fresh random UUID is written into the caller's object under _identifier,
                    // so the passed JSONObject is changed. Each replayed or live event gets its
                    // own value.
                    eventValue.put("_identifier", UUID.randomUUID());
                    SensorsDataAPI.sharedInstance().track(eventName, eventValue);
                } else {
                    Log.d("LdAnalyticsSDK", "KEY IS NULL");
                }
            } else {
                // Before loading, every event is kept in order. A null eventValue stays null
                // until the flush, where it is replaced with an empty object.
                if (mCacheDataList == null) {
                    mCacheDataList = new ArrayList<>();
                }
                mCacheDataList.add(new AbstractMap.SimpleEntry<>(eventName, eventValue));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传页面曝光事件数据
     */
    public void onPageExposure(String eventName, JSONObject eventValue) {
        // No isLoaded check, no cache and no _identifier; the event goes straight to
        // SensorsDataAPI.sharedInstance().
        try {
            if (checkEventName(eventName)) {
                SensorsDataAPI.sharedInstance().track(eventName, eventValue);
            } else {
                Log.d("LdAnalyticsSDK", "KEY IS NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 页面隐藏时间数据
     */
    public void onPageHide(String eventName, JSONObject eventValue) {
        try {
            if (checkEventName(eventName)) {
                SensorsDataAPI.sharedInstance().track(eventName, eventValue);
            } else {
                Log.d("LdAnalyticsSDK", "KEY IS NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传事件数据
     */
    public void onReportedData(String eventName) {
        // Sends with null properties and, unlike the two-argument overload, neither caches nor
        // adds _identifier.
        try {
            if (checkEventName(eventName)) {
                SensorsDataAPI.sharedInstance().track(eventName, null);
            } else {
                Log.d("LdAnalyticsSDK", "KEY IS NULL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建一个traceId
     */
    public String traceId() {
        // Yields 32 hex characters: the 36-character UUID text with its 4 hyphens removed. The
        // empty string is returned only if an exception is thrown.
        try {
            return UUID.randomUUID().toString().replace("-", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private boolean checkEventName(String eventName) {
        return eventName != null && !eventName.isEmpty();
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setAppVersion(String version) {
        mAppVersion = version;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    /**
     * 设置用户ID
     */
    public void setUserId(String userId) {
        // The user ID is stored in LdApiManager, not in this class.
        LdApiManager.getInstance().setUserId(userId);
    }

    /**
     * 是否打印log
     */
    public void isShowLog(boolean isShow) {
        this.isShowLog = isShow;
    }

    public boolean isShowLog() {
        return isShowLog;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isAbroad() {
        return isAbroad;
    }

    public boolean isTest() {
        return isTest;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isApp() {
        return isApp;
    }
}
