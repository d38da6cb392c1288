/*
 * Each test starts BrowserActivity through AppRun, opens a PhotoEditView with EditorRun.plain(120,
 * 90, Color.GRAY) and drives it with clicks, key events and dialog answers. It then checks the
 * result in the view tree: the children of top_container, the webview's visibility and the action
 * bar. tearDown calls AppRun.stop after every test. Two tests first follow the page's photo link
 * with id "777" and choose the gallery, which hides the webview. The push test opens the editor
 * directly.
 */
package com.elverio.photoedit.view;

import static com.elverio.photoedit.view.EditorRun.answer;
import static com.elverio.photoedit.view.EditorRun.frames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;

import standin.portal.PortalServer;

/**
 * The photo editor's top bar on a photo picked from the gallery after the page's photo-share link:
 * abort (the cancel button and the BACK key) and upload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorTopBarJobTest
{
    @After
    public void tearDown()
    {
        AppRun.stop();
    }

    @Test
    public void cancelAndBackAskToAbortAndOkClosesTheEditorOverThePage()
    {
        BrowserActivity browser = AppRun.start().get();
        EditorRun.followPhotoLink(browser, "777");
        Intent pick = EditorRun.chooseGallery(browser);
        // The gallery choice must give a pick intent. No picker is run; the editor is opened next
        // with EditorRun.plain's image.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        WebView web = browser.findViewById(R.id.webview);
        assertEquals("the page is hidden for the pick", View.GONE, web.getVisibility());
        PhotoEditView editor = EditorRun.open(browser, EditorRun.plain(120, 90, Color.GRAY));
        RelativeLayout top = browser.findViewById(R.id.top_container);

        // Cancel must ask a question whose text, as answer returns it, holds 中断. The negative
        // button leaves the editor as the first child of top_container.
        editor.findViewById(R.id.cancelbtn_upload).performClick();
        frames(100);
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains("中断"));
        assertSame("cancelled: the editor stays", editor, top.getChildAt(0));

        // BACK goes through the activity's dispatchKeyEvent rather than the editor view, and must
        // raise the same question; this time the positive button is chosen.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(100);
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains("中断"));
        // Closing empties top_container and undoes what the pick did: the webview shows again and
        // the action bar is showing.
        assertEquals("the editor is closed", 0, top.getChildCount());
        assertEquals("the page is shown again", View.VISIBLE, web.getVisibility());
        assertTrue(browser.getActionBar().isShowing());
    }

    @Test
    public void leavingTheEditorForAPushClosesItAndItsOpenDialog()
    {
        // The controller is kept so that newIntent can deliver a second intent to the same running
        // activity.
        ActivityController<BrowserActivity> run = AppRun.start();
        BrowserActivity browser = run.get();
        PhotoEditView editor = EditorRun.open(browser, EditorRun.plain(120, 90, Color.GRAY));
        editor.findViewById(R.id.uploadbtn).performClick();
        frames(100);
        // The upload confirmation raised by the click is held so that the test can later see the
        // push close it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());

        // ActivityController.newIntent hands this push intent, with its que_key extra, to the
        // running activity's onNewIntent.
        run.newIntent(new Intent(browser, BrowserActivity.class).putExtra("push_notification", true)
                .putExtra("que_key", "news=1"));
        frames(300);
        assertFalse("the editor's dialog is closed", confirm.isShowing());
        assertEquals("the editor is closed", 0, ((RelativeLayout) browser.findViewById(R.id.top_container)).getChildCount());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.webview).getVisibility());
    }

    @Test
    public void uploadAsksThenHandsThePhotoToTheShare()
    {
        BrowserActivity browser = AppRun.start().get();
        // The server records each request it gets, so the test can check what reached photoj.php.
        PortalServer server = PortalServer.current();
        EditorRun.followPhotoLink(browser, "777");
        EditorRun.chooseGallery(browser);
        PhotoEditView editor = EditorRun.open(browser, EditorRun.plain(120, 90, Color.GRAY));

        editor.findViewById(R.id.uploadbtn).performClick();
        frames(100);
        assertTrue(answer(DialogInterface.BUTTON_NEGATIVE).contains("アップロード"));
        // After the negative answer, the run goes on for 300 so that an upload would have had time
        // to start; only then does the empty check mean something.
        AppRun.runFor(300);
        assertTrue("nothing sent on cancel", server.requests("photoj.php").isEmpty());

        editor.findViewById(R.id.uploadbtn).performClick();
        frames(100);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The test waits up to 10000 for the first photoj.php request. Its data_id header must be
        // the "777" given to followPhotoLink, which ties the upload to the link that started the
        // pick.
        AppRun.runUntil(() -> !server.requests("photoj.php").isEmpty(), 10000);
        assertEquals("the photo of the link", "777", server.lastRequest("photoj.php").header("data_id"));
    }
}
