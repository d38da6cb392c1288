package com.elverio.asobo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.android.vending.billing.StandInBuyActivity;
import com.treasuredata.android.TreasureData;

import standin.portal.PortalServer;

/**
 * The in-app purchase from the portal's {@code billingto:} link, on the portal stand-in (shop.example)
 * and the Play Store's billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest
{
    /**
     * The item and user id in the link come back in the server's reports, and the assertions below
     * expect them exactly: product_id "point_100" and f_id "100001".
     */
    private static final String LINK = "billingto:item=point_100&user_id=100001";

    /** Analytics events logged before this test (the logger's store lives on across tests). */
    private static int mark;

    @Before
    public void markEvents()
    {
        // The analytics store keeps events from earlier tests, so events() counts only from here
        // on. Without this, an earlier test's iab_query_inventory_result would end this test's
        // waits at once.
        mark = allEvents().size();
    }

    @After
    public void tearDown()
    {
        // This runs after every test, even one whose assertion failed.
        AppRun.stop();
    }

    @Test
    public void theLinkRunsThePurchaseToTheBuyScreenAndItsUnpaidEndIsReportedAndShown()
    {
        // The click waits until the start-up inventory query has logged its result once, so the
        // purchase never overlaps the start's own billing check.
        BrowserActivity browser = startAndAwaitBillingCheck();
        PortalServer server = PortalServer.current();
        WebView webView = browser.findViewById(R.id.webview);
        // This is kept to show at the end that the cancelled purchase loaded no other page.
        String page = shadowOf(webView).getLastLoadedUrl();

        click(browser, LINK);
        // The purchase runs asynchronously. Poll for up to 10 s until the browser has launched the
        // buy screen's IntentSender.
        AppRun.runUntil(() -> shadowOf(browser).getLastIntentSenderRequest() != null, 10000);

        // The server gave a sequence for the item and the user; it is the buy screen's payload.
        Map<String, String> seqRequest = server.shopReports("iab_sequence.php").get(0);
        assertEquals("point_100", seqRequest.get("product_id"));
        assertEquals("100001", seqRequest.get("f_id"));
        // This takes the first key, which relies on the click having issued exactly one sequence.
        String seq = server.sequences().keySet().iterator().next();
        ShadowActivity.IntentSenderRequest buy = shadowOf(browser).getLastIntentSenderRequest();
        // 10001 is the request code the browser launches with, and the result is handed back under
        // the same code below.
        assertEquals(10001, buy.requestCode);
        Intent buyIntent = shadowOf(((RoboIntentSender) buy.intentSender).getPendingIntent()).getSavedIntent();
        assertEquals("point_100", buyIntent.getStringExtra("sku"));
        assertEquals(seq, buyIntent.getStringExtra("developerPayload"));

        // The host's part: the Play Store's buy screen runs and its result goes back to the browser.
        Activity screen = Robolectric.buildActivity(StandInBuyActivity.class, buyIntent).setup().get();
        // Robolectric does not route a finished screen's result back. It is handed to the browser
        // by hand, with the screen's own result code and data.
        shadowOf(browser).callOnActivityResult(buy.requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // The toast is the last step of the cancelled flow, so the reports are only read after it
        // appears.
        AppRun.runUntil(() -> "購入をキャンセルしました".equals(ShadowToast.getTextOfLatestToast()), 10000);

        assertEquals("shop.example", server.lastRequest("iab_receipt.php").host);
        Map<String, String> report = server.shopReports("iab_receipt.php").get(0);
        // An unpaid end is reported with play_result "1" and user_action RESULT_CANCELED (0), and
        // with no receipt field.
        assertEquals("1", report.get("event"));
        assertEquals(seq, report.get("seq_id"));
        assertEquals("point_100", report.get("product_id"));
        assertEquals("1", report.get("play_result"));
        assertEquals(String.valueOf(Activity.RESULT_CANCELED), report.get("user_action"));
        assertEquals("100001", report.get("f_id"));
        assertNull(report.get("receipt"));
        assertEquals("cancelled", server.sequences().get(seq).get("state"));
        // Nothing was bought: nothing consumed or unlocked, the page stays where it was.
        assertTrue(server.shopReports("iab_lockdata.php").isEmpty());
        assertTrue(server.shopReports("iab_unlocked.php").isEmpty());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // The billing helper is released once the purchase has ended.
        assertNull(browser.billingHelper);
    }

    @Test
    public void aPublicKeyWhoseHashDoesNotMatchStopsThePurchaseBeforeTheBuyScreen()
    {
        AppRun.portal().setBadKeyHash(true);
        BrowserActivity browser = AppRun.start().get();
        // With the bad hash, the start-up wait is on the key check's result, because the later
        // billing steps are not relied on here.
        AppRun.runUntil(() -> events("iab_pubkey_result") == 1, 10000);

        click(browser, LINK);
        // The click runs a second key check, so the count reaches 2. The further 300 ms gives any
        // step after it time to run before the test asserts that none did.
        AppRun.runUntil(() -> events("iab_pubkey_result") == 2, 10000);
        AppRun.runFor(300);

        PortalServer server = PortalServer.current();
        // Report 0 comes from the start-up check, and report 1 comes from the click.
        assertEquals("100001", server.shopReports("iab_pkey.php").get(1).get("f_id"));
        assertNull(browser.billingHelper);
        assertTrue(server.shopReports("iab_sequence.php").isEmpty());
        assertNull(shadowOf(browser).getLastIntentSenderRequest());
    }

    @Test
    public void billingThatCannotBeSetUpSendsTheErrorLog()
    {
        // A device whose Play Store does not bind its billing service.
        PortalServer server = AppRun.host();
        // The billing service action cannot be bound, so billing setup fails during the start.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        BrowserActivity browser = startOnHostAndAwait(() -> server.shopReports("iab_errorlog.php").size() == 1);

        Map<String, String> setup = server.shopReports("iab_errorlog.php").get(0);
        assertEquals("1", setup.get("error_type"));
        // The failed setup's play_result "3" is also stored in the play_enable preference.
        assertEquals("3", setup.get("play_result"));
        assertNotNull(setup.get("error_msg"));
        assertEquals("3", browser.preferences.getValue("play_enable"));

        // The link then finds no Play inventory: that is logged too, and no purchase starts.
        click(browser, LINK);
        AppRun.runUntil(() -> server.shopReports("iab_errorlog.php").size() == 2, 10000);
        Map<String, String> inventory = server.shopReports("iab_errorlog.php").get(1);
        assertEquals("0", inventory.get("event"));
        assertEquals("3", inventory.get("error_code"));
        assertEquals("100001", inventory.get("f_id"));
        // This gives a late sequence request time to arrive before the test asserts that none
        // came.
        AppRun.runFor(300);
        assertTrue(server.shopReports("iab_sequence.php").isEmpty());
    }

    @Test
    public void anOwnedPurchaseThatFailsTheSignatureCheckIsNotSentToTheServer() throws Exception
    {
        PortalServer server = AppRun.host();
        // The signature does not verify for this purchase data, so the owned purchase must be
        // rejected rather than reported.
        AppRun.billing.addOwnedPurchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.elverio.asobo.browser\","
                + "\"productId\":\"point_500\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"developerPayload\":\"SEQ000009\",\"purchaseToken\":\"tok-1\"}", "c2lnbmVkIGJ5IG5vYm9keQ==");
        startOnHostAndAwait(() -> events("iab_query_inventory_result") == 1);

        // The inventory counts as empty: no history is posted, the sequence step is tried instead.
        assertEquals(0, events("iab_send_play_history"));
        // An empty inventory leads straight to the server sequence step.
        assertEquals(1, events("iab_seqid_get_sv"));
        assertTrue(server.shopReports("iab_receipt.php").isEmpty());
        assertTrue(server.shopReports("iab_unlocked.php").isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** The program's start, run until its own billing check (key, setup, Play inventory) has ended. */
    private static BrowserActivity startAndAwaitBillingCheck()
    {
        BrowserActivity browser = AppRun.start().get();
        // The key check, setup and inventory query run one after another, so the wait allows 15 s.
        AppRun.runUntil(() -> events("iab_query_inventory_result") == 1, 15000);
        return browser;
    }

    /** As AppRun.start() on a host the test has already set up with AppRun.host() (kept as it is). */
    private static BrowserActivity startOnHostAndAwait(BooleanSupplier condition)
    {
        SplashActivity splash = AppRun.launchSplash().get();
        // This is a one-element array because a lambda can only capture effectively final locals
        // but must hand the found intent out.
        Intent[] next = new Intent[1];
        // The browser is built from the intent the splash actually started, so it gets the same
        // extras as in a real start.
        AppRun.runUntil(() -> (next[0] = AppRun.nextStarted(splash)) != null, 20000);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next[0]).setup().get();
        AppRun.runUntil(condition, 15000);
        return browser;
    }

    /** The link as the WebView hands it to the client the activity installed. */
    private static void click(BrowserActivity browser, String url)
    {
        WebView webView = browser.findViewById(R.id.webview);
        // A true result means the activity's client took the link itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /** Analytics events of that name logged in this test. */
    private static int events(String name)
    {
        int n = 0;
        List<TreasureData.Event> all = allEvents();
        // Events from before mark belong to earlier tests and are skipped.
        for (TreasureData.Event e : all.subList(mark, all.size()))
        {
            if (name.equals(e.record.get("event")))
            {
                n++;
            }
        }
        return n;
    }

    /** Every event logged, oldest first (uploaded ones, then the queued ones). */
    private static List<TreasureData.Event> allEvents()
    {
        TreasureData td = TreasureData.sharedInstance();
        // This is a copy, so adding the queued events does not change the logger's own list.
        List<TreasureData.Event> all = new ArrayList<>(td.getUploadedEvents());
        // Uploaded events come before queued ones, which keeps the list oldest first.
        all.addAll(td.getEvents());
        return all;
    }
}
