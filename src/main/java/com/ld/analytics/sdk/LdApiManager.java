/*
 * Holds the app, channel, sub-channel, user and multi-count values, plus a server-supplied
 * whitelist of events and of the attributes each may carry. getServerConfig stores the IDs and
 * then, on a new thread, requests /collection/config for the app from the domestic or
 * international host chosen by LdAnalyticsSdkMgr.isAbroad(). It fills mEventKeyMap from the parsed
 * ConfigBean. isReportData and checkEventAttributes read that map, and while it is empty every
 * event passes and no attributes are removed.
 */
package com.ld.analytics.sdk;

import com.google.gson.Gson;
import com.ld.analytics.sdk.bean.ConfigBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LdApiManager {
    private static LdApiManager mInstance;
    /**
     * The hosts are read once at class load from the JVM system properties named here and fall
     * back to the fixed defaults. Upload URLs add /collection/upload to them.
     */
    private static final String CONFIG_URL = System.getProperty("ld.datahub.cn", "https://cn-datahub.example");
    private static final String CONFIG_URL_INTERNATIONAL = System.getProperty("ld.datahub.sg", "https://sg-datahub.example");
    private static final String REPORT_DATA_URL = CONFIG_URL + "/collection/upload";
    private static final String REPORT_DATA_URL_INTERNATIONAL = CONFIG_URL_INTERNATIONAL + "/collection/upload";//海外

    private String mUserId = "";
    private String mAppId = "";
    private String mChannelId = "";
    private String mSunChannelId = "";
    private String mCurrentMultiCount = "";
    /**
     * 配置管控的data数据
     */
    private final Map<String, List<String>> mEventKeyMap = new HashMap<>();

    /**
     * 请求次数
     */
    private int mRequestNumber = 0;

    public static LdApiManager getInstance() {
        if (mInstance == null) {
            synchronized (LdApiManager.class) {
                if (mInstance == null) {
                    mInstance = new LdApiManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The IDs are stored before the thread starts, so the getters return them at once even if the
     * request fails.
     */
    public void getServerConfig(final String appId, final String channelId, final String sunChannelId) {
        mAppId = appId;
        mChannelId = channelId;
        mSunChannelId = sunChannelId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                try {
                    String url;
                    if (LdAnalyticsSdkMgr.getInstance().isAbroad()) {
                        url = CONFIG_URL_INTERNATIONAL;
                    } else {
                        url = CONFIG_URL;
                    }
                    URL configUrl = new URL(url + "/collection/config?appId=" + mAppId);
                    httpURLConnection = (HttpURLConnection) configUrl.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    // Connecting and reading each time out after 1000 ms. A timeout ends up in the
                    // catch below and is not retried.
                    httpURLConnection.setConnectTimeout(1000);
                    httpURLConnection.setReadTimeout(1000);

                    int responseCode = httpURLConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        InputStream inStream = httpURLConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            stringBuilder.append(line);
                        }
                        reader.close();
                        inStream.close();
                        // The map is cleared only after the whole body has been read, so a failed
                        // read keeps the old whitelist. A parse failure after this point leaves
                        // the map empty, and then every event passes.
                        mEventKeyMap.clear();
                        /*解析数据*/
                        ConfigBean configBean = new Gson().fromJson(stringBuilder.toString(), ConfigBean.class);
                        // If the response has no data array, this loop throws and the catch below
                        // leaves the map empty.
                        for (ConfigBean.DataBean dataBean : configBean.data) {
                            mEventKeyMap.put(dataBean.eventKey, dataBean.eventAttributes);
                        }
                    } else {
                        // Each non-200 reply starts a new thread through getServerConfig. With the
                        // counter at 0, that gives 1 request plus 5 retries, and the counter then
                        // goes back to 0 for later calls.
                        if (mRequestNumber < 5) {
                            mRequestNumber++;
                            getServerConfig(mAppId, mChannelId, mSunChannelId);
                        } else {
                            mRequestNumber = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after both success and a caught exception.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

        }).start();
    }

    /**
     * The region is checked on each call, so it follows isAbroad as it is when called.
     */
    public String getBatchUploadUrl() {
        if (LdAnalyticsSdkMgr.getInstance().isAbroad()) {
            return REPORT_DATA_URL_INTERNATIONAL;
        } else {
            return REPORT_DATA_URL;
        }
    }

    public String getAppId() {
        return mAppId;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getSunChannelId() {
        return mSunChannelId;
    }

    /**
     * 设置用户ID
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    /**
     * 获取用户ID
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * mnq获取当前峰值
     */
    public void setCurrentMultiCount(String count) {
        mCurrentMultiCount = count;
    }

    public String getCurrentMultiCount() {
        return mCurrentMultiCount;
    }

    /**
     * 检查上报数据key
     */
    public boolean isReportData(String eventName) {
        // Example: with the map {a:[x]}, "a" gives true and "b" gives false; with an empty map
        // both give true.
        return mEventKeyMap.size() == 0 || mEventKeyMap.containsKey(eventName);
    }

    /**
     * 检查上报数据中的字段
     */
    public void checkEventAttributes(String eventName, JSONObject jsonObject) {
        // Events missing from the map, or mapped to a null list, keep all of their attributes.
        if (mEventKeyMap.containsKey(eventName)) {
            List<String> list = mEventKeyMap.get(eventName);
            if (list != null) {
                removeAttributes(jsonObject, list);
            }
        }
    }

    /**
     * Removes, through the keys iterator, every key of source that is not in list, so the caller's
     * object is changed. Example: {x, y, z} with the list [x] becomes {x}, and an empty list
     * removes every key.
     */
    private void removeAttributes(JSONObject source, List<String> list) {
        Iterator<String> keysIterator = source.keys();
        while (keysIterator.hasNext()) {
            String key = keysIterator.next();
            if (!list.contains(key)) {
                LdLogUtils.d("remove key = " + key);
                keysIterator.remove();
            }
        }
    }
}
