/*
 * Robolectric tests that drive BrowserActivity from AppRun.start, then call the WebView client's
 * callbacks, the options menu and key events directly, and check the intents started, the URLs
 * loaded, the dialogs shown and the cookies set for the portal. start() fills the controller,
 * browser, webView and client fields, so each test calls it before touching them; the install
 * referrer test first sends its broadcast. After each test, tearDown calls AppRun.stop. The
 * network check and scheme tests read back what PortalServer.current() recorded of the requests it
 * received.
 */
package com.elverio.asobo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import com.elverio.asobo.push.PushMessage;
import com.elverio.photoedit.camera.CameraLayout;

import standin.portal.PortalServer;

/**
 * Browsing the portal in BrowserActivity: links, the options menu, page load errors, the BACK key,
 * the scheme launch and the install referrer, each from the program's start on the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingJobTest
{
    /**
     * START is the page the browser must load first. SUPPORT is the page opened outside the app by
     * the browserto: link and by the help menu item.
     */
    private static final String PORTAL = "http://portal.example";
    private static final String START = PORTAL + "/astart.php";
    private static final String SUPPORT = PORTAL + "/appli_sup/android/support/top.html";

    /**
     * These stay null until start() runs; each test sets them anew.
     */
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity browser;
    private WebView webView;
    private WebViewClient client;

    @After
    public void tearDown()
    {
        // Runs after every test, even a failing one, to end the run that AppRun.start began.
        AppRun.stop();
    }

    /** The program's start, up to the browser on the start page, with the WebView's parts. */
    private void start()
    {
        controller = AppRun.start();
        browser = controller.get();
        webView = browser.findViewById(R.id.webview);
        // The client the activity installed on the WebView; tests call its callbacks by hand
        // instead of loading real pages.
        client = shadowOf(webView).getWebViewClient();
        // Checks that the launch itself loaded the start page, so later last-loaded URLs come from
        // the test's own steps.
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    /** Plays the WebView loading a page: every later load reports page start and finish. */
    private void loadPages()
    {
        // Only loads made after this call report page start and finish to the client; earlier
        // loads did not.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    }

    /** A page the user has seen, so the WebView has something to go back to. */
    private void visit(String url)
    {
        webView.loadUrl(url);
        // Without the history entry the WebView would have nothing to go back to, and the back
        // tests would see no goBack.
        shadowOf(webView).pushEntryToHistory(url);
        // Runs the posted page callbacks, which set the browser's currentUrl and userSed from the
        // page's URL.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String cookies()
    {
        // The cookie string the app stored for the portal, or null when there is none.
        return CookieManager.getInstance().getCookie(PORTAL);
    }

    @Test
    public void linksStartTheirAppsAndOtherUrlsLoadInTheWebView()
    {
        start();

        // A true result means the WebView does not load the link itself. The rest after
        // "browserto:" opens outside the app as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "browserto:" + SUPPORT));
        Intent browserIntent = AppRun.nextStarted(browser);
        assertEquals(Intent.ACTION_VIEW, browserIntent.getAction());
        assertEquals(Uri.parse(SUPPORT), browserIntent.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@portal.example"));
        Intent mail = AppRun.nextStarted(browser);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:support@portal.example"), mail.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0120000000"));
        Intent dial = AppRun.nextStarted(browser);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0120000000"), dial.getData());

        // An ordinary link loads in the WebView; its page start and finish update the screen.
        loadPages();
        String memberTop = PORTAL + "/member_top.php?sed=s123";
        // The client still answers true for an http link, but loads it in its own WebView, so no
        // intent is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, memberTop));
        assertNull(AppRun.nextStarted(browser));
        assertEquals(memberTop, shadowOf(webView).getLastLoadedUrl());
        client.onPageStarted(webView, memberTop, null);
        // While a page starts, the activity title shows the loading text.
        assertEquals("Now Loading...", browser.getTitle().toString());
        shadowOf(Looper.getMainLooper()).idle();
        // Once the finish callback has run, the title is the page's title and the URL's sed value
        // s123 becomes userSed.
        assertEquals(webView.getTitle(), browser.getTitle().toString());
        assertEquals(memberTop, browser.currentUrl);
        assertEquals("s123", browser.userSed);
    }

    @Test
    public void onlyTheSedParameterIsKeptAsTheUserSed()
    {
        start();
        loadPages();

        // Both names only end in "sed", so neither counts as the sed parameter and userSed stays
        // null.
        visit(PORTAL + "/member_top.php?used=u1&xsed=x1");
        assertNull(browser.userSed);

        // The sed parameter is found by its exact name even when it stands between other
        // parameters.
        visit(PORTAL + "/member_top.php?xsed=x1&sed=s1&used=u1");
        assertEquals("s1", browser.userSed);
    }

    @Test
    public void theOptionsMenuNavigatesHelpsAndExits()
    {
        start();
        Menu menu = shadowOf(browser).getOptionsMenu();
        assertEquals(6, menu.size());
        ShadowWebView web = shadowOf(webView);

        // Top before any sed is known: the home page.
        webView.loadUrl(PORTAL + "/elsewhere.php");
        shadowOf(browser).clickMenuItem(R.id.menu_top);
        assertEquals(START, web.getLastLoadedUrl());

        loadPages();
        // Records s77 as userSed; the next visit has no sed and leaves it unchanged.
        visit(PORTAL + "/member_top.php?sed=s77");
        visit(PORTAL + "/astart.php?func=none");

        shadowOf(browser).clickMenuItem(R.id.menu_back);
        // The back, forward and reload items each make exactly one call on the WebView.
        assertEquals(1, web.getGoBackInvocations());
        shadowOf(browser).clickMenuItem(R.id.menu_forward);
        assertEquals(1, web.getGoForwardInvocations());
        shadowOf(browser).clickMenuItem(R.id.menu_reload);
        assertEquals(1, web.getReloadInvocations());

        shadowOf(browser).clickMenuItem(R.id.menu_top);
        // Once a sed is known, Top builds the member page from it: sed s77 gives PORTAL +
        // "/member_top.php?sed=s77".
        assertEquals(PORTAL + "/member_top.php?sed=s77", web.getLastLoadedUrl());

        shadowOf(browser).clickMenuItem(R.id.menu_help);
        Intent help = AppRun.nextStarted(browser);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(SUPPORT), help.getData());

        shadowOf(browser).clickMenuItem(R.id.menu_destroy);
        // With no upload service running, exit finishes the activity at once.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void exitWhileAVideoUploadRunsAsksFirst()
    {
        start();
        ActivityManager.RunningServiceInfo upload = new ActivityManager.RunningServiceInfo();
        upload.service = new ComponentName(browser, MediaUploadService.class);
        ActivityManager am = browser.getSystemService(ActivityManager.class);
        // Lists MediaUploadService among the running services, so the exit check finds an upload
        // in progress.
        shadowOf(am).setServices(Collections.singletonList(upload));

        shadowOf(browser).clickMenuItem(R.id.menu_destroy);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(browser.getText(R.string.alt_still_mediaup_title).toString(),
                shadowOf(ask).getTitle().toString());
        // While the dialog is open, the activity has not begun to finish.
        assertFalse(browser.isFinishing());
        // Its OK ends the process (System.exit): only the cancel is pressed here.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(browser.isFinishing());
    }

    /** The page load error as the WebView reports it (API 23 form); returns the dialog shown. */
    private AlertDialog failToLoad(String url)
    {
        // Shaped like a main-frame GET made by a user gesture, the kind of load whose error shows
        // the dialog.
        WebResourceRequest request = new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The error itself is passed as null, so only the request describes the failure.
        client.onReceivedError(webView, request, null);
        return shownErrorDialog();
    }

    private AlertDialog shownErrorDialog()
    {
        // The client loads the app's bundled error page before it shows the dialog.
        assertEquals("file:///android_asset/conn_err.html", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(browser.getText(R.string.cannot_sended_title).toString(),
                shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void aPageLoadErrorRetriesTheUrlWhenTheNetworkCheckAnswers1()
    {
        start();
        PortalServer server = PortalServer.current();
        String failing = PORTAL + "/member_top.php?sed=s9";

        AlertDialog dialog = failToLoad(failing);
        // The positive button starts the network check on another thread, so the test waits below
        // instead of checking at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits up to 10 seconds for the failed URL to be loaded again.
        AppRun.runUntil(() -> failing.equals(shadowOf(webView).getLastLoadedUrl()), 10000);
        assertEquals(1, server.requests("netcheck.php").size());
        assertEquals("POST", server.requests("netcheck.php").get(0).method);
        // The check succeeded, so the browser retried rather than going back.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void aPageLoadErrorGoesBackWhenTheNetworkCheckFails()
    {
        start();
        PortalServer server = PortalServer.current();
        // These two visits give the WebView a history, so going back is possible.
        visit(START);
        visit(PORTAL + "/member_top.php?sed=s9");
        String failing = PORTAL + "/astart.php?page=2";

        // The server answers something other than 1.
        server.setAnswer("netcheck.php", "0");
        // The older error callback, with error code -2 (ERROR_HOST_LOOKUP), a description and the
        // failing URL.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", failing);
        shownErrorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Any answer other than 1 makes the browser go back instead of retrying.
        AppRun.runUntil(() -> shadowOf(webView).getGoBackInvocations() == 1, 10000);

        // The check itself fails (HTTP 500).
        shadowOf(webView).pushEntryToHistory(PORTAL + "/member_top.php?sed=s9");
        // The next netcheck request fails, which must also lead to going back.
        server.failNext("netcheck.php", 1);
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", failing);
        shownErrorDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.runUntil(() -> shadowOf(webView).getGoBackInvocations() == 2, 10000);

        assertEquals(2, server.requests("netcheck.php").size());
        // Going back loaded no new URL, so the error page stays the last one loaded.
        assertEquals("file:///android_asset/conn_err.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewAndClosesThePushDialog()
    {
        start();
        visit(PORTAL + "/member_top.php?sed=s5");
        visit(PORTAL + "/astart.php?page=2");
        PushMessage message = new PushMessage();
        message.setTitle("News");
        message.setBody("A new photo");
        message.setQueKey("news=1");
        // A push message delivered to the running browser opens its dialog, kept in
        // browser.dialog.
        controller.newIntent(new Intent(browser, BrowserActivity.class).putExtra("push_data", message));
        Dialog push = browser.dialog;
        assertTrue(push.isShowing());

        // A true result means the activity used the BACK key: it both goes back in the WebView and
        // closes the dialog, and does not finish.
        assertTrue(browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(push.isShowing());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void backClosesAnOpenCameraFirst()
    {
        start();
        visit(PORTAL + "/member_top.php?sed=s5");
        visit(PORTAL + "/astart.php?page=2");
        // The camera as the chooser opens it: the WebView hidden, the camera in its container.
        browser.setWebViewVisibility(View.GONE);
        new CameraContainerRunnable(browser).run();
        RelativeLayout cameraContainer = browser.findViewById(R.id.camera_container);
        View camera = cameraContainer.getChildAt(0);
        assertTrue(camera instanceof CameraLayout);
        Animation slideIn = camera.getAnimation();

        // With the camera open, BACK closes the camera and does not go back in the WebView.
        assertTrue(browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        // The camera slides out (its listener then removes it) and the WebView shows again.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNotNull(camera.getAnimation());
        // A different animation from the slide-in shows the slide-out has started.
        assertNotSame(slideIn, camera.getAnimation());
    }

    @Test
    public void aSchemeLaunchLoadsTheStartPageWithItsQueryAsACookie() throws Exception
    {
        start();
        // Without a scheme launch, the cookie scheme_q holds 0.
        assertTrue(cookies(), cookies().contains("scheme_q=0"));
        // Moves away from START, so the START load checked later can only come from the new
        // intent.
        webView.loadUrl(PORTAL + "/member_top.php?sed=s5");

        // Another app's link: the host resolves it through the manifest, then hands it to the running browser.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("asobo://a=1&b=2"));
        // Resolution goes through the manifest's intent filters, which must send the asobo scheme
        // to BrowserActivity.
        ResolveInfo found = browser.getPackageManager().resolveActivity(view, 0);
        assertNotNull(found);
        assertEquals(BrowserActivity.class.getName(), found.activityInfo.name);
        controller.newIntent(view.setClassName(found.activityInfo.packageName, found.activityInfo.name));

        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertTrue(cookies(), cookies().contains("scheme_q=a=1&b=2"));
        // The start page as the WebView fetches it, with its cookies.
        HttpURLConnection page = (HttpURLConnection) new URL(START).openConnection();
        page.setRequestProperty("Cookie", cookies());
        // Reading the body makes the connection send its request, with the Cookie header, to the
        // portal.
        page.getInputStream().readAllBytes();
        // The server parsed scheme_q from the Cookie header, so the value a=1&b=2 reaches the
        // start page.
        assertEquals("a=1&b=2", PortalServer.current().lastRequest("astart.php").cookies.get("scheme_q"));
    }

    @Test
    public void theInstallReferrerIsSentAsAndnbByTheNextCookieSync()
    {
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=portal&utm_medium=banner");
        // Sent before the app starts; the idle delivers it to the app's receiver, which keeps the
        // referrer.
        RuntimeEnvironment.getApplication().sendBroadcast(install);
        shadowOf(Looper.getMainLooper()).idle();

        start();

        // The referrer is kept whole as the andnb cookie value once the started browser syncs its
        // cookies.
        assertTrue(cookies(), cookies().contains("andnb=utm_source=portal&utm_medium=banner"));
    }
}
