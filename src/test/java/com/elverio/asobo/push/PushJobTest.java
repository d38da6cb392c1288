package com.elverio.asobo.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;
import com.elverio.util.Prefs;

import java.util.Map;

import standin.portal.PortalServer;

/** Push: registration from the program's start, and a message arriving with the app in front / in the back. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest
{
    /**
     * The page a message opens is this URL plus "?" plus the message's que_key, e.g. q=sale&id=7
     * gives HOME + "?q=sale&id=7".
     */
    private static final String HOME = "http://portal.example/astart.php";

    @After
    public void tearDown()
    {
        AppRun.stop();
        PushAlertDialog.dialog = null;   // static: kept from one test to the next in the sandbox
    }

    @Test
    public void registrationFromTheStartReachesTheServerWithTheIdAndKeepsIt()
    {
        // The model set on the build must arrive as ad_model, both in the parsed registration and
        // in the raw form body, where the space is encoded as +.
        ShadowBuild.setModel("Pixel 7");
        BrowserActivity browser = AppRun.start().get();
        PortalServer server = PortalServer.current();
        // Polls for the first registration, allowing up to 20 s.
        AppRun.runUntil(() -> !server.pushRegistrations().isEmpty(), 20000);

        Map<String, String> reg = server.pushRegistrations().get(0);
        // The regid kept in Prefs must be non-empty and equal to the token the server received.
        String regid = new Prefs(app()).getValue("regid");
        assertTrue(regid, regid.length() > 0);
        assertEquals(regid, reg.get("token"));
        assertEquals("Pixel 7", reg.get("ad_model"));
        assertTrue(server.requests("push_regist.php").get(0).bodyText().contains("ad_model=Pixel+7"));
        assertEquals("android", reg.get("device"));
        assertEquals("100", reg.get("status_gcm"));
        // "100" is the push setting here; the last test writes "200" and expects nothing to be
        // registered.
        assertEquals("100", new Prefs(app()).getValue("push"));
        assertTrue(new PushRegistrar(browser).isRegistered());
    }

    @Test
    public void aFailedRegistrationPostIsSentThreeTimesInAll()
    {
        PortalServer server = AppRun.host();
        // Five queued failures are more than the tries, so every try fails.
        server.failNext("push_regist.php", 5);
        AppRun.start();
        AppRun.runUntil(() -> server.requests("push_regist.php").size() >= 3, 20000);
        // After the third request, waits a further 500 ms so that a fourth try would still be
        // counted before checking for exactly three.
        AppRun.runFor(500);

        assertEquals(3, server.requests("push_regist.php").size());
        assertTrue(server.pushRegistrations().isEmpty());
    }

    @Test
    public void aMessageWithTheAppInFrontShowsTheDialogWhoseButtonLoadsTheUrl()
    {
        ActivityController<BrowserActivity> browser = AppRun.start();
        // Clears the activities start-up launched, so awaitStartedActivity sees only the one the
        // message causes.
        drainStartedActivities();

        deliver("Sale", "Today only", "q=sale&id=7", "17");
        Intent opened = awaitStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        // The vibration pattern is four 200 ms entries.
        assertArrayEquals(new long[] { 200, 200, 200, 200 },
                shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        browser.newIntent(opened);   // singleTask: the running browser gets the intent
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog shows the message body, not its title.
        assertEquals("Today only", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.runFor(200);
        // The positive button loads HOME with the message's que_key as the query string.
        assertEquals(HOME + "?q=sale&id=7", lastLoaded(browser.get()));
    }

    @Test
    public void aMessageWithTheAppInTheBackNotifiesAndTheNotificationOpensTheUrlAndIsCleared() throws Exception
    {
        ActivityController<BrowserActivity> browser = AppRun.start();
        // Pausing and stopping puts the browser in the back.
        browser.pause().stop();
        drainStartedActivities();

        deliver("News", "A new post", "q=post&id=9", "23");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 23 comes from the message's post_id "23"; the test waits until both the
        // notification and the alert exist.
        AppRun.runUntil(() -> shadowOf(nm).getNotification(23) != null && PushAlertDialog.dialog != null, 10000);
        Notification n = shadowOf(nm).getNotification(23);
        assertEquals("News", shadowOf(n).getContentTitle().toString());
        assertTrue(PushAlertDialog.dialog.isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());   // no activity comes to the front by itself

        // the user taps the notification
        n.contentIntent.send();
        Intent opened = awaitStartedActivity();
        assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
        // restart, newIntent and resume replay how Android brings a stopped singleTask activity
        // forward with a new intent.
        browser.restart();
        browser.newIntent(opened);
        browser.resume();

        assertEquals(HOME + "?q=post&id=9", lastLoaded(browser.get()));
        // Opening the message cancels notification 23 and clears the static alert.
        assertNull(shadowOf(nm).getNotification(23));
        assertNull(PushAlertDialog.dialog);
    }

    @Test
    public void theAlertsOkOpensTheBrowserOnTheMessage()
    {
        ActivityController<BrowserActivity> browser = AppRun.start();
        browser.pause().stop();
        drainStartedActivities();

        deliver("News", "A new post", "q=post&id=9", "23");
        AppRun.runUntil(() -> PushAlertDialog.dialog != null, 10000);
        // Read from the static field, since this alert is shown with the browser stopped.
        AlertDialog alert = PushAlertDialog.dialog;
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent opened = awaitStartedActivity();
        assertEquals(Intent.ACTION_SEND, opened.getAction());
        assertEquals("q=post&id=9", opened.getStringExtra("que_key"));
        // post_id is sent as the string "23" but read back from the started intent as the int 23.
        assertEquals(23, opened.getIntExtra("post_id", -1));
        assertTrue(opened.getBooleanExtra("push_notification", false));
        assertFalse(alert.isShowing());
    }

    @Test
    public void tappingTheNotificationWhenTheBrowserIsGoneStartsItOnTheMessage() throws Exception
    {
        ActivityController<BrowserActivity> browser = AppRun.start();
        // With the browser destroyed, the notification's intent has no running instance to reach,
        // so the test builds a fresh one from it.
        browser.pause().stop().destroy();
        drainStartedActivities();

        deliver("News", "A new post", "q=post&id=9", "23");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.runUntil(() -> shadowOf(nm).getNotification(23) != null, 10000);
        shadowOf(nm).getNotification(23).contentIntent.send();
        Intent opened = awaitStartedActivity();

        // setup runs the fresh activity's whole start, which has to load the message's URL on its
        // own.
        BrowserActivity fresh = Robolectric.buildActivity(BrowserActivity.class, opened).setup().get();
        assertEquals(HOME + "?q=post&id=9", lastLoaded(fresh));
        assertNull(shadowOf(nm).getNotification(23));
    }

    @Test
    public void withPushTurnedOffNothingIsRegisteredAndMessagesAreDropped()
    {
        AppRun.host();
        // The push setting is written before AppRun.start, so start-up already sees "200".
        new Prefs(app()).putValue("push", "200");
        AppRun.start();
        PortalServer server = PortalServer.current();
        drainStartedActivities();

        deliver("Sale", "Today only", "q=sale&id=7", "17");
        // Gives any reaction 500 ms before checking that nothing was started, posted or
        // registered.
        AppRun.runFor(500);
        assertNull(shadowOf(app()).getNextStartedActivity());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(server.requests("push_regist.php").isEmpty());
    }

    // ---- the host's part: the push service hands a message to the app ----

    /** Broadcasts a GCM message as the push service does, and runs the service the receiver starts. */
    private static void deliver(String title, String body, String queKey, String postId)
    {
        Application app = app();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");   // held by the push service
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Category and package both point the broadcast at the app's own receiver.
        gcm.addCategory(app.getPackageName());
        gcm.setPackage(app.getPackageName());
        gcm.putExtra("title", title);
        gcm.putExtra("body", body);
        gcm.putExtra("que_key", queKey);
        gcm.putExtra("url", "http://portal.example/post.php");
        gcm.putExtra("post_id", postId);
        // The empty body is intended: each call removes one recorded start, so the loop empties
        // the list and the next read after the broadcast is the receiver's start.
        while (shadowOf(app).getNextStartedService() != null)
        {
        }
        app.sendBroadcast(gcm);
        // Lets the broadcast reach the receiver before its service start is read.
        AppRun.runFor(100);
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver started no service", service);
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // The recorded start is only a record, so the service is created and started by hand.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
    }

    private static Intent awaitStartedActivity()
    {
        // A one-element array lets the lambda hand back the intent it took; getNextStartedActivity
        // removes the intent it returns, so it can only be read once.
        final Intent[] next = new Intent[1];
        AppRun.runUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null, 10000);
        return next[0];
    }

    private static void drainStartedActivities()
    {
        while (shadowOf(app()).getNextStartedActivity() != null)
        {
        }
    }

    private static String lastLoaded(BrowserActivity activity)
    {
        WebView webView = activity.findViewById(R.id.webview);
        // Returns the last URL passed to loadUrl, as recorded by the WebView's shadow.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }
}
