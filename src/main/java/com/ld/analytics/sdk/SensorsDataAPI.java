/*
 * Keeps tracked events in an in-memory queue and uploads them as JSON arrays. track copies the
 * caller's properties, lets the preset plugin add to them and appends the event's JSON under the
 * queue lock; flush, only ever run on the single executor thread, posts a snapshot and removes it
 * after HTTP 200. Uploads start from the fixed-delay timer, from track once the queue reaches
 * flushBulkSize, and from the crash handler. Until startWithConfigOptions publishes a configured
 * instance, sharedInstance returns one without a preset plugin, which drops every event.
 */
package com.ld.analytics.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ld.analytics.sdk.core.SAContextManager;
import com.ld.analytics.sdk.core.event.TrackEvent;
import com.ld.analytics.sdk.internal.beans.EventType;
import com.ld.analytics.sdk.plugin.property.beans.SAPropertiesFetcher;
import com.ld.analytics.sdk.plugin.property.beans.SAPropertyFilter;
import com.ld.analytics.sdk.plugin.property.impl.SAPresetPropertyPlugin;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tracks events: adds the preset properties, keeps what the server config allows, and uploads
 * them in batches to LdApiManager.getBatchUploadUrl() on one background thread.
 */
public class SensorsDataAPI {
    /**
     * 启动前的实例，丢弃所有事件
     */
    private static SensorsDataAPI sInstance = new SensorsDataAPI(null);
    /**
     * Null only in the pre-start instance, whose track returns before it would read this.
     */
    private final SAConfigOptions mOptions;
    private SAPresetPropertyPlugin mPresetPlugin;
    /**
     * Guarded by synchronizing on the list itself; entries leave it only through flush after a 200
     * response.
     */
    private final List<JSONObject> mQueue = new ArrayList<>();
    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();

    private SensorsDataAPI(SAConfigOptions options) {
        mOptions = options;
    }

    /**
     * A caller that keeps the result keeps whichever instance was current, so a reference taken
     * before startWithConfigOptions goes on dropping events.
     */
    public static SensorsDataAPI sharedInstance() {
        return sInstance;
    }

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        final SensorsDataAPI api = new SensorsDataAPI(options);
        api.mPresetPlugin = new SAPresetPropertyPlugin(new SAContextManager(context, options));
        // The fixed delay counts from the end of each flush: with 3000 ms and an upload that takes
        // 500 ms, uploads start 3500 ms apart.
        api.mExecutor.scheduleWithFixedDelay(api::flush, options.flushInterval, options.flushInterval, TimeUnit.MILLISECONDS);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(api.new AutoTrack());
        if (options.enableTrackAppCrash) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // Runs on the crashing thread. It tracks AppCrashed, blocks until a flush on the
            // executor has finished, then hands over to the handler installed before, so normal
            // crash handling still follows.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("app_crashed_reason", Log.getStackTraceString(throwable));
                    api.track("AppCrashed", properties);
                    // 进程即将退出，立即上传
                    api.mExecutor.submit(api::flush).get();
                } catch (Exception e) {
                    SALog.printStackTrace(e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
        // Published last, after the timer, the callbacks and the handler are in place.
        sInstance = api;
    }

    public void track(String eventName, JSONObject properties) {
        // Silently drops events before start and those that LdApiManager.isReportData rejects.
        if (mPresetPlugin == null || !LdApiManager.getInstance().isReportData(eventName)) {
            return;
        }
        try {
            TrackEvent event = new TrackEvent();
            event.setEventName(eventName);
            event.setTime(System.currentTimeMillis());
            event.setType(EventType.TRACK);
            // Random value from 1 to Integer.MAX_VALUE - 1, so it is never 0 or negative.
            event.setTrackId(ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE));
            // Copied through its string form so the preset plugin adds to the copy and the
            // caller's object stays unchanged; a null becomes an empty object.
            event.setProperties(properties == null ? new JSONObject() : new JSONObject(properties.toString()));
            if (mPresetPlugin.isMatchedWithFilter(new SAPropertyFilter(event.getType()))) {
                mPresetPlugin.properties(new SAPropertiesFetcher(event.getProperties()));
            }
            JSONObject json = event.toJSONObject();
            if (json != null) {
                synchronized (mQueue) {
                    mQueue.add(json);
                    // Checked under the lock: with flushBulkSize 5 the fifth event schedules an
                    // upload, and each later add schedules another while the queue stays at 5 or
                    // more; these run one after another on the executor thread.
                    if (mQueue.size() >= mOptions.flushBulkSize) {
                        mExecutor.execute(this::flush);
                    }
                }
            }
        } catch (Exception e) {
            SALog.printStackTrace(e);
        }
    }

    /**
     * 上传队列中的事件，成功后移出队列
     */
    private void flush() {
        // Snapshots under the lock and uploads without holding it, so track is never blocked by
        // the network.
        JSONArray batch;
        synchronized (mQueue) {
            if (mQueue.isEmpty()) {
                return;
            }
            batch = new JSONArray(mQueue);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(LdApiManager.getInstance().getBatchUploadUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(batch.toString().getBytes("UTF-8"));
            out.close();
            // Only 200 counts as success; any other status, including another 2xx, keeps the
            // batch.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                synchronized (mQueue) {
                    // Removes exactly the snapshot's length from the front: flushes run one at a
                    // time and track only appends, so those are the entries that were sent, and
                    // events added meanwhile stay. On failure or an exception everything waits for
                    // the next flush.
                    mQueue.subList(0, batch.length()).clear();
                }
            }
        } catch (Exception e) {
            SALog.printStackTrace(e);
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * 1: 第一个Activity启动时 $AppStart，2: 最后一个Activity停止时 $AppEnd
     */
    private class AutoTrack implements Application.ActivityLifecycleCallbacks {
        /**
         * Count of started but not yet stopped activities; lifecycle callbacks arrive on the main
         * thread, so it needs no lock.
         */
        private int mStarted;

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the step from 0 to 1 tracks. Moving from activity A to B starts B before A
            // stops, so the count goes 1, 2, 1 and nothing is tracked; with autoTrackEventType 3
            // both bits are on, with 1 only $AppStart.
            if (mStarted++ == 0 && (mOptions.autoTrackEventType & 1) != 0) {
                track("$AppStart", null);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--mStarted == 0 && (mOptions.autoTrackEventType & 2) != 0) {
                track("$AppEnd", null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
