/*
 * Start-up tests: one runs the whole start through AppRun and checks the ad id registration, the
 * start page and the cookies; the other sets up the host, makes the portal refuse the registration
 * and launches only the splash. tearDown stops AppRun after each test.
 */
package com.elverio.asobo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @After
    public void tearDown()
    {
        AppRun.stop();
    }

    @Test
    public void splashRegistersTheAdIdThenTheBrowserLoadsTheStartPage()
    {
        // By the time AppRun.start() returns, the splash has already sent its registration, so
        // exactly one post_idfa.php request is expected.
        BrowserActivity browser = AppRun.start().get();
        PortalServer server = PortalServer.current();

        assertEquals(1, server.requests("post_idfa.php").size());
        assertNotNull(server.requests("post_idfa.php").get(0).field("idfa"));
        WebView webView = browser.findViewById(R.id.webview);
        assertEquals("http://portal.example/astart.php", shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("http://portal.example");
        // The cookie string is the failure message; all three cookies must be set.
        assertTrue(cookies, cookies.contains("t_str=") && cookies.contains("t_enc=") && cookies.contains("iab_ver=3"));
    }

    @Test
    public void aRefusedAdIdRegistrationShowsTheErrorAndStaysOnTheSplash()
    {
        // The host is set up before the splash launches, so the refusal applies to the first
        // registration.
        PortalServer server = AppRun.host();
        server.setAnswer("post_idfa.php", "0");
        ActivityController<SplashActivity> splash = AppRun.launchSplash();

        AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        // The extra 2.5 s gives any delayed move to the browser time to happen; nextStarted
        // returning null shows the splash started nothing.
        AppRun.runFor(2500);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(AppRun.nextStarted(splash.get()));
    }
}
