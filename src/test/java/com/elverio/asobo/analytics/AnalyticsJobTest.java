/*
 * Checks the analytics events the app records through the TreasureData library, and the crash
 * reporter. setUp snapshots every event already held by the shared instance, because it lives
 * across tests, and added() subtracts that snapshot so each test sees only its own events. named()
 * then keeps the events whose record field "event" has a given value. Each test starts the app
 * through AppRun, either fully or only as host plus splash, and tearDown stops it and puts the
 * test's default exception handler back.
 */
package com.elverio.asobo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;
import com.elverio.asobo.staystatus.StayStatusSendService;
import com.elverio.util.DeviceInfo;
import com.treasuredata.android.TreasureData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Analytics events and the crash reporter, read from the TreasureData stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest
{
    /**
     * The default handler before the test, put back after AppRun.stop(): the crash test installs its
     * own before the run, and AppRun.stop() puts back the one that stood when the run began.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    /** Events the stand-in held before this test (it lives as long as the test JVM's sandbox). */
    private final Set<TreasureData.Event> before = new HashSet<>();

    /**
     * Runs before each test, so events from earlier tests are excluded from added().
     */
    @Before
    public void setUp()
    {
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        before.addAll(TreasureData.sharedInstance().getUploadedEvents());
        before.addAll(TreasureData.sharedInstance().getEvents());
    }

    /**
     * AppRun.stop restores the handler it recorded when its run began. Restoring savedHandler
     * afterwards means the one from before this test wins.
     */
    @After
    public void tearDown()
    {
        AppRun.stop();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
    }

    @Test
    public void theFirstStartSendsInstalledOnceAndUploadsIt()
    {
        AppRun.start(); // SplashActivity and BrowserActivity both set the logger up
        Application app = RuntimeEnvironment.getApplication();

        // The "installed" event must be uploaded exactly once, to database "asobo", table
        // "app_log_android", and must not be left among the pending events.
        List<TreasureData.Event> installed = named(added(TreasureData.sharedInstance().getUploadedEvents()), "installed");
        assertEquals(1, installed.size());
        assertEquals("asobo", installed.get(0).database);
        assertEquals("app_log_android", installed.get(0).table);
        assertTrue(named(added(TreasureData.sharedInstance().getEvents()), "installed").isEmpty());
        // After the first start, TreasureData no longer counts the app as on its first run.
        assertTrue(!TreasureData.sharedInstance().isFirstRun(app));
    }

    @Test
    public void aJobsEventCarriesTheDeviceFieldsAndItsValuesAndIsUploadedOnStop() throws Exception
    {
        ActivityController<BrowserActivity> controller = AppRun.start();
        WebView webView = controller.get().findViewById(R.id.webview);
        // The checkin URL, with sed S42, is handed to the WebView client, which is expected to
        // start StayStatusSendService.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "http://portal.example/astart.php?func=checkin&sed=S42");
        runStayServices();

        List<TreasureData.Event> sent = named(added(TreasureData.sharedInstance().getEvents()), "staystatus_send_sv");
        assertTrue(sent.toString(), sent.size() >= 1);
        // The last matching event is the one checked, and it later has to show up among the
        // uploads.
        TreasureData.Event event = sent.get(sent.size() - 1);
        DeviceInfo device = new DeviceInfo(RuntimeEnvironment.getApplication());
        // The two ids equal the ANDROID_ID and the telephony device id that AppRun.host writes
        // into the platform.
        assertEquals("358240051111110", event.record.get("d_id"));
        assertEquals("5f3a9c0e21b4d7a8", event.record.get("a_id"));
        assertEquals(device.getSerial(), event.record.get("ds_id"));
        assertEquals(device.getMacAddress2(), event.record.get("macadrs"));
        assertEquals("1", event.record.get("app_ver")); // the manifest's versionCode
        // log_time must be eight digits, an underscore, then ten digits.
        assertTrue(String.valueOf(event.record.get("log_time")).matches("\\d{8}_\\d{10}"));
        // event_val holds the event's own values as a JSON string: here, the sed from the URL and
        // the checkin URL.
        JSONObject values = new JSONObject((String) event.record.get("event_val"));
        assertEquals("S42", values.getString("sed"));
        assertEquals("http://portal.example/checkin.php", values.getString("url"));

        controller.pause().stop(); // the activity's onStop flushes
        assertTrue(TreasureData.sharedInstance().getUploadedEvents().contains(event));
    }

    @Test
    public void anUncaughtExceptionIsLoggedAsStateChangedAndHandedToThePreviousHandler() throws Exception
    {
        // A lambda cannot assign locals, so the handler records the thread and throwable in this
        // array.
        final Object[] handed = new Object[2];
        // Installed before host(), so AppRun records this handler as the one to restore, and
        // CrashReporter will hand crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { handed[0] = t; handed[1] = e; });
        AppRun.host();
        AppRun.launchSplash(); // installs CrashReporter as the default handler
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);

        IllegalStateException crash = new IllegalStateException("crash on a worker");
        Thread worker = new Thread(() -> { throw crash; }, "worker");
        worker.start();
        // Waits up to 10 s for the worker to die, so the handler has run before the checks.
        worker.join(10000);

        // CrashReporter passes the same thread and exception on to the previous handler.
        assertSame(worker, handed[0]);
        assertSame(crash, handed[1]);
        List<TreasureData.Event> changed = new ArrayList<>();
        for (TreasureData.Event e : named(added(TreasureData.sharedInstance().getUploadedEvents()), "state_changed"))
        {
            // Only state_changed events whose act_cycle is "99" count.
            if ("99".equals(e.record.get("act_cycle")))
            {
                changed.add(e);
            }
        }
        assertEquals(1, changed.size()); // flushed before it was handed on
        // The recorded trace starts with the exception's class name and message, as
        // Throwable.toString formats them.
        String trace = new JSONObject((String) changed.get(0).record.get("event_val")).getString("exception");
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: crash on a worker"));
        assertNotNull(changed.get(0).record.get("d_id"));
    }

    /**
     * Keeps the events not found in the setUp snapshot, in their original order.
     */
    private List<TreasureData.Event> added(List<TreasureData.Event> events)
    {
        List<TreasureData.Event> r = new ArrayList<>();
        for (TreasureData.Event e : events)
        {
            if (!before.contains(e))
            {
                r.add(e);
            }
        }
        return r;
    }

    private static List<TreasureData.Event> named(List<TreasureData.Event> events, String name)
    {
        List<TreasureData.Event> r = new ArrayList<>();
        for (TreasureData.Event e : events)
        {
            if (name.equals(e.record.get("event")))
            {
                r.add(e);
            }
        }
        return r;
    }

    /** Runs the StayStatusSendService starts the app asked for, as Android runs them. */
    private static void runStayServices()
    {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every service start the app asked for; starts of other services are consumed and
        // skipped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            if (intent.getComponent() != null
                    && StayStatusSendService.class.getName().equals(intent.getComponent().getClassName()))
            {
                // Creates the service and delivers one start command with flags 0 and start id 1,
                // as the system would.
                ServiceController<StayStatusSendService> service =
                        Robolectric.buildService(StayStatusSendService.class, intent).create().startCommand(0, 1);
                // The service's work runs off the main thread, so the looper is stepped until it
                // stops itself; only then is it destroyed.
                AppRun.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 20000);
                service.destroy();
            }
        }
    }
}
