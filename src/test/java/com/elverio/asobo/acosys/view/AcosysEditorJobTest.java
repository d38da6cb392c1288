/*
 * Drives the photo editor end to end under Robolectric. openEditor starts the app through AppRun,
 * follows the acosys: link found on the start page into MenuActivity, and then pickFromGallery
 * answers the gallery request so that a PhotoEditView sits on top of the menu's view container.
 * The tests act on that editor with synthetic touches and clicks, read the drawing back through
 * render, and check the values kept in SecurePrefs and what the portal server received. The fields
 * server, menu, container and header are filled by openEditor, so they must be set before top(),
 * decide or pickFromGallery are used.
 */
package com.elverio.asobo.acosys.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.core.SecurePrefs;
import com.elverio.asobo.acosys.text.BitmapDecoder;
import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.GalleryHost;
import com.elverio.asobo.browser.R;

import standin.portal.PortalServer;

/**
 * The acosys editor and send: from the start page's acosys: link, the menu's gallery
 * (a host app, played by a content provider and the picker's result) opens the preview editor;
 * drawing, undo/redo, the pen style, the decide, the send to the https stand-in and the title bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AcosysEditorJobTest
{
    /**
     * Size and colour handed to the gallery answer. The send test compares the sent JPEG's colour
     * against PICK_COLOR with assertClose rather than exact equality, because JPEG encoding is
     * lossy.
     */
    static final int PICK_W = 320, PICK_H = 240, PICK_COLOR = 0xff30c080;

    /**
     * Set by openEditor from PortalServer.current() once AppRun.start has started the server; the
     * tests read its recorded requests and uploads.
     */
    PortalServer server;
    /**
     * The MenuActivity built from the intent the browser started. Its result code, finishing state
     * and preferences are what the tests check.
     */
    MenuActivity menu;
    /**
     * The menu's view container; top() treats its last child as the visible screen.
     */
    ViewGroup container;
    /** The acosys: link's header (its docupaid). */
    String header;

    /**
     * AppRun.stop stops the portal server, puts back the default uncaught-exception handler and
     * clears the decoration loader's instance, so each test begins like a new process.
     */
    @After
    public void tearDown()
    {
        AppRun.stop();
    }

    @Test
    public void drawingWithTheChosenPenThenUndoRedoAndAllClearChangeAndRestoreIt()
    {
        PhotoEditView editor = openEditor();
        // Hue 0 at full saturation and value gives pure opaque red (0xffff0000), the colour the
        // first palette tap is expected to store.
        int red = Color.HSVToColor(new float[] { 0, 1.0f, 1.0f });
        // Touch coordinates below are in dp multiplied by this density, so the taps land on the
        // same palette cell and width at any screen density.
        float d = editor.density;

        // Colour and line width: the picker over the editor, its palette cell (hue 0, row 2) and the
        // fourth width (24dp); OK keeps them.
        editor.findViewById(R.id.edit_color).performClick();
        // Waits until the colour overlay is on top and its container is visible, because the taps
        // would miss a hidden or not yet laid out view.
        AppRun.runUntil(() -> top() instanceof StampOverlayView
                && ((StampOverlayView) top()).container.getVisibility() == View.VISIBLE, 5000);
        StampOverlayView overlay = (StampOverlayView) top();
        // Both taps go to stampView in density-scaled coordinates: the first selects the palette
        // cell, the second the width.
        touch(overlay.stampView, MotionEvent.ACTION_DOWN, 10 * d, 100 * d);
        touch(overlay.stampView, MotionEvent.ACTION_DOWN, 182 * d, 175 * d);
        overlay.okButton.performClick();
        AppRun.runUntil(() -> top() == editor, 5000);
        // Picker choices persist as strings: the colour as its int value, the width in pixels; for
        // example, a density of 1.5 stores "36.0".
        SecurePrefs prefs = new SecurePrefs(menu);
        assertEquals(String.valueOf(red), prefs.getString2("linecolor"));
        assertEquals(String.valueOf(24 * d), prefs.getString2("thickness"));

        // A stroke across the middle, 24dp wide, in red.
        View undo = editor.findViewById(R.id.edit_undo), redo = editor.findViewById(R.id.edit_redo);
        // A fresh editor has no history, so undo starts disabled.
        assertFalse(undo.isEnabled());
        DrawView draw = editor.drawView;
        // The horizontal stroke runs along y = h / 2, 10 px in from each side.
        int w = draw.getWidth(), h = draw.getHeight(), y = h / 2;
        stroke(draw, 10, y, w - 10, y);
        // A 24dp line reaches 12dp each side of its centre. A pixel 10dp below is inside it and
        // must be red; one 14dp below is outside it and must stay transparent.
        assertEquals(red, render(draw).getPixel(w / 2, y + (int) (10 * d)));
        // render draws into a new ARGB_8888 bitmap, so any pixel the view did not paint keeps
        // alpha 0.
        assertEquals(0, Color.alpha(render(draw).getPixel(w / 2, y + (int) (14 * d))));
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // Undo removes the only stroke: the centre goes transparent, undo disables and redo
        // enables. Redo reverses this, and with nothing left to redo it disables again.
        undo.performClick();
        // Gives posted work 100 ms of looper time so the redraw and the button states are updated
        // before the checks.
        AppRun.runFor(100);
        assertEquals(0, Color.alpha(render(draw).getPixel(w / 2, y)));
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        redo.performClick();
        AppRun.runFor(100);
        assertEquals(red, render(draw).getPixel(w / 2, y));
        assertFalse(redo.isEnabled());

        // The eraser wipes where it goes; all-clear (in eraser mode) asks first, then wipes all.
        View erase = editor.findViewById(R.id.edit_erase);
        assertTrue(erase.isEnabled());
        erase.performClick();
        // A vertical eraser stroke through x = w / 2 crosses the red line only there. The line's
        // centre is cleared, while w / 4, outside the erased band, stays red.
        stroke(draw, w / 2, 2, w / 2, h - 2);
        assertEquals(0, Color.alpha(render(draw).getPixel(w / 2, y)));
        assertEquals(red, render(draw).getPixel(w / 4, y));
        // The all-clear control is expected to be visible once eraser mode is on.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.all_con).getVisibility());
        editor.findViewById(R.id.edit_all).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.dlg_body_allclear), shadowOf(ask).getMessage().toString());
        // Only asking: the drawing is still intact while the confirmation is showing.
        assertEquals(red, render(draw).getPixel(w / 4, y));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // labelled OK
        // Lets the clear finish. Afterwards the line at w / 4 is gone and undo is disabled, so
        // all-clear also empties the history.
        AppRun.runFor(600);
        assertEquals(0, Color.alpha(render(draw).getPixel(w / 4, y)));
        assertFalse(undo.isEnabled());
    }

    @Test
    public void decideThenSendDeliversTheJpegWithTheLinksHeaderAndFinishesWithResult1() throws Exception
    {
        // The stroke is drawn without opening the colour picker, so the colour checked at the sent
        // image's centre is the pen the editor uses when no colour has been chosen.
        PhotoEditView editor = openEditor();
        DrawView draw = editor.drawView;
        stroke(draw, 10, draw.getHeight() / 2, draw.getWidth() - 10, draw.getHeight() / 2);

        // Preview hides the bars; decide leaves it and shows the result with the Base64 kept.
        editor.findViewById(R.id.edit_preview).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.editbtns).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.edit_bottom).getVisibility());
        // decide waits until the result screen reports its capture saved; only then is the Base64
        // read here complete.
        CoverView cover = decide(editor);
        SecurePrefs prefs = new SecurePrefs(menu);
        // The kept capture is decoded to get the reference size that the sent JPEG must match.
        Bitmap kept = new BitmapDecoder().decode(prefs.getString2("base64"));
        assertEquals("nodata", prefs.getString2("circle"));

        // Sending goes over real HTTP to the portal server on background threads, so the wait
        // allows up to 20 s for the completion dialog.
        cover.findViewById(R.id.send).performClick();
        AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.dlg_body_acosys_uploaded), shadowOf(done).getMessage().toString());
        // Exactly one access.php request before the single image upload; the upload's id must
        // equal the header taken from the acosys: link.
        assertEquals(1, server.requests("access.php").size());
        assertEquals(1, server.images().size());
        PortalServer.Upload image = server.images().get(0);
        assertEquals(header, image.id);
        assertTrue(image.isJpeg());
        assertNotNull(image.fields.get("app_ver"));
        assertNotNull(image.fields.get("os_ver"));
        assertNotNull(image.fields.get("pform"));
        Bitmap sent = BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
        assertEquals(kept.getWidth(), sent.getWidth());
        assertEquals(kept.getHeight(), sent.getHeight());
        // A quarter of the way down lies above the centre stroke, so the picked image's own colour
        // should show there.
        assertClose(PICK_COLOR, sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 4));
        assertClose(Color.BLUE, sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2)); // the stroke
        // A successful send clears the kept Base64, unlike the refused send in the next test,
        // which keeps it.
        assertEquals("", prefs.getString2("base64"));
        assertEquals(0, ((AppGlobal) menu.getApplication()).getContainerChildCount()); // the indicator is gone

        done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // labelled OK
        // Runs the work posted by the OK click, which finishes the menu with result 1 and detaches
        // the editor.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());
        assertEquals(1, shadowOf(menu).getResultCode());
        assertNull(editor.getParent()); // released before the finish
    }

    @Test
    public void accessRefusedShowsTheErrorAndSendsNothingThenTheTitleBarLeadsBack() throws Exception
    {
        PhotoEditView editor = openEditor();
        stroke(editor.drawView, 10, 10, 60, 60);
        editor.findViewById(R.id.edit_preview).performClick();
        CoverView cover = decide(editor);
        // From here on, access.php answers "0". The send below must then stop after that one
        // request, with no image_put.php call and no upload.
        server.setAnswer("access.php", "0");

        cover.findViewById(R.id.send).performClick();
        AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.dlg_title_error), shadowOf(error).getTitle().toString());
        // Extra looper time lets any late request surface before the server's counts are checked.
        AppRun.runFor(300);
        assertEquals(1, server.requests("access.php").size());
        assertTrue(server.requests("image_put.php").isEmpty());
        assertTrue(server.images().isEmpty());
        // After a refused send the capture is still kept, so the user can try again.
        assertFalse(new SecurePrefs(menu).getString2("base64").isEmpty());
        assertFalse(menu.isFinishing());
        assertEquals(0, ((AppGlobal) menu.getApplication()).getContainerChildCount());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The result's title-left returns to the editor.
        cover.findViewById(R.id.title_left_btn).performClick();
        // The result screen's title-left button removes it, leaving the editor on top again.
        AppRun.runUntil(() -> top() == editor, 5000);
        // The editor's title-right asks to finish (cancel stays); its title-left returns to the menu.
        editor.findViewById(R.id.title_right_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.dlg_body_finish_acosys), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // labelled cancel
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing());
        assertFalse(menu.isFinishing());
        editor.findViewById(R.id.title_left_btn).performClick();
        // Title-left on the editor removes it, leaving only the main menu view in the container.
        assertEquals(1, container.getChildCount());
        assertTrue(top() instanceof MainMenuView);
        assertNull(editor.getParent());

        // The menu's next photo opens an editor with nothing to undo.
        PhotoEditView next = pickFromGallery();
        next.findViewById(R.id.edit_write).performClick();
        assertFalse(next.findViewById(R.id.edit_undo).isEnabled());
    }

    // ---------------------------------------------------------------- the user's and the host's part

    /**
     * The program's start, the start page's acosys: link, the menu it opens and the menu's gallery.
     * Returns the editor once its layers are built.
     */
    PhotoEditView openEditor()
    {
        // AppRun.start sets up the host and starts the portal server, so PortalServer.current()
        // returns it on the next line.
        BrowserActivity browser = AppRun.start().get();
        server = PortalServer.current();
        WebView webView = browser.findViewById(R.id.webview);
        // Robolectric's WebView loads nothing, so the page is fetched over HTTP and the first
        // acosys: link is taken from it.
        String link = linkOnPage(webView, "acosys:");
        // The header is whatever follows the scheme; for example "acosys:ABC" gives "ABC". The
        // send test later compares the upload's id against it.
        header = link.substring("acosys:".length());
        // The WebView client must claim the link itself, and the activity it starts for a result
        // must use request code 31.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(31, started.requestCode);
        // The menu is built from the exact intent the browser started, as Android would build it.
        menu = Robolectric.buildActivity(MenuActivity.class, started.intent).setup().get();
        container = menu.findViewById(R.id.view_container);

        return pickFromGallery();
    }

    /** The menu's gallery: the gallery app answers request 9998 with a picked image's content URI. */
    PhotoEditView pickFromGallery()
    {
        // The gallery button is pressed on whatever is on top; on the first call that is the
        // menu's main view.
        top().findViewById(R.id.menu_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(9998, pick.requestCode);
        // Answers the pending pick with a generated image's content URI; the menu then places the
        // editor on top of the container.
        GalleryHost.answer(menu, pick, GalleryHost.image(5, PICK_W, PICK_H, PICK_COLOR));
        PhotoEditView editor = (PhotoEditView) top();
        // Strokes and render need a laid-out DrawView, so this waits until it exists and has a
        // width.
        AppRun.runUntil(() -> editor.drawView != null && editor.drawView.getWidth() > 0, 5000);
        return editor;
    }

    /** Decide in the preview: the result screen once the capture is kept. */
    CoverView decide(PhotoEditView editor) throws Exception
    {
        // The preview's right button decides; the wait holds until a CoverView is on top and its
        // private saved flag is true.
        editor.findViewById(R.id.edit_rightbtn).performClick();
        AppRun.runUntil(() -> top() instanceof CoverView && saved((CoverView) top()), 5000);
        // Deciding leaves the preview, so the editor's title bar shows again.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.title_bar).getVisibility());
        // The result screen shows the capture as the first child of photo_container, and that
        // child must hold a drawable.
        ImageView shown = (ImageView) ((ViewGroup) top().findViewById(R.id.photo_container)).getChildAt(0);
        assertNotNull(shown.getDrawable());
        return (CoverView) top();
    }

    /**
     * Reads CoverView's private saved field. A missing field becomes an AssertionError, which
     * fails the wait inside decide at once instead of letting it time out.
     */
    static boolean saved(CoverView cover)
    {
        try
        {
            java.lang.reflect.Field f = CoverView.class.getDeclaredField("saved");
            f.setAccessible(true);
            return f.getBoolean(cover);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    View top()
    {
        // The last child is the frontmost screen. With an empty container the index is -1, and
        // getChildAt then returns null.
        return container.getChildAt(container.getChildCount() - 1);
    }

    /** A link on the page the WebView shows (Robolectric's WebView fetches nothing: fetched as it would). */
    static String linkOnPage(WebView webView, String scheme)
    {
        // The page is requested with the WebView's cookies for that URL, so the server returns the
        // page it would show the app.
        String url = shadowOf(webView).getLastLoadedUrl();
        try
        {
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            page.setRequestProperty("Cookie", android.webkit.CookieManager.getInstance().getCookie(url));
            String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The scheme is placed into the pattern as written; the match runs from the scheme to
            // the closing quote of the first such href. On a miss, the page's HTML becomes the
            // failure message.
            Matcher m = Pattern.compile("href=\"(" + scheme + "[^\"]+)\"").matcher(html);
            assertTrue(html, m.find());
            return m.group(1);
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    static void touch(View view, int action, float x, float y)
    {
        long now = SystemClock.uptimeMillis();
        // The event uses the same down time and event time with no meta state; it is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    static void stroke(View view, float x0, float y0, float x1, float y1)
    {
        // Three events make one stroke: down at the start, a single move at the midpoint, and up
        // at the end.
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(view, MotionEvent.ACTION_UP, x1, y1);
    }

    static Bitmap render(View view)
    {
        // createBitmap throws on a zero width or height, so the view must be laid out first.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    static void assertClose(int expected, int actual)
    {
        // Compares red, green and blue separately, ignoring alpha, and allows a difference of 12
        // in each; for example, 0x38 against an expected 0x30 passes with a difference of 8.
        for (int s : new int[] { 16, 8, 0 })
            assertTrue(Integer.toHexString(actual), Math.abs(((expected >> s) & 0xff) - ((actual >> s) & 0xff)) <= 12);
    }
}
