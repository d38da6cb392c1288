/*
 * Drives the stamp, frame and light tools, which need the decoration data that only the
 * photo-share link fetches. openAfterLink follows the link, waits until the server has seen a
 * request for each decoration image, picks "gallery" and opens the editor on a plain grey 120x90
 * photo; each test then works the tool through EditorRun. Checks cover the layout of placed stamps
 * and their handles, request counts on the server (which show when an image comes from the cache
 * and when it is fetched), and the pixels of sourceBitmap after OK. tearDown must run after every
 * test so that the next test's start builds a fresh loader.
 */
package com.elverio.photoedit.view;

import static com.elverio.photoedit.view.EditorRun.assertPixel;
import static com.elverio.photoedit.view.EditorRun.button;
import static com.elverio.photoedit.view.EditorRun.cells;
import static com.elverio.photoedit.view.EditorRun.drag;
import static com.elverio.photoedit.view.EditorRun.frames;
import static com.elverio.photoedit.view.EditorRun.mainMenu;
import static com.elverio.photoedit.view.EditorRun.middleButton;
import static com.elverio.photoedit.view.EditorRun.panel;
import static com.elverio.photoedit.view.EditorRun.strip;
import static com.elverio.photoedit.view.EditorRun.tapCell;
import static com.elverio.photoedit.view.EditorRun.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;
import com.elverio.photoedit.loader.ImageFileCache;

import standin.portal.PortalServer;

/**
 * Stamps, frames and lights: the photo-share link downloads the decoration data and images from
 * the portal stand-in, then a photo picked from the gallery opens in the editor (on a 480x800
 * screen, where it is shown 464x348 and a 128 px stamp has room for its handles).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class PhotoEditorDecorationJobTest
{
    /**
     * A mid grey that differs from the decoration images, so a pixel shows whether the photo or a
     * decoration is there.
     */
    private static final int GREY = Color.rgb(128, 128, 128);

    /**
     * Set by openAfterLink. Later steps use it for the activity's cache directories and for
     * ImageFileCache.
     */
    private BrowserActivity browser;
    /**
     * The portal server of the running app. Its request log per path shows whether an image was
     * fetched again.
     */
    private PortalServer server;

    /**
     * Each test starts the program as a new process would: AppRun.stop() forgets the download
     * loader the test's activity made (a process-wide instance).
     */
    @After
    public void tearDown()
    {
        AppRun.stop();
    }

    /** The link, the background download of every decoration image, the gallery pick, the editor. */
    private PhotoEditView openAfterLink()
    {
        // Links and dialogs need a started activity, so the test starts the app here rather than
        // in a @Before method.
        browser = AppRun.start().get();
        server = PortalServer.current();
        EditorRun.followPhotoLink(browser, "778");
        // Every decoration image must be requested before the gallery pick, so later cache and
        // refetch counts begin from a known state.
        AppRun.runUntil(() -> server.decorationImages().stream().allMatch(p -> !server.requests(p).isEmpty()), 20000);
        AppRun.runFor(300);
        EditorRun.chooseGallery(browser);
        // The editor reads the data the link stored. The other job test opens the editor without
        // the link, and there editData stays null.
        PhotoEditView editor = EditorRun.open(browser, EditorRun.plain(120, 90, GREY));
        assertNotNull("the decoration data is there", editor.editData);
        return editor;
    }

    @Test
    public void stampsArePlacedMovedResizedTurnedDeletedAndBurnedIn()
    {
        PhotoEditView editor = openAfterLink();

        // Tool 4 opens the stamps. Its first image loads in the background, so the test waits for
        // stampBitmap.
        tool(editor, 4);
        AppRun.runUntil(() -> editor.stampBitmap != null, 10000);
        // Holder 2 holds the category strip and holder 1 holds the thumbnails of the chosen
        // category. The cell tags name each item.
        ViewGroup categories = cells(strip(editor, 2));
        assertEquals("s01", categories.getChildAt(0).getTag());
        assertEquals("s02", categories.getChildAt(1).getTag());
        assertEquals("stamp_##s01##s01_1.png", cells(strip(editor, 1)).getChildAt(0).getTag());
        Bitmap first = editor.stampBitmap;
        tapCell(strip(editor, 2), 1);
        AppRun.runUntil(() -> editor.stampBitmap != first, 10000);
        assertEquals("the category's stamps", "stamp_##s02##s02_1.png", cells(strip(editor, 1)).getChildAt(0).getTag());
        // The pixel at 64,64 is the centre of a 128 px stamp. A different colour there shows that
        // the second category's image replaced the first.
        int stamp = editor.stampBitmap.getPixel(64, 64);
        assertNotEquals(stamp, first.getPixel(64, 64));

        // A tap on the photo places the 128 px stamp around it; the trash deletes it.
        drag(editor.previewContainer, 232, 174, 232, 174);
        frames(600);
        StampView layer = editor.toolLayer;
        assertEquals(1, layer.getStampNum());
        View frame = layer.getChildAt(0);
        // A tap at 232,174, the centre of the 464x348 preview, centres the stamp on it: 232 − 64 =
        // 168 and 174 − 64 = 110.
        assertEquals(168, frame.getLeft());
        assertEquals(110, frame.getTop());
        assertEquals(128, frame.getWidth());
        middleButton(editor);
        assertEquals("deleted", 0, layer.getStampNum());

        drag(editor.previewContainer, 232, 174, 232, 174);
        frames(600);
        frame = layer.getChildAt(0);
        // The drag starts on the stamp and moves it by 30,10, so the left becomes 168 + 30 = 198
        // and the top 110 + 10 = 120.
        drag(editor.previewContainer, 232, 174, 262, 184, 262, 184);
        assertEquals("moved", 198, frame.getLeft());
        assertEquals(120, frame.getTop());
        // 326,120 is the stamp's top right corner (198 + 128). Dragging it 20 px right widens the
        // stamp to 148, and the left edge stays where it was.
        drag(editor.previewContainer, 326, 120, 346, 120, 346, 120);
        assertEquals("the top right handle widens it", 148, frame.getWidth());
        assertEquals(198, frame.getLeft());
        // 272 is the centre x (198 + 148 / 2) and 70 lies 50 px above the top. The drag ends at
        // 372,184, right of the centre and level with it (120 + 64), so the stamp turns a quarter.
        drag(editor.previewContainer, 272, 70, 372, 184, 372, 184);
        assertEquals("the handle above turns it", 90f, frame.getRotation(), 0.5f);
        RelativeLayout.LayoutParams roll = (RelativeLayout.LayoutParams) layer.getChildAt(1).getLayoutParams();
        assertEquals("the turn handle now right of the stamp", 371, roll.leftMargin);
        assertEquals("and well above the bottom edge: no bottom margin", 0, roll.bottomMargin);

        button(editor, R.id.ok);
        assertNotNull(mainMenu(editor));
        Bitmap photo = editor.sourceBitmap;
        assertEquals(464, photo.getWidth());
        assertEquals(348, photo.getHeight());
        // After OK the photo is stored at its shown size. 272,184 is the stamp's centre in it.
        assertPixel("the stamp is in the photo", stamp, photo, 272, 184);
        // Turned a quarter, the 148 px width runs vertically, from 184 − 74 to 184 + 74, so 252 is
        // still inside the stamp.
        assertPixel("148 px tall once turned", stamp, photo, 272, 252);
        // The 128 px height now runs horizontally, from 272 − 64 = 208 to 336, so 342 is outside
        // the stamp and shows the photo.
        assertPixel("128 px wide once turned", GREY, photo, 342, 184);
        assertPixel("the photo around it", GREY, photo, 100, 100);
    }

    @Test
    public void aStampOfACategoryOfTenIsTheOneTapped()
    {
        // Added before the start, so the link downloads this category too. It is the third cell of
        // the category strip.
        AppRun.portal().addDecoration("stamp", "s08", "Numbers", 10);
        PhotoEditView editor = openAfterLink();
        tool(editor, 4);
        AppRun.runUntil(() -> editor.stampBitmap != null, 10000);
        Bitmap first = editor.stampBitmap;
        tapCell(strip(editor, 2), 2);
        AppRun.runUntil(() -> editor.stampBitmap != first, 10000);
        // The names are sorted as strings, so "s08_1.png" comes before "s08_10.png" and the tenth
        // stamp is at index 1.
        assertEquals("sorted by file name", "stamp_##s08##s08_10.png", cells(strip(editor, 1)).getChildAt(1).getTag());
        // Deleting the cached large image makes the tap fetch it again, and the request count
        // proves that it did.
        new File(browser.getDir("stp_l_s08", 0), "s08_10.png").delete();
        String large = "/app/deco/stamp/s08/img/s08_10.png";
        int fetched = server.requests(large).size();

        Bitmap before = editor.stampBitmap;
        tapCell(strip(editor, 1), 1);
        AppRun.runUntil(() -> editor.stampBitmap != before, 10000);
        assertEquals("its own large image fetched", fetched + 1, server.requests(large).size());
        // The stamp's cached image gives the expected colour, which is compared with the centre of
        // the loaded stamp.
        int thumb = new ImageFileCache(browser).loadBitmap("stamp_", "s08", "s08_10.png").getPixel(10, 10);
        assertPixel("the tapped stamp", thumb, editor.stampBitmap, 64, 64);
    }

    @Test
    public void aFrameDrawsItsTopBottomAndSidePartsOverThePhoto()
    {
        PhotoEditView editor = openAfterLink();

        // Tool 5 opens the frames. Their cells fill in asynchronously, hence the wait.
        tool(editor, 5);
        AppRun.runUntil(() -> cells(strip(editor, 1)) != null && cells(strip(editor, 1)).getChildCount() > 0, 10000);
        assertEquals("f01", cells(strip(editor, 1)).getChildAt(0).getTag());
        tapCell(strip(editor, 1), 0);
        AppRun.runUntil(() -> editor.guideView.getDrawable() != null, 10000);
        // The colour of the frame's top part, read before OK. The same colour is expected along
        // all the edges.
        int part = editor.frameChecker.getFramePart("frame_", "f01", "top").getPixel(0, 0);

        button(editor, R.id.ok);
        assertNotNull(mainMenu(editor));
        Bitmap photo = editor.sourceBitmap;
        assertEquals(464, photo.getWidth());
        assertEquals(348, photo.getHeight());
        assertPixel("top", part, photo, 232, 2);
        // 345 lies 3 px above the bottom of the 348 px photo.
        assertPixel("bottom", part, photo, 232, 345);
        assertPixel("side", part, photo, 2, 174);
    }

    @Test
    public void aLightMissingFromTheCacheIsFetchedAndLaidOverThePhotoUnlessCancelledFirst()
    {
        PhotoEditView editor = openAfterLink();
        // Emptying the cache forces the light to be fetched from the server when it is chosen.
        new ImageFileCache(browser).clear();
        String light = "/app/deco/light/l02/img/l02.png";
        int fetched = server.requests(light).size();

        tool(editor, 6);
        AppRun.runUntil(() -> cells(strip(editor, 1)) != null && cells(strip(editor, 1)).getChildCount() == 2, 10000);
        assertEquals("l02", cells(strip(editor, 1)).getChildAt(1).getTag());
        tapCell(strip(editor, 1), 1);
        AppRun.runUntil(() -> editor.guideView.getDrawable() != null, 10000);
        assertEquals("fetched from the portal again", fetched + 1, server.requests(light).size());
        // Read after the fetch, when the image is in the cache again.
        int colour = new ImageFileCache(browser).loadBitmap("light_", "l02", "l02.png").getPixel(10, 10);

        button(editor, R.id.ok);
        assertNotNull(mainMenu(editor));
        assertPixel("the light over the photo", colour, editor.sourceBitmap, 232, 174);

        // Cancelled while the light is still being fetched: the late image is dropped.
        new ImageFileCache(browser).clear();
        tool(editor, 6);
        AppRun.runUntil(() -> cells(strip(editor, 1)) != null && cells(strip(editor, 1)).getChildCount() == 2, 10000);
        cells(strip(editor, 1)).getChildAt(1).performClick();
        panel(editor).findViewById(R.id.cancel).performClick();
        // Waiting for the server to log the second request shows that the fetch was made. The
        // following frames let its result arrive after the cancel.
        AppRun.runUntil(() -> server.requests(light).size() == fetched + 2, 10000);
        frames(300);
        assertNull(editor.guideView);
        assertNotNull(mainMenu(editor));
    }
}
