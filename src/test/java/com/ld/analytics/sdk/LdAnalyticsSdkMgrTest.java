/*
 * Robolectric tests of the whole path from LdAnalyticsSdkMgr calls to what two DatahubStub
 * instances receive, one under ld.datahub.cn and one under ld.datahub.sg. Before each test the
 * manager and LdApiManager singletons are cleared by reflection and the received events are
 * emptied, so the SDK starts afresh; start then advances the main looper and waits for the config.
 * Uploads and config requests run on other threads, so results are awaited by polling with real
 * sleeps. find and properties then look up received JSON strings by eventKey.
 */
package com.ld.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.DatahubStub;

@RunWith(RobolectricTestRunner.class)
public class LdAnalyticsSdkMgrTest {
    /**
     * Shared by every test and started once; between tests only their events are cleared, not
     * their configRequests counts.
     */
    private static DatahubStub cn;
    private static DatahubStub sg;
    private final Application app = RuntimeEnvironment.getApplication();
    private LdAnalyticsSdkMgr sdk;

    @BeforeClass
    public static void startDatahubs() throws Exception {
        cn = new DatahubStub(0, "stubs/config.json");
        sg = new DatahubStub(0, "stubs/config.json");
        System.setProperty("ld.datahub.cn", cn.url);
        System.setProperty("ld.datahub.sg", sg.url);
    }

    /** Each test starts the SDK as a freshly launched app would. */
    @Before
    public void newProcess() throws Exception {
        // Clearing these statics makes the next getInstance build new objects, as after a process
        // start.
        for (Field field : Arrays.asList(LdAnalyticsSdkMgr.class.getDeclaredField("instance"),
                LdApiManager.class.getDeclaredField("mInstance"))) {
            field.setAccessible(true);
            field.set(null, null);
        }
        cn.events.clear();
        sg.events.clear();
        sdk = LdAnalyticsSdkMgr.getInstance();
    }

    private static AnalyticsInitInfo info(String gameId) {
        AnalyticsInitInfo info = new AnalyticsInitInfo();
        info.gameId = gameId;
        info.channelId = "c100";
        info.sunChannelId = "s7";
        return info;
    }

    /**
     * Advances the main looper 1100 ms so the work initSdk posted gets to run. A domestic start
     * then waits until secret_event is refused, meaning the config has been applied. Abroad starts
     * skip this wait: in the only abroad test the config fails and every event stays reportable,
     * so the condition would never hold.
     */
    private void start(AnalyticsInitInfo info) {
        sdk.initSdk(app, info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        if (!info.isAbroad) {
            await(() -> !LdApiManager.getInstance().isReportData("secret_event"));
        }
    }

    /**
     * Polls every 50 ms in real time for up to 10 s and fails with timed out; idling the looper
     * would not wait for background threads.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Returns the first received event with that eventKey, or null if there is none.
     */
    private static JSONObject find(DatahubStub datahub, String eventKey) {
        try {
            for (String event : datahub.events) {
                JSONObject json = new JSONObject(event);
                if (eventKey.equals(json.optString("eventKey"))) {
                    return json;
                }
            }
            return null;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the event to arrive, then throws JSONException if it has no properties object.
     */
    private static JSONObject properties(DatahubStub datahub, String eventKey) throws JSONException {
        await(() -> find(datahub, eventKey) != null);
        return find(datahub, eventKey).getJSONObject("properties");
    }

    @Test
    public void initSendsActivationCachedAndWhitelistedEventsInOneBatch() throws Exception {
        // Reported before initSdk, and the test expects it to be kept and sent after start.
        sdk.onReportedData("login", new JSONObject().put("from", "cache"));
        start(info("game-1"));
        sdk.onReportedData("level_up", new JSONObject().put("level", 3).put("cheat", true));
        // stubs/config.json does not allow this key, so it never reaches the DatahubStub.
        sdk.onReportedData("secret_event");
        sdk.onPageExposure("page_home", new JSONObject().put("tab", "news"));
        // The activation, login, level_up and both page_home events make five, which starts an
        // upload; secret_event does not count toward it.
        sdk.onPageHide("page_home", new JSONObject().put("stay", 5));

        // the fifth event starts the upload: no wait for the 3000 ms flush
        await(() -> cn.events.size() == 5);
        assertEquals("桌面图标启动", properties(cn, "app_active").get("active_source"));
        assertEquals("cache", properties(cn, "login").get("from"));
        JSONObject levelUp = find(cn, "level_up");
        assertEquals("game-1", levelUp.get("appId"));
        assertTrue(levelUp.getInt("eventId") != 0);
        // The key set must match exactly: cheat is removed, and only these four added keys join
        // level.
        assertEquals(new HashSet<>(Arrays.asList("level", "_identifier", "channel_id", "game_id", "mnq_current_multi_count")),
                new HashSet<>(levelUp.getJSONObject("properties").keySet()));
        assertEquals("c100", properties(cn, "page_home").get("channel_id"));
        assertNull(find(cn, "secret_event"));
    }

    @Test
    public void presetPropertiesCarryDeviceAndEmulatorValues() throws Exception {
        // Permissions, shadows, settings, system properties and the stored oaid are all set before
        // start, because the activation built at init is expected to carry them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(0, "861111");
        shadowOf(telephony).setImei(1, "862222");
        shadowOf(telephony).setSimOperatorName("CMCC");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(116.4);
        location.setLatitude(39.9);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        NetworkInfo network = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The test expects the system value to follow from this platform property being set.
        SystemProperties.set("hw_sc.build.platform.version", "4.0");
        SystemProperties.set("mnq.version", "9.0");
        SystemProperties.set("mnq.open_id", "op-1");
        SystemProperties.set("mnq.multi_index", "2");
        app.getSharedPreferences("ld_analytics_sdk", Context.MODE_PRIVATE).edit().putString("oaid", "oaid-1").commit();
        sdk.setUserId("u1");
        sdk.setLanguage("zh_CN");
        AnalyticsInitInfo info = info("game-1");
        // Expected to appear as env test.
        info.isTest = true;
        start(info);

        JSONObject properties = properties(cn, "app_active");
        assertEquals("HarmonyOS", properties.get("system"));
        assertEquals("oaid-1", properties.get("oaid"));
        assertEquals("CMCC", properties.get("carrier"));
        // Both slots, joined by a comma in slot order.
        assertEquals("861111,862222", properties.get("imei"));
        assertEquals("a1b2c3", properties.get("android_id"));
        // an emulator without a mac id reports imei1 as its device id
        assertEquals("861111", properties.get("device_id"));
        assertEquals("116.4,39.9", properties.get("ing_lat"));
        assertEquals("zh_CN", properties.get("language"));
        assertEquals("op-1", properties.get("openid"));
        assertEquals("2", properties.get("mnq_multi_index"));
        assertEquals(app.getPackageName(), properties.get("game_id"));
        // No .mnq marker exists in this test, so the device is reported as a real machine.
        assertEquals("real_machine", properties.get("device_type"));
        assertEquals("test", properties.get("env"));
        assertEquals("WIFI", properties.get("network_type"));
        assertEquals("u1", properties.get("user_id"));
    }

    @Test
    public void emulatorActivationNamesTheReceiverAndCarriesItsCount() throws Exception {
        File marker = new File(Environment.getExternalStorageDirectory(), ".mnq");
        // The non-short-circuit | runs both calls, so the assertion passes if either the directory
        // or the file was newly created.
        assertTrue(marker.getParentFile().mkdirs() | marker.createNewFile());
        start(info("game-1"));
        // The SDK is expected to write its receiver component to this system property so that the
        // emulator can call back.
        String receiver = SystemProperties.get("com.ld.get_current_multi_count");
        assertEquals(app.getPackageName() + "/com.ld.analytics.sdk.MnqCommReceiver", receiver);

        // the emulator answers the component it was given; the event follows 1500 ms after init
        app.sendBroadcast(new Intent().setComponent(ComponentName.unflattenFromString(receiver)).putExtra("current_multi_count", "3"));
        // Delivers the broadcast, which sets the count to 3 before the delayed activation is
        // built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        sdk.onReportedActive("again");
        // Advances past the delayed activation; by now the looper has run 3000 ms since initSdk.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        JSONObject properties = properties(cn, "app_active");
        assertEquals("3", properties.get("mnq_current_multi_count"));
        assertEquals("mnq", properties.get("device_type"));
        // Only one event arrives, because the second onReportedActive adds nothing.
        assertEquals(1, cn.events.size());
    }

    @Test
    public void activationIsSentOnceOnAPhone() throws Exception {
        start(info("game-1"));
        sdk.onReportedActive("again");
        sdk.onReportedData("login");

        properties(cn, "login");
        assertEquals("桌面图标启动", properties(cn, "app_active").get("active_source"));
        // One activation plus login, because onReportedActive after start sends no second
        // activation.
        assertEquals(2, cn.events.size());
    }

    @Test
    public void abroadUsesTheSgHostAndRetriesAFailedConfigFiveTimes() throws Exception {
        AnalyticsInitInfo info = info("unknown-game");
        info.isAbroad = true;
        // Read before start because the counts add up across tests.
        int cnRequests = cn.configRequests.get();
        int sgRequests = sg.configRequests.get();
        start(info);

        // Six requests, the first plus five retries, all to the sg host.
        await(() -> sg.configRequests.get() == sgRequests + 6);
        // no config: every event is reported
        assertEquals("桌面图标启动", properties(sg, "app_active").get("active_source"));
        assertEquals(sgRequests + 6, sg.configRequests.get());
        assertEquals(cnRequests, cn.configRequests.get());
        assertTrue(cn.events.isEmpty());
    }

    @Test
    public void activityStartAndStopAreAutoTracked() throws Exception {
        start(info("game-1"));
        // setup creates, starts and resumes one activity and stop stops it, so AutoTrack's count
        // goes 0, 1, 0.
        Robolectric.buildActivity(Activity.class).setup().stop();

        // The test expects the start to arrive as sdk_app_active and the stop as $AppEnd.
        properties(cn, "sdk_app_active");
        properties(cn, "$AppEnd");
    }

    @Test
    public void uncaughtExceptionIsTrackedAsAppCrashed() throws Exception {
        start(info("game-1"));
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the default handler, which runs on that thread, has finished, so
        // no await is needed.
        thread.join();

        // uploaded before the handler returns
        assertTrue(find(cn, "app_crashed").getJSONObject("properties").getString("app_crashed_reason")
                .contains("IllegalStateException: boom"));
    }

    @Test
    public void traceIdIs32HexCharacters() {
        // Needs no initSdk; the value must be exactly 32 lower-case hex characters.
        assertTrue(sdk.traceId().matches("[0-9a-f]{32}"));
    }

    @Test
    public void debugLogShowsOnlyWhenEnabled() throws Exception {
        start(info("game-1"));
        // Logged before isShowLog(true), so it must not appear; LdLogUtils checks the flag on
        // every call.
        sdk.onReportedData("login");
        sdk.isShowLog(true);
        sdk.onReportedData("level_up", new JSONObject().put("cheat", true));

        String logs = ShadowLog.getLogsForTag("LdAnalyticsSDK").toString();
        assertFalse(logs.contains("eventKey = login"));
        assertTrue(logs.contains("eventKey = level_up"));
        // Expected log line for cheat being stripped from level_up.
        assertTrue(logs.contains("remove key = cheat"));
    }
}
