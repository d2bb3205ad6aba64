/*
 * Runs the SDK once under Robolectric the way an app would. It starts the SDK against a
 * DatahubStub whose url is published as the ld.datahub.cn system property, then reports events
 * both before and after the config has had time to arrive. It waits past the timed upload and
 * prints how many events the DatahubStub received.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ld.analytics.sdk.AnalyticsInitInfo;
import com.ld.analytics.sdk.LdAnalyticsSdkMgr;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DatahubStub;

/**
 * The app's part, under Robolectric: mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        DatahubStub datahub = new DatahubStub(0, "stubs/config.json");
        System.setProperty("ld.datahub.cn", datahub.url);

        LdAnalyticsSdkMgr sdk = LdAnalyticsSdkMgr.getInstance();
        AnalyticsInitInfo info = new AnalyticsInitInfo();
        info.gameId = "game-1";
        info.channelId = "c100";
        info.sunChannelId = "s7";
        sdk.initSdk(RuntimeEnvironment.getApplication(), info);
        sdk.onReportedData("login", new JSONObject().put("from", "before init"));
        // idleFor only runs what is posted to the Robolectric main looper within 2 s of simulated
        // time, and it does not wait for other threads; that is why a real sleep follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500); // the config request

        sdk.onReportedData("level_up", new JSONObject().put("level", 3).put("cheat", true));
        // Called without properties, and whether it is kept depends on the event list in
        // stubs/config.json, as the tests show for secret_event.
        sdk.onReportedData("not_in_whitelist");
        sdk.onPageExposure("page_home", new JSONObject().put("tab", "news"));
        Thread.sleep(4000); // the 3000 ms flush
        System.out.println(datahub.events.size() + " events at the datahub stand-in");
    }
}
