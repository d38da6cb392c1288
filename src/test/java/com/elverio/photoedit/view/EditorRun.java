package com.elverio.photoedit.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;

/**
 * The user's and the gallery's part around the photo editor in the job tests: opening the editor on
 * a picked photo as the browser does, tapping its menus and buttons, dragging on the photo, and
 * answering its dialogs.
 */
final class EditorRun
{
    private EditorRun()
    {
    }

    /**
     * Opens the editor over the page on a picked photo, as BrowserActivity.onActivityResult does for
     * request 41 once the gallery hands the image back.
     */
    static PhotoEditView open(BrowserActivity browser, Bitmap photo)
    {
        // Hidden as the browser does before the editor, so the editor gets the same space.
        browser.getActionBar().hide();
        RelativeLayout top = browser.findViewById(R.id.top_container);
        top.addView(new PhotoEditView(browser, photo));
        // Lets the editor be measured and laid out before the caller touches it.
        frames(300);
        // Child 0 is the new editor only if top_container was empty beforehand.
        return (PhotoEditView) top.getChildAt(0);
    }

    /**
     * The page's photo-share link, as the WebView hands it to the app: the decoration data is
     * fetched, then the camera / gallery chooser is shown.
     */
    static void followPhotoLink(BrowserActivity browser, String photoId)
    {
        WebView web = browser.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, "photoup:" + photoId + "&url=http%3A%2F%2Fportal.example%2Fmypage.php"
                + "&toast=false&reload=false");
        // The exact class check leaves out AlertDialog subclasses, such as progress dialogs shown
        // while the decoration data loads, so only the chooser ends the wait.
        AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getClass() == AlertDialog.class
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
    }

    /**
     * Chooses "gallery" in the chooser: the app asks the gallery for a photo (request 41). Returns
     * the gallery's request.
     */
    static Intent chooseGallery(BrowserActivity browser)
    {
        // Item 1 of the chooser is the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        // A one-element array lets the lambda keep the intent it polled.
        AppRun.runUntil(() -> (pick[0] = shadowOf(browser).getNextStartedActivityForResult()) != null, 10000);
        assertEquals(41, pick[0].requestCode);
        return pick[0].intent;
    }

    /** Runs the main looper (layout passes, posted and delayed tasks) for the given time. */
    static void frames(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The main tool menu, shown while no tool is open. */
    static EditToolMenuLayout mainMenu(PhotoEditView editor)
    {
        for (int i = 0; i < editor.rootLayout.getChildCount(); i++)
        {
            if (editor.rootLayout.getChildAt(i) instanceof EditToolMenuLayout)
            {
                return (EditToolMenuLayout) editor.rootLayout.getChildAt(i);
            }
        }
        return null;
    }

    /** The cells of a menu strip. */
    static ViewGroup cells(View menu)
    {
        return menu.findViewById(R.id.item_container);
    }

    /** Taps a cell of a menu strip. */
    static void tapCell(View menu, int index)
    {
        cells(menu).getChildAt(index).performClick();
        frames(300);
    }

    /** Taps a tool of the main menu (0 rotate ... 8 reset). */
    static void tool(PhotoEditView editor, int index)
    {
        EditToolMenuLayout menu = mainMenu(editor);
        assertNotNull("the main menu is shown", menu);
        tapCell(menu, index);
    }

    /** The panel of the open tool: its bottom bar, and the strips above it. */
    static RelativeLayout panel(PhotoEditView editor)
    {
        // With a tool open, rootLayout has three children and the panel is the third; the main
        // menu in that place means no tool is open.
        assertEquals("a tool panel is open", 3, editor.rootLayout.getChildCount());
        View panel = editor.rootLayout.getChildAt(2);
        assertTrue("a tool panel is open", !(panel instanceof EditToolMenuLayout));
        return (RelativeLayout) panel;
    }

    /**
     * A menu strip of the open tool's panel, by the panel child that holds it: 1 for the only strip
     * of rotate, crop, effects, frames and lights and for the pen's colours and the stamps'
     * thumbnails; 2 for the pen's widths and the stamps' categories.
     */
    static EditToolMenuLayout strip(PhotoEditView editor, int holder)
    {
        return (EditToolMenuLayout) ((ViewGroup) panel(editor).getChildAt(holder)).getChildAt(0);
    }

    /** Taps a button of the open tool's bottom bar (R.id.ok, R.id.cancel, R.id.undo ...). */
    static void button(PhotoEditView editor, int id)
    {
        panel(editor).findViewById(id).performClick();
        frames(300);
    }

    /** The button the tool added to the middle of its bottom bar (trash, slider reset). */
    static void middleButton(PhotoEditView editor)
    {
        ViewGroup bar = (ViewGroup) panel(editor).getChildAt(0);
        // The tool adds its middle button last, so it is the bar's last child.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        frames(300);
    }

    /**
     * A finger on the photo: down at the first point, moving through the others in small steps
     * (with a frame between them, as a finger's moves arrive), up at the last.
     */
    static void drag(View target, int... xy)
    {
        long down = SystemClock.uptimeMillis();
        long[] time = { down };
        touch(target, down, time, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
        {
            // About one move per 5 px along the longer axis, at least one; e.g. (0,0) to (23,10)
            // gives 23/5 = 4 moves.
            int steps = Math.max(1, Math.max(Math.abs(xy[i] - xy[i - 2]), Math.abs(xy[i + 1] - xy[i - 1])) / 5);
            for (int k = 1; k <= steps; k++)
            {
                // Integer steps land exactly on the target at k = steps: 5,2 / 11,5 / 17,7 /
                // 23,10.
                touch(target, down, time, MotionEvent.ACTION_MOVE, xy[i - 2] + (xy[i] - xy[i - 2]) * k / steps,
                        xy[i - 1] + (xy[i + 1] - xy[i - 1]) * k / steps);
            }
        }
        touch(target, down, time, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        frames(100);
    }

    private static void touch(View target, long down, long[] time, int action, int x, int y)
    {
        // Every event keeps the same down time and is 20 ms later than the one before, so the
        // gesture's times always increase.
        MotionEvent event = MotionEvent.obtain(down, time[0] += 20, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
        // One frame after each event, as a finger's moves arrive.
        frames(20);
    }

    /** Answers the latest dialog with a button (DialogInterface.BUTTON_POSITIVE / _NEGATIVE). */
    static String answer(int button)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog is shown", dialog);
        assertTrue("the dialog is shown", dialog.isShowing());
        // The message is read before the click, because the click dismisses the dialog.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        frames(300);
        return message;
    }

    /** A photo of four coloured quarters: red, blue above; green, yellow below. */
    static Bitmap quarters(int w, int h)
    {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Halves are rounded down, so for an odd width the right quarters are one column wider (w
        // = 5: columns 0–1 and 2–4).
        fill(photo, 0, 0, w / 2, h / 2, Color.RED);
        fill(photo, w / 2, 0, w, h / 2, Color.BLUE);
        fill(photo, 0, h / 2, w / 2, h, Color.GREEN);
        fill(photo, w / 2, h / 2, w, h, Color.YELLOW);
        return photo;
    }

    /** A photo of one colour. */
    static Bitmap plain(int w, int h, int color)
    {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        return photo;
    }

    private static void fill(Bitmap b, int l, int t, int r, int bottom, int color)
    {
        for (int y = t; y < bottom; y++)
        {
            for (int x = l; x < r; x++)
            {
                b.setPixel(x, y, color);
            }
        }
    }

    /** What a view shows, drawn into a bitmap of its size. */
    static Bitmap shot(View view)
    {
        // The view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** Asserts a pixel's colour, each channel within a small tolerance. */
    static void assertPixel(String what, int expected, Bitmap b, int x, int y)
    {
        int actual = b.getPixel(x, y);
        // With an expected alpha of 0, the colour channels are not compared, since any fully
        // transparent pixel matches.
        boolean near = Math.abs(Color.alpha(expected) - Color.alpha(actual)) <= 3
                && (Color.alpha(expected) == 0
                || Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
        assertTrue(what + " at " + x + "," + y + ": expected #" + Integer.toHexString(expected) + " but was #"
                + Integer.toHexString(actual), near);
    }
}
