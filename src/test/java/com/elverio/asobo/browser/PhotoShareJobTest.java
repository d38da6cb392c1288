package com.elverio.asobo.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.elverio.photoedit.loader.EncryptedSettings;
import com.elverio.photoedit.view.PhotoEditView;

import standin.portal.PortalServer;

/**
 * Photo share from the portal's photoup: link: decoration data, the chooser, the gallery
 * (a host app, played here by a content provider and the picker's result) and the upload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoShareJobTest
{
    /** The picked image (the gallery's file) and its colour. */
    static final int PICK_W = 320, PICK_H = 240, PICK_COLOR = 0xff3080c0;

    /**
     * setUp fills these before every test and tearDown calls AppRun.stop() after it; the helpers
     * read them rather than looking the views up again.
     */
    ActivityController<BrowserActivity> controller;
    BrowserActivity browser;
    PortalServer server;
    WebView webView;

    @Before
    public void setUp() throws Exception
    {
        // One process per test: AppRun.stop() forgets the decoration loader, a process singleton.
        controller = AppRun.start();
        browser = controller.get();
        server = PortalServer.current();
        // This WebView's shadow records the last URL loaded and holds the client the activity
        // installed, so every check on a reload goes through it.
        webView = browser.findViewById(R.id.webview);
    }

    @After
    public void tearDown()
    {
        AppRun.stop();
    }

    @Test
    public void thePhotoupLinkUploadsTheGalleryImageThenLoadsTheReloadUrl() throws Exception
    {
        String link = photoupLink();
        // The link reads photoup:<id>&url=<encoded url>&…; group 1 is the id the server files the
        // upload under and group 2 is the reload URL. The pattern needs an & after the url value,
        // so a link that ends right after it fails the find.
        Matcher m = Pattern.compile("photoup:([^&]+)&url=([^&]+)&").matcher(link);
        assertTrue(link, m.find());
        String photoId = m.group(1), reloadUrl = URLDecoder.decode(m.group(2), "UTF-8");

        AlertDialog chooser = tap(link);
        assertArrayEquals(new CharSequence[] { "カメラで撮影する", "ギャラリーから選択する", "キャンセル" },
                shadowOf(chooser).getItems());
        // The decoration images are fetched in the background and kept on disk.
        Application app = RuntimeEnvironment.getApplication();
        // Six files across five of the app's directories; the wait below passes only once every
        // one of them is a regular file.
        File[] kept = { new File(app.getDir("light_l01", 0), "thum.png"), new File(app.getDir("light_l02", 0), "l02.png"),
                new File(app.getDir("frame_f01", 0), "thum.png"), new File(app.getDir("frame_f01", 0), "side"),
                new File(app.getDir("stamp_s01", 0), "s01_1.png"), new File(app.getDir("stp_l_s02", 0), "s02_2.png") };
        AppRun.runUntil(() -> { for (File f : kept) if (!f.isFile()) return false; return true; }, 20000);
        // Only the last file, s02_2.png, is decoded, to show that a kept file holds a real picture
        // and not just some bytes.
        assertNotNull(BitmapFactory.decodeFile(kept[5].getPath()));

        PhotoEditView editor = pickFromGallery(chooser);
        editor.findViewById(R.id.uploadbtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("画像をアップロードします。\nよろしいですか？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        RelativeLayout top = browser.findViewById(R.id.top_container);
        // The wait needs both the stored photo and an empty top_container (the editor taken down),
        // so the toast and reload checks below run after the app has finished the upload.
        AppRun.runUntil(() -> server.photo(photoId) != null && top.getChildCount() == 0, 20000);
        PortalServer.Upload photo = server.photo(photoId);
        assertTrue(photo.isJpeg());
        Bitmap sent = BitmapFactory.decodeByteArray(photo.data, 0, photo.data.length);
        assertEquals(PICK_W, sent.getWidth());
        assertEquals(PICK_H, sent.getHeight());
        // JPEG compression shifts colours slightly, so the centre pixel is compared with a
        // per-channel tolerance rather than exactly.
        assertColor(PICK_COLOR, sent.getPixel(PICK_W / 2, PICK_H / 2));
        assertEquals("送信完了", ShadowToast.getTextOfLatestToast());
        assertEquals(reloadUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        // The upload's watchdog ends with the upload (it would otherwise report a forced timeout).
        AppRun.runUntil(() -> !watchdogRunning(), 3000);
    }

    @Test
    public void newDecorationDataIsKeptOnlyWhenValidAndUnchangedDataKeepsTheStoredCopy() throws Exception
    {
        String link = photoupLink();
        EncryptedSettings settings = new EncryptedSettings(browser);

        // New JSON: validated, then stored.
        tap(link).dismiss();
        // tap waited for the request count to rise, so the last resources.json request is the one
        // this tap caused.
        PortalServer.Request first = server.lastRequest("resources.json");
        assertEquals(200, first.status());
        String stored = settings.getSecureString("stamp");
        // The stored "stamp" setting is the raw body of the 200 answer.
        assertEquals(first.answer(), stored);
        File thumb = new File(RuntimeEnvironment.getApplication().getDir("light_l01", 0), "thum.png");
        AppRun.runUntil(thumb::isFile, 20000);

        // Unchanged (304): the stored JSON stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000)); // the link is taken once in 2 s
        tap(link).dismiss();
        PortalServer.Request second = server.lastRequest("resources.json");
        assertEquals(server.resourcesLastModified(), second.header("If-Modified-Since"));
        assertEquals(304, second.status());
        assertEquals(stored, settings.getSecureString("stamp"));

        // Changed but invalid (no frame): neither the stored JSON nor the kept images are wiped.
        server.clearDecorations("frame");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        tap(link).dismiss();
        PortalServer.Request third = server.lastRequest("resources.json");
        assertEquals(200, third.status());
        // The body differs from the stored one, so this is new data; the check below shows it was
        // rejected rather than stored.
        assertFalse(third.answer().equals(stored));
        assertEquals(stored, settings.getSecureString("stamp"));
        // The thumbnail fetched after the first tap is still on disk after the invalid answer.
        assertTrue(thumb.isFile());

        // A failed fetch: the stored JSON stays.
        server.failNext("resources.json", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        tap(link).dismiss();
        // failNext makes this one request answer 500.
        assertEquals(500, server.lastRequest("resources.json").status());
        assertEquals(stored, settings.getSecureString("stamp"));
    }

    @Test
    public void anUploadAnsweredP55OrNothingShowsItsMessageAndReloadsNothing() throws Exception
    {
        // Every upload in this test gets "p55" as its reply until the answer is changed.
        server.setAnswer("photoj.php", "p55");
        String before = shadowOf(webView).getLastLoadedUrl();
        PhotoEditView editor = pickFromGallery(tap(photoupLink()));
        editor.findViewById(R.id.uploadbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AppRun.runUntil(() -> server.lastRequest("photoj.php") != null
                && "既に写真が登録済みです。".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // Nothing is filed and nothing reloads, and the editor stays as the only child, so the
        // same editor can send again below.
        assertTrue(server.photos().isEmpty());
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());
        RelativeLayout top = browser.findViewById(R.id.top_container);
        assertEquals(1, top.getChildCount());
        assertTrue(top.getChildAt(0) instanceof PhotoEditView);

        // An empty reply is a failed send too.
        server.setAnswer("photoj.php", "");
        // The same editor is reused without a new pick; the confirm dialog is shown again for this
        // send.
        editor.findViewById(R.id.uploadbtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two photoj.php requests in total means this second send reached the server too.
        AppRun.runUntil(() -> server.requests("photoj.php").size() == 2
                && "送信を中断しました。 / 理由:".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertTrue(server.photos().isEmpty());
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPageOpenedFromANotificationClosesTheOpenChooser() throws Exception
    {
        AlertDialog chooser = tap(photoupLink());
        // The notification's que_key is added to the start URL as its query, as the expected URL
        // below shows.
        Intent push = new Intent(Intent.ACTION_SEND);
        push.setClassName(browser.getPackageName(), BrowserActivity.class.getName());
        push.putExtra("que_key", "info=1");
        push.putExtra("push_notification", true);
        // newIntent hands the intent to the running browser, not a new one; the open chooser must
        // close as it loads.
        controller.newIntent(push);
        AppRun.runFor(200);

        assertFalse(chooser.isShowing());
        assertEquals("http://portal.example/astart.php?info=1", shadowOf(webView).getLastLoadedUrl());
    }

    // ---------------------------------------------------------------- the user's and the host's part

    /** The photoup: link on the start page, as the WebView was given it. */
    String photoupLink() throws IOException
    {
        String url = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView fetches nothing: the page as the WebView would fetch it, then finished.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        page.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Calling onPageFinished by hand lets whatever the app's client does when a page ends run
        // before the link is tapped.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        Matcher m = Pattern.compile("href=\"(photoup:[^\"]+)\"").matcher(html);
        assertTrue(html, m.find());
        // The href holds &amp; escapes; they are turned back into & so the link matches what the
        // WebView would hand to the client.
        return m.group(1).replace("&amp;", "&");
    }

    /** Taps the link, waits for the decoration data and returns the chooser it opens. */
    AlertDialog tap(String link)
    {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The count before the tap lets the wait below tell this tap's fetch from earlier ones.
        int requests = server.requests("resources.json").size();
        // true means the client handles the photoup: scheme itself rather than letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        // A ProgressDialog is also an AlertDialog, so it is skipped; only a showing dialog of
        // another kind counts as the chooser.
        AppRun.runUntil(() -> server.requests("resources.json").size() > requests
                && ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Chooses the gallery; the gallery app answers request 41 with a picked image's content URI. */
    PhotoEditView pickFromGallery(AlertDialog chooser) throws IOException
    {
        // Item 1 is the second of the three choices, the gallery.
        shadowOf(chooser).clickOnItem(1);
        AppRun.runFor(200);
        ShadowActivity.IntentForResult pick = shadowOf(browser).getNextStartedActivityForResult();
        assertNotNull(pick);
        assertEquals(41, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The WebView is hidden while the pick is out.
        assertEquals(View.GONE, webView.getVisibility());

        // Gallery item 7 is a plain-coloured JPEG; answer registers the provider and then returns
        // RESULT_OK with its content URI.
        GalleryHost.answer(browser, pick, GalleryHost.image(7, PICK_W, PICK_H, PICK_COLOR));
        AppRun.runFor(200);

        RelativeLayout top = browser.findViewById(R.id.top_container);
        assertEquals(1, top.getChildCount());
        assertTrue(top.getChildAt(0) instanceof PhotoEditView);
        return (PhotoEditView) top.getChildAt(0);
    }

    static boolean watchdogRunning()
    {
        // Walks every live thread's stack looking for a frame in TimeoutMonitor, matched by class
        // name so the test needs no reference to that class.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement e : stack)
                if (e.getClassName().equals("com.elverio.photoedit.loader.TimeoutMonitor")) return true;
        return false;
    }

    static void assertColor(int expected, int actual)
    {
        // Red, green and blue (shifts 16, 8, 0) are checked and alpha is ignored; each must lie
        // within 8 of the expected value. For PICK_COLOR the red byte is 0x30 (48), so any red
        // from 40 to 56 passes.
        int[] shifts = { 16, 8, 0 };
        for (int s : shifts)
            assertTrue(Integer.toHexString(actual), Math.abs(((expected >> s) & 0xff) - ((actual >> s) & 0xff)) <= 8);
    }
}
