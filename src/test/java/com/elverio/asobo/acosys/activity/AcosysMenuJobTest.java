package com.elverio.asobo.acosys.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.view.HelpWebView;
import com.elverio.asobo.acosys.view.MainMenuView;
import com.elverio.asobo.acosys.view.PhotoEditView;
import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.GalleryHost;
import com.elverio.asobo.browser.R;

/**
 * The acosys menu that the portal's acosys:<header> link opens: the menu itself, the gallery pick
 * (the gallery app, a host app, is played by the test), the help page and BACK. The camera is in
 * com.elverio.asobo.acosys.camera.AcosysMenuJobCameraTest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AcosysMenuJobTest
{
    private static final String HELP = "http://help.example/lite/kakunin/how_to_android.php";

    private MenuActivity menu;
    private ViewGroup container;

    @After
    public void tearDown()
    {
        // Runs after every test, even a failing one, so what AppRun.start set up does not carry
        // into the next test.
        AppRun.stop();
    }

    @Test
    public void theLinkOpensTheMenu()
    {
        Intent started = openMenu("acosys:D0C7-2291");

        assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());
        // The header is the link text after "acosys:", unchanged.
        assertEquals("D0C7-2291", started.getStringExtra("header"));
        assertEquals(2, started.getIntExtra("ui_type", 0));
        // The header is what later requests carry as docupaid.
        assertEquals("D0C7-2291", ((AppGlobal) menu.getApplication()).getClientInfo().buildParams().get("docupaid"));
        assertEquals(2, menu.cameraScreenSize);

        // The main menu is the container's only child.
        assertEquals(1, container.getChildCount());
        MainMenuView main = (MainMenuView) container.getChildAt(0);
        assertEquals(menu.getString(R.string.title_acosys), ((TextView) main.findViewById(R.id.title)).getText().toString());
        for (int id : new int[] {R.id.menu_camera, R.id.menu_gallery, R.id.menu_help})
        {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
            // isShown also needs every ancestor to be visible and the view to be attached, so this
            // checks more than the flag above.
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void theGalleryPickReachesThePreviewAndAFailedPickShowsTheToast() throws IOException
    {
        openMenu("acosys:D0C7");

        // The gallery hands over an item it cannot read as a picture.
        GalleryHost.answer(menu, pickFromGallery(), GalleryHost.image(3, "not a picture".getBytes(StandardCharsets.US_ASCII)));
        // The exact toast text is compared, so changing the message string breaks this.
        assertEquals("画像取得エラー", ShadowToast.getTextOfLatestToast());
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof MainMenuView);

        // The user leaves the gallery without a pick: nothing changes.
        ShadowActivity.IntentForResult pick = pickFromGallery();
        // A cancelled pick carries no data.
        shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(container.getChildAt(0) instanceof MainMenuView);

        // A photo: it is shown on the preview, alone in the container.
        GalleryHost.answer(menu, pickFromGallery(), GalleryHost.image(7, 240, 320, 0xff3366cc));
        // Lets queued work run for 200 ms so the preview is in place before it is checked.
        AppRun.runFor(200);
        assertEquals(1, container.getChildCount());
        PhotoEditView preview = (PhotoEditView) container.getChildAt(0);
        // Reads a private field by name, so renaming photoBitmap breaks this test.
        Bitmap photo = ReflectionHelpers.getField(preview, "photoBitmap");
        // The photo keeps its 240 by 320 size, so it is not scaled on the way in.
        assertEquals(240, photo.getWidth());
        assertEquals(320, photo.getHeight());
    }

    @Test
    public void helpOpensOnTheStandInsPageAndItsCloseButtonClosesIt() throws IOException
    {
        openMenu("acosys:D0C7");
        ViewGroup root = menu.findViewById(R.id.root);
        ViewGroup topLayer = menu.findViewById(R.id.top_layer);
        // Counted before help opens, so the help view is found at this index.
        int rootChildren = root.getChildCount();

        // Help: the loading indicator, and the help page sliding in over everything.
        container.getChildAt(0).findViewById(R.id.menu_help).performClick();
        assertEquals(1, topLayer.getChildCount());
        assertEquals(rootChildren + 1, root.getChildCount());
        HelpWebView help = (HelpWebView) root.getChildAt(rootChildren);
        WebView webView = help.findViewById(R.id.webview);
        assertEquals(HELP, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The WebView loads the page from help.example (the stand-in serves it) and reports it
        // done; the slide-in ends, and with it the indicator.
        HttpURLConnection page = (HttpURLConnection) new URL(HELP).openConnection();
        // The page is fetched directly and must be served with status 200 and contain the expected
        // text.
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream())
        {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("How to use"));
        }
        // Both callbacks are reported by hand, as a real page load would report them.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HELP);
        // Waits up to 5000 ms for the slide-in to end and the indicator to go.
        AppRun.runUntil(() -> !help.isBusy() && topLayer.getChildCount() == 0, 5000);
        // The help view is the topmost child of root.
        assertSame(help, root.getChildAt(root.getChildCount() - 1));

        // Close: the page slides out and is gone, the menu under it.
        help.findViewById(R.id.close).performClick();
        AppRun.runUntil(() -> help.getParent() == null, 5000);
        assertEquals(rootChildren, root.getChildCount());
        assertTrue(container.getChildAt(0) instanceof MainMenuView);
        // Closing help leaves the menu activity running.
        assertFalse(menu.isFinishing());
    }

    @Test
    public void backOnTheMenuAsksAndFinishes()
    {
        openMenu("acosys:D0C7");

        // BACK asks; Cancel keeps the menu.
        menu.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertTrue(ask.isShowing());
        assertEquals(menu.getString(R.string.title_acosys), shadowOf(ask).getTitle().toString());
        assertEquals(menu.getString(R.string.dlg_body_finish_acosys), shadowOf(ask).getMessage().toString());
        // The positive button carries the Cancel label and the negative one OK, so the clicks go
        // by button, not by label.
        assertEquals(menu.getString(R.string.dlg_btn_cancel), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.runFor(100);
        assertFalse(ask.isShowing());
        assertFalse(menu.isFinishing());
        assertTrue(container.getChildAt(0) instanceof MainMenuView);

        // BACK again, OK: the menu is released and the activity finishes, back to the browser.
        menu.onBackPressed();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.dlg_btn_ok), again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.runFor(100);
        assertTrue(menu.isFinishing());
        // Finishing empties the container.
        assertEquals(0, container.getChildCount());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu).getResultCode());
        assertNull(shadowOf(menu).getResultIntent());
    }

    // ---- the host and the user, played by the test ----

    /** The program's start, the portal's acosys: link, and the activity it starts (request 31). */
    private Intent openMenu(String link)
    {
        BrowserActivity browser = AppRun.start().get();
        WebView webView = browser.findViewById(R.id.webview);
        // True means the app takes the link itself, so the WebView does not load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(31, started.requestCode);
        // setup() takes the activity through create, start and resume with the intent the browser
        // sent.
        menu = Robolectric.buildActivity(MenuActivity.class, started.intent).setup().get();
        container = menu.findViewById(R.id.view_container);
        return started.intent;
    }

    /** The menu's "gallery": the gallery app is asked for a picture (request 9998). */
    private ShadowActivity.IntentForResult pickFromGallery()
    {
        container.getChildAt(0).findViewById(R.id.menu_gallery).performClick();
        // The next activity started for a result must be the gallery request.
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(9998, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Any picture type is accepted.
        assertEquals("image/*", pick.intent.getType());
        return pick;
    }
}
