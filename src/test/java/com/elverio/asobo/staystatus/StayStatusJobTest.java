package com.elverio.asobo.staystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;
import com.elverio.util.DeviceInfo;
import com.elverio.util.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.portal.PortalServer;

/** Check-in and stay status: BrowserActivity's start/stop and check-in link, the service as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class StayStatusJobTest
{
    @After
    public void tearDown()
    {
        // Runs after every test, so each test begins with AppRun.start.
        AppRun.stop();
    }

    @Test
    public void checkInThroughALinkThenStopAndStartReachTheServerAsLogoffAndLogin()
    {
        ActivityController<BrowserActivity> controller = AppRun.start();
        BrowserActivity browser = controller.get();
        PortalServer server = PortalServer.current();
        Application app = RuntimeEnvironment.getApplication();
        runStayServices(1); // the start's login: no user id is kept yet, so nothing is sent
        assertTrue(server.requests("checkin_notice.php").isEmpty());

        WebView webView = browser.findViewById(R.id.webview);
        follow(webView, "http://portal.example/astart.php?func=checkin");
        runStayServices(0); // no sed: no check-in
        // In the link, %26 is & and %2B is +, so the server must receive the value s&e+d, not a
        // split value or a space.
        follow(webView, "http://portal.example/astart.php?func=checkin&sed=s%26e%2Bd");
        runStayServices(1);

        String userId = new Prefs(app).getValue("userid");
        assertEquals(server.userIdFor("s&e+d"), userId); // the id checkin.php assigned is kept
        Map<String, String> checkin = server.checkins().get(0);
        assertEquals("s&e+d", checkin.get("sed")); // form values arrive URL-encoded
        assertEquals(new DeviceInfo(app).getTimeZoneOffset(), checkin.get("timezone"));

        // Stopping sends one notice and coming back sends another, each from a single service
        // start.
        controller.pause().stop();
        runStayServices(1);
        controller.restart().resume();
        runStayServices(1);
        List<String> statuses = new ArrayList<>();
        for (Map<String, String> notice : server.notices())
        {
            assertEquals(userId, notice.get("userid"));
            assertEquals("true", notice.get("accepted"));
            statuses.add(notice.get("status"));
        }
        assertEquals(List.of("2", "1"), statuses); // logoff on stop, login on start
    }

    @Test
    public void aCheckInRetriesAfterAFailureAndKeepsTheUserIdButGivesUpAfterThreeTries()
    {
        BrowserActivity browser = AppRun.start().get();
        PortalServer server = PortalServer.current();
        Application app = RuntimeEnvironment.getApplication();
        runStayServices(1);
        WebView webView = browser.findViewById(R.id.webview);

        // Three queued failures use up all three tries of one check-in, so 3 requests arrive and
        // userid stays empty.
        server.failNext("checkin.php", 3);
        follow(webView, "http://portal.example/astart.php?func=checkin&sed=S7");
        runStayServices(1);
        assertEquals(3, server.requests("checkin.php").size());
        assertEquals("", new Prefs(app).getValue("userid")); // none kept

        // One failure, then a success: the 4th request (index 3) returns 500 and the 5th succeeds,
        // 5 in all, and the id is kept.
        server.failNext("checkin.php", 1);
        follow(webView, "http://portal.example/astart.php?func=checkin&sed=S7");
        runStayServices(1);
        assertEquals(5, server.requests("checkin.php").size());
        assertEquals(500, server.requests("checkin.php").get(3).status());
        assertEquals(server.userIdFor("S7"), new Prefs(app).getValue("userid"));
    }

    private static void follow(WebView webView, String url)
    {
        // The return value is not checked here, unlike the link helper in VideoJobTest.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * Runs each StayStatusSendService start the app asked for, as Android runs it, until the service
     * stops itself; fails unless there were {@code expected} of them.
     */
    static void runStayServices(int expected)
    {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        // Each call removes one recorded start, so starts of other services are used up too,
        // though not counted.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            if (intent.getComponent() == null
                    || !StayStatusSendService.class.getName().equals(intent.getComponent().getClassName()))
            {
                continue;
            }
            count++;
            ServiceController<StayStatusSendService> service =
                    Robolectric.buildService(StayStatusSendService.class, intent).create().startCommand(0, 1);
            // Waits up to 20 s for the service to call stopSelf, then destroys it before the next
            // start is taken.
            AppRun.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 20000);
            service.destroy();
        }
        assertEquals(expected, count);
    }
}
