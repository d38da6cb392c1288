/*
 * Runs the editor's tools on photos opened straight after the app's start, with no photo-share
 * link, so no decoration data is present. Each test opens the editor on a generated photo
 * (quarters of four colours, or one plain colour), works a tool's strips, the drawing surface and
 * the OK, cancel and middle buttons through EditorRun, then checks sourceBitmap or a shot of
 * brushCanvas pixel by pixel. Sizes and coordinates follow from each photo's shown size: 120x90 is
 * shown 250x188. tearDown stops the app after each test.
 */
package com.elverio.photoedit.view;

import static com.elverio.photoedit.view.EditorRun.assertPixel;
import static com.elverio.photoedit.view.EditorRun.button;
import static com.elverio.photoedit.view.EditorRun.drag;
import static com.elverio.photoedit.view.EditorRun.frames;
import static com.elverio.photoedit.view.EditorRun.mainMenu;
import static com.elverio.photoedit.view.EditorRun.middleButton;
import static com.elverio.photoedit.view.EditorRun.shot;
import static com.elverio.photoedit.view.EditorRun.strip;
import static com.elverio.photoedit.view.EditorRun.tapCell;
import static com.elverio.photoedit.view.EditorRun.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.R;

/**
 * The photo editor's tools on a photo opened from the gallery pick, after the program's start: each
 * test checks the photo the tool leaves (PhotoEditView.sourceBitmap, what the upload sends).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEditorJobTest
{
    /**
     * A mid grey that neither the pen's black nor its white matches.
     */
    private static final int GREY = Color.rgb(128, 128, 128);
    /**
     * A red whose negative is easy to compute: 255 − 200 = 55 and 255 − 40 = 215.
     */
    private static final int BRICK = Color.rgb(200, 40, 40);

    @After
    public void tearDown()
    {
        AppRun.stop();
    }

    /**
     * Opens the editor without the link, so editData stays null.
     */
    private static PhotoEditView open(Bitmap photo)
    {
        return EditorRun.open(AppRun.start().get(), photo);
    }

    @Test
    public void rotateAndFlipTurnThePhotoOkKeepsItCancelGoesBack()
    {
        PhotoEditView editor = open(EditorRun.quarters(120, 90));

        tool(editor, 0);
        // Cell 0 turns the photo right. The left column of the old photo (green below red) becomes
        // the top row, so green is top left and red top right, and the size swaps to 90x120.
        tapCell(strip(editor, 1), 0);
        Bitmap turned = editor.sourceBitmap;
        assertEquals(90, turned.getWidth());
        assertEquals(120, turned.getHeight());
        assertPixel("turned right: green top left", Color.GREEN, turned, 10, 10);
        assertPixel("red top right", Color.RED, turned, 80, 10);
        assertPixel("yellow bottom left", Color.YELLOW, turned, 10, 110);
        // Cell 1 mirrors the photo left to right. The top row green, red becomes red, green, and
        // the bottom row yellow, blue becomes blue, yellow.
        tapCell(strip(editor, 1), 1);
        Bitmap flipped = editor.sourceBitmap;
        assertPixel("flipped: red top left", Color.RED, flipped, 10, 10);
        assertPixel("green top right", Color.GREEN, flipped, 80, 10);
        assertPixel("blue bottom left", Color.BLUE, flipped, 10, 110);
        button(editor, R.id.ok);
        assertNotNull("back on the main menu", mainMenu(editor));
        // OK keeps the very bitmap that the last step left.
        assertSame(flipped, editor.sourceBitmap);

        tool(editor, 0);
        tapCell(strip(editor, 1), 0);
        assertEquals(120, editor.sourceBitmap.getWidth());
        // The turn made the photo 120 wide. Cancel goes back to the 90x120 flipped photo that the
        // tool started from.
        button(editor, R.id.cancel);
        assertNotNull(mainMenu(editor));
        assertEquals(90, editor.sourceBitmap.getWidth());
        assertEquals(120, editor.sourceBitmap.getHeight());
        assertPixel("cancel keeps the photo before the tool", Color.RED, editor.sourceBitmap, 10, 10);
    }

    @Test
    public void cropCutsTheMovedRectangleThenASquareThenACircle()
    {
        // 240x180 is shown 250x188: a rectangle frame of 125x94 in the middle.
        PhotoEditView editor = open(EditorRun.quarters(240, 180));

        tool(editor, 1);
        // Cell 1 is the rectangle frame, 125x94 around 125,94. Moving it 100 px left would put its
        // left side below zero, so the test expects it at the left edge.
        tapCell(strip(editor, 1), 1);
        frames(600);
        assertTrue("the crop frame is shown", editor.modeView.getChildCount() > 1);
        drag(editor.previewContainer, 125, 94, 25, 94, 25, 94);
        button(editor, R.id.ok);
        Bitmap rect = editor.sourceBitmap;
        // The shown frame scaled back to the 240x180 photo: 125 × 0.96 = 120 and 94 × 0.96 ≈ 90.
        // The rows run from about 45, so the red/green line falls near row 45.
        assertEquals(120, rect.getWidth());
        assertEquals(90, rect.getHeight());
        assertPixel("cut from the left edge: red above", Color.RED, rect, 5, 5);
        assertPixel("red", Color.RED, rect, 115, 40);
        assertPixel("green below", Color.GREEN, rect, 5, 85);
        assertPixel("green", Color.GREEN, rect, 115, 50);
        assertNotNull(mainMenu(editor));

        tool(editor, 1);
        // Cell 0 is the square. On the 120x90 photo it cuts 45x45 from the middle, across the
        // red/green line.
        tapCell(strip(editor, 1), 0);
        frames(600);
        button(editor, R.id.ok);
        Bitmap square = editor.sourceBitmap;
        assertEquals(45, square.getWidth());
        assertEquals(45, square.getHeight());
        assertPixel("cut from the middle: red above", Color.RED, square, 22, 5);
        assertPixel("green below", Color.GREEN, square, 22, 40);

        tool(editor, 1);
        // Cell 2 is the circle. On the 45 px square it cuts 22x22, and the corners outside the
        // circle are transparent.
        tapCell(strip(editor, 1), 2);
        frames(600);
        button(editor, R.id.ok);
        Bitmap circle = editor.sourceBitmap;
        assertEquals(22, circle.getWidth());
        assertEquals(22, circle.getHeight());
        assertEquals("outside the circle is clear", 0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(0, Color.alpha(circle.getPixel(21, 21)));
        assertPixel("red above", Color.RED, circle, 11, 4);
        assertPixel("green below", Color.GREEN, circle, 11, 18);
    }

    @Test
    public void penDrawsInTheChosenColourAndWidthTheEraserWipesAndOkBurnsItIn()
    {
        PhotoEditView editor = open(EditorRun.plain(120, 90, GREY));

        tool(editor, 2);
        // Colour cell 2 draws black and width cell 5 draws 30 px. 60,106 is 12 px below the line,
        // within its half width of 15.
        tapCell(strip(editor, 1), 2);
        tapCell(strip(editor, 2), 5);
        drag(editor.previewContainer, 20, 94, 120, 94, 230, 94, 230, 94);
        Bitmap strokes = shot(editor.brushCanvas);
        assertPixel("a black line", Color.BLACK, strokes, 120, 94);
        assertPixel("30 px wide", Color.BLACK, strokes, 60, 106);
        assertEquals("nothing off the line", 0, Color.alpha(strokes.getPixel(120, 40)));

        // Colour cell 0 is the eraser. A vertical stroke through x 120 clears the line there only.
        tapCell(strip(editor, 1), 0);
        drag(editor.previewContainer, 120, 50, 120, 94, 120, 140, 120, 140);
        strokes = shot(editor.brushCanvas);
        assertEquals("erased", 0, Color.alpha(strokes.getPixel(120, 94)));
        assertPixel("the rest of the line stays", Color.BLACK, strokes, 60, 94);

        button(editor, R.id.ok);
        Bitmap photo = editor.sourceBitmap;
        assertNotNull(mainMenu(editor));
        // OK merges the strokes into the photo at its shown size, 250x188, not the 120x90 it was
        // opened at.
        assertEquals("the photo as shown", 250, photo.getWidth());
        assertEquals(188, photo.getHeight());
        assertPixel("the line is in the photo", Color.BLACK, photo, 60, 94);
        assertPixel("the erased part shows the photo", GREY, photo, 120, 94);
        assertPixel("the photo elsewhere", GREY, photo, 120, 30);
    }

    @Test
    public void undoTakesTheLastStrokeBackAndRedoRestoresIt()
    {
        PhotoEditView editor = open(EditorRun.plain(120, 90, GREY));

        tool(editor, 2);
        // With no colour chosen the pen draws white. The two strokes lie at y 60 and 130, and 94
        // between them stays grey.
        drag(editor.previewContainer, 20, 60, 120, 60, 230, 60, 230, 60);
        drag(editor.previewContainer, 20, 130, 120, 130, 230, 130, 230, 130);
        button(editor, R.id.undo);
        Bitmap strokes = shot(editor.brushCanvas);
        assertEquals("the last stroke is gone", 0, Color.alpha(strokes.getPixel(120, 130)));
        assertPixel("the first stays", Color.WHITE, strokes, 120, 60);
        button(editor, R.id.redo);
        assertPixel("the stroke is back", Color.WHITE, shot(editor.brushCanvas), 120, 130);

        button(editor, R.id.ok);
        assertPixel("both strokes are in the photo", Color.WHITE, editor.sourceBitmap, 120, 60);
        assertPixel("both strokes are in the photo", Color.WHITE, editor.sourceBitmap, 120, 130);
        assertPixel("between the strokes", GREY, editor.sourceBitmap, 120, 94);
    }

    @Test
    public void colourEffectsApplyToThePhotoAsOpenedCancelGoesBackOkKeeps()
    {
        PhotoEditView editor = open(EditorRun.plain(120, 90, BRICK));

        tool(editor, 3);
        // Cell 1 gives monochrome and cell 3 the negative.
        assertEquals("16 effects", 16, EditorRun.cells(strip(editor, 1)).getChildCount());
        tapCell(strip(editor, 1), 1);
        assertPixel("monochrome", Color.rgb(74, 74, 74), editor.sourceBitmap, 60, 45);
        View mark = ((ViewGroup) EditorRun.cells(strip(editor, 1)).getChildAt(1)).getChildAt(1);
        assertEquals("the chosen effect is shaded black_alpha", 0x99000000, ((ColorDrawable) mark.getBackground()).getColor());
        tapCell(strip(editor, 1), 3);
        // Each effect works on the photo as opened: 55,215,215 is the negative of BRICK itself,
        // not of the grey.
        assertPixel("negative of the photo, not of the monochrome", Color.rgb(55, 215, 215), editor.sourceBitmap, 60, 45);
        assertEquals(120, editor.sourceBitmap.getWidth());
        button(editor, R.id.cancel);
        assertNotNull(mainMenu(editor));
        assertPixel("cancel: the photo as it was", BRICK, editor.sourceBitmap, 60, 45);

        tool(editor, 3);
        tapCell(strip(editor, 1), 3);
        button(editor, R.id.ok);
        assertPixel("ok keeps the effect", Color.rgb(55, 215, 215), editor.sourceBitmap, 60, 45);
        assertEquals(90, editor.sourceBitmap.getHeight());
    }

    @Test
    public void slidersAdjustThePhotoResetPutsThemBackCancelLeavesThePhoto()
    {
        PhotoEditView editor = open(EditorRun.plain(120, 90, BRICK));
        Bitmap before = editor.sourceBitmap;

        // Tool 7 opens the sliders. Their reset puts brightness and saturation at 50 and contrast
        // at 21, which the next test shows leaves the colours as they were.
        tool(editor, 7);
        SeekBar brightness = editor.findViewById(R.id.sb_brightness);
        SeekBar contrast = editor.findViewById(R.id.sb_contrast);
        SeekBar saturation = editor.findViewById(R.id.sb_Saturation);
        brightness.setProgress(100);
        contrast.setProgress(90);
        middleButton(editor);
        assertEquals(50, brightness.getProgress());
        assertEquals(21, contrast.getProgress());
        assertEquals(50, saturation.getProgress());
        button(editor, R.id.cancel);
        assertNotNull(mainMenu(editor));
        assertSame("cancel leaves the photo", before, editor.sourceBitmap);
        // Cancel also empties the container of the adjusted preview.
        assertEquals(0, editor.gpuContainer.getChildCount());

        tool(editor, 7);
        saturation = editor.findViewById(R.id.sb_Saturation);
        brightness = editor.findViewById(R.id.sb_brightness);
        saturation.setProgress(0);
        brightness.setProgress(75);
        button(editor, R.id.ok);
        Bitmap photo = editor.sourceBitmap;
        // After OK the 120x90 photo comes back as 120x120, with white above it (y 5 is within the
        // added rows).
        assertEquals("a wide photo comes back square", 120, photo.getWidth());
        assertEquals(120, photo.getHeight());
        assertPixel("white above the photo", Color.WHITE, photo, 60, 5);
        int c = photo.getPixel(60, 60);
        assertTrue("grey: " + Integer.toHexString(c), Math.abs(Color.red(c) - Color.green(c)) <= 2 && Math.abs(Color.green(c) - Color.blue(c)) <= 2);
        // Saturation 0 makes the pixel grey, and brightness 75 raises it above the plain
        // monochrome value.
        assertTrue("brighter than the photo's own grey (74): " + Color.red(c), Color.red(c) > 120);
    }

    @Test
    public void theAdjustPanelsResetIsNeutral()
    {
        PhotoEditView editor = open(EditorRun.plain(120, 90, BRICK));
        tool(editor, 7);
        ((SeekBar) editor.findViewById(R.id.sb_contrast)).setProgress(90);
        middleButton(editor);
        button(editor, R.id.ok);
        assertPixel("the photo's own colour", BRICK, editor.sourceBitmap, 60, 60);
    }

    @Test
    public void resetAsksThenBringsBackTheOriginalPhoto()
    {
        PhotoEditView editor = open(EditorRun.quarters(120, 90));
        tool(editor, 0);
        tapCell(strip(editor, 1), 0);
        button(editor, R.id.ok);

        tool(editor, 8);
        // The negative button closes the dialog and keeps the turned 90 px photo.
        assertTrue(EditorRun.answer(DialogInterface.BUTTON_NEGATIVE).contains("リセット"));
        assertEquals("kept on cancel", 90, editor.sourceBitmap.getWidth());
        tool(editor, 8);
        // The positive button brings back the photo as first opened, 120x90, undoing the earlier
        // turn.
        EditorRun.answer(DialogInterface.BUTTON_POSITIVE);
        Bitmap photo = editor.sourceBitmap;
        assertEquals(120, photo.getWidth());
        assertEquals(90, photo.getHeight());
        assertPixel("the original: red top left", Color.RED, photo, 10, 10);
        assertPixel("blue top right", Color.BLUE, photo, 110, 10);
        assertNotNull("the main menu stays", mainMenu(editor));
    }

    @Test
    public void withoutDecorationDataStampsFramesAndLightsDoNothing()
    {
        PhotoEditView editor = open(EditorRun.plain(120, 90, GREY));
        assertEquals(null, editor.editData);

        // Tools 4, 5 and 6 need editData. Without it the root keeps the same child count, and the
        // main menu stays shown.
        for (int tool : new int[] { 4, 5, 6 })
        {
            tool(editor, tool);
            assertNotNull("the main menu stays", mainMenu(editor));
            assertEquals("no panel opens", 3, editor.rootLayout.getChildCount());
        }
    }
}
