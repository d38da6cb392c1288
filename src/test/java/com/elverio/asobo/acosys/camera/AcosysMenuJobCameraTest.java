package com.elverio.asobo.acosys.camera;

import static com.elverio.asobo.browser.CameraDevicePlay.BLUE;
import static com.elverio.asobo.browser.CameraDevicePlay.ORANGE;
import static com.elverio.asobo.browser.CameraDevicePlay.addCamera;
import static com.elverio.asobo.browser.CameraDevicePlay.answerShot;
import static com.elverio.asobo.browser.CameraDevicePlay.giveSurface;
import static com.elverio.asobo.browser.CameraDevicePlay.lastPreviewRequest;
import static com.elverio.asobo.browser.CameraDevicePlay.pinch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.core.GuideButtonPrefs;
import com.elverio.asobo.acosys.view.MainMenuView;
import com.elverio.asobo.acosys.view.PhotoEditView;
import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.CameraDevicePlay;
import com.elverio.asobo.browser.CameraDevicePlay.CameraDevice;
import com.elverio.asobo.browser.CameraDevicePlay.CameraSession;
import com.elverio.asobo.browser.CameraDevicePlay.JpegImage;
import com.elverio.asobo.browser.R;

/**
 * The acosys menu's camera: from the acosys: link's menu "camera" to the photo on the preview.
 * The camera is played through Robolectric's camera2 shadows (CameraDevicePlay): the test adds the
 * cameras, makes the preview surface available, answers the focus capture and writes a JPEG still
 * into the ImageReader the app set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraSession.class, CameraDevice.class, JpegImage.class})
public class AcosysMenuJobCameraTest
{
    private MenuActivity menu;
    private ViewGroup container;

    @After
    public void tearDown()
    {
        // CameraSession's captures, repeating and refuseStill are static, so they outlive a test
        // unless reset; later tests count from their sizes and would otherwise start with an
        // earlier test's requests.
        CameraDevicePlay.reset();
        AppRun.stop();
    }

    @Test
    public void theAcceptedShotReachesThePreview() throws Exception
    {
        FocusFrameView camera = openCamera();
        // The controller comes from the view's cameraController field, cast to CameraController so
        // the test can read its cameraDevice, imageReader and state.
        CameraController controller = (CameraController) camera.cameraController;
        // The back camera, found by its id behind the external one, runs in the square frame
        // (mode 2), its caption shown, the first-use tutorial over it.
        assertEquals("1", controller.cameraDevice.getId());
        assertEquals(View.VISIBLE, camera.topContainer.getVisibility());
        assertEquals(View.VISIBLE, camera.basePanel.getVisibility());
        assertNotNull("the caption", camera.textImage.getDrawable());
        assertEquals(View.VISIBLE, camera.textImage.getVisibility());
        assertEquals(View.VISIBLE, camera.shutterButton.getVisibility());
        assertEquals(View.VISIBLE, camera.changeButton.getVisibility());
        assertEquals(View.VISIBLE, camera.tutorialContainer.getVisibility());

        // A tap closes the tutorial.
        camera.tutorialContainer.getChildAt(0).performClick();
        assertEquals(0, camera.tutorialContainer.getChildCount());

        // Shutter: a square cut from the middle of the 640x480 still, with the result buttons.
        takePhoto(camera, camera.shutterButton::performClick);
        // A 640x480 still cut to a middle square keeps the full height, so 480x480. The cut spans
        // x 80 to 560 of the still, which is where the blue and orange sampled below come from.
        assertEquals(480, camera.capturedBitmap.getWidth());
        assertEquals(480, camera.capturedBitmap.getHeight());
        assertEquals(View.VISIBLE, camera.okButton.getVisibility());
        assertEquals(View.VISIBLE, camera.retryButton.getVisibility());
        assertEquals(View.VISIBLE, camera.reverseButton.getVisibility());
        assertEquals(View.VISIBLE, camera.rotateButton.getVisibility());
        assertEquals(View.GONE, camera.shutterButton.getVisibility());

        // Accept: the camera closes and the photo goes on to the preview, alone in the container.
        camera.okButton.performClick();
        // The preview replaces everything in the container, the camera view and the menu included.
        // Only then is the wait over.
        AppRun.runUntil(() -> container.getChildCount() == 1 && container.getChildAt(0) instanceof PhotoEditView, 5000);
        Bitmap photo = ReflectionHelpers.getField(container.getChildAt(0), "photoBitmap");
        assertFalse(photo.isRecycled());
        assertEquals(480, photo.getWidth());
        assertEquals(480, photo.getHeight());
        assertColor(BLUE, photo.getPixel(100, 240));
        assertColor(ORANGE, photo.getPixel(380, 240));
        assertNull(controller.cameraDevice);
        assertNull(camera.getParent());
    }

    @Test
    public void tapFocusesAndShootsThenMirrorRotateRetryZoomAndSwitch() throws Exception
    {
        FocusFrameView camera = openCamera();
        CameraController controller = (CameraController) camera.cameraController;
        TextureView preview = previewView(camera);

        // A tap beside the square frame does nothing; one inside it focuses there and shoots.
        int sent = CameraSession.captures.size();
        // The frame is a square in the middle of the wider preview, so a point 10px from its top
        // edge lies outside it.
        tap(preview, preview.getWidth() / 2f, 10);
        AppRun.runFor(200);
        assertEquals("a tap beside the frame sends no request", sent, CameraSession.captures.size());
        assertEquals(View.VISIBLE, camera.shutterButton.getVisibility());
        // Element 0 is the focus request. takePhoto returns the focus request first, then the
        // still request.
        CaptureRequest focus = takePhoto(camera, () -> tap(preview, preview.getWidth() / 2f, preview.getHeight() / 2f))[0];
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START), focus.get(CaptureRequest.CONTROL_AF_TRIGGER));
        MeteringRectangle region = focus.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        assertEquals(1, region.getMeteringWeight());
        // The preview's centre maps to the centre of camera "1"'s 4000x3000 active array, (2000,
        // 1500). The 50px slack allows for rounding in that mapping.
        assertTrue(region.toString(), Math.abs(region.getRect().centerX() - 2000) <= 50
                && Math.abs(region.getRect().centerY() - 1500) <= 50);

        // Mirror swaps the halves; rotate turns the photo a quarter clockwise (as drawn on a
        // device: Robolectric keeps how each bitmap was made from the one before).
        assertColor(BLUE, camera.capturedBitmap.getPixel(100, 240));
        Bitmap shot = camera.capturedBitmap;
        camera.reverseButton.performClick();
        Bitmap mirrored = camera.capturedBitmap;
        // Mirroring maps x to -x, giving bounds of -480..0. So 100 lands at -100 + 480 = 380, and
        // y is unchanged.
        assertArrayEquals(new float[] {380, 240}, drawnAt(mirrored, shot, 100, 240), 0.5f);
        camera.rotateButton.performClick();
        // A quarter turn clockwise maps (x, y) to (-y, x), giving bounds x -480..0 and y 0..480.
        // So (380, 240) goes to (-240, 380), then (240, 380) once moved to the origin.
        assertArrayEquals(new float[] {240, 380}, drawnAt(camera.capturedBitmap, mirrored, 380, 240), 0.5f);
        assertSame(camera.capturedBitmap, ((BitmapDrawable) camera.captureImage.getDrawable()).getBitmap());

        // Retry: back to the preview with the shutter.
        camera.retryButton.performClick();
        surfaceAvailable(camera);
        assertEquals(View.GONE, camera.captureImage.getVisibility());
        assertEquals(View.VISIBLE, camera.shutterButton.getVisibility());

        // Pinch: the fingers spread, the sensor crop narrows around the centre.
        pinch(previewView(camera), 100, 200);
        Rect zoomed = lastPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION);
        // Camera "1" zooms at most 4x, so the crop narrows from 4000 to no less than 4000 / 4 =
        // 1000.
        assertTrue(zoomed.toString(), zoomed.width() < 4000 && zoomed.width() >= 1000);
        assertEquals(2000, zoomed.centerX());
        // The crop keeps the active array's 4:3 shape, e.g. a 2000 wide crop is 1500 high.
        assertEquals(zoomed.width() * 3 / 4, zoomed.height());

        // Switch: the front camera opens with its own sensor area.
        AppRun.runUntil(controller::isReady, 5000);
        camera.changeButton.performClick();
        surfaceAvailable(camera);
        assertEquals("2", controller.cameraDevice.getId());
        // The front camera's crop is its whole 3264x2448 array. The back camera's zoom does not
        // carry over.
        assertEquals(new Rect(0, 0, 3264, 2448), lastPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void aFailedCaptureShowsTheAlertAndTheShutterComesBack() throws Exception
    {
        FocusFrameView camera = openCamera();
        CameraController controller = (CameraController) camera.cameraController;
        AppRun.runUntil(controller::isReady, 5000);

        // The camera refuses the still: the alert tells so, the preview and its shutter return.
        CameraSession.refuseStill = true;
        int sent = CameraSession.captures.size();
        int repeated = CameraSession.repeating.size();
        camera.shutterButton.performClick();
        AppRun.runUntil(() -> CameraSession.captures.size() > sent, 5000);
        // Only the first request after the press is answered. With refuseStill set, the still that
        // follows fails, giving the "(2)" alert.
        CameraSession.captures.get(sent).completeSettled();
        AppRun.runUntil(() -> latestAlert() != null, 5000);
        assertEquals("画像をキャプチャできません。(2)", shadowOf(latestAlert()).getMessage());
        // A new repeating request is how the preview restarts after the failure.
        assertTrue(CameraSession.repeating.size() > repeated);
        assertEquals(1, controller.getState());
        assertEquals(View.VISIBLE, camera.shutterButton.getVisibility());
        assertTrue(camera.shutterButton.isEnabled());

        // The next shutter press shoots.
        latestAlert().dismiss();
        takePhoto(camera, camera.shutterButton::performClick);
        assertEquals(View.VISIBLE, camera.okButton.getVisibility());
    }

    @Test
    public void backClosesTheCameraDeletesTheTempFilesAndTheTutorialComesBackUntilTicked() throws Exception
    {
        File temp = new File(Environment.getExternalStorageDirectory(), "temp");
        assertTrue(temp.mkdirs() || temp.isDirectory());
        // A leftover still in external storage's temp folder. Leaving the camera with BACK must
        // delete it.
        File still = new File(temp, "1700000000000.jpg");
        assertTrue(still.createNewFile());
        FocusFrameView camera = openCamera();
        CameraController controller = (CameraController) camera.cameraController;

        // The tutorial closed without the tick: BACK closes the camera, the menu stays.
        camera.tutorialContainer.getChildAt(0).performClick();
        menu.onBackPressed();
        AppRun.runUntil(() -> container.getChildCount() == 1, 5000);
        assertTrue(container.getChildAt(0) instanceof MainMenuView);
        assertNull(controller.cameraDevice);
        assertFalse(still.exists());
        assertFalse(menu.isFinishing());

        // Opened again, the tutorial is there; ticked this time, it is not shown the next time.
        camera = reopenCamera();
        assertNotNull(camera.tutorialContainer);
        ViewGroup tutorial = (ViewGroup) camera.tutorialContainer.getChildAt(0);
        tutorial.findViewById(R.id.nomore_checkbox).performClick();
        tutorial.performClick();
        assertTrue(GuideButtonPrefs.isGuideShown(menu, "message_tutorial"));
        menu.onBackPressed();
        AppRun.runUntil(() -> container.getChildCount() == 1, 5000);
        assertNull(reopenCamera().tutorialContainer);
    }

    @Test
    public void aCameraThatCannotBeOpenedShowsTheAlert()
    {
        openMenu();
        clickCamera();
        FocusFrameView camera = (FocusFrameView) container.getChildAt(1);
        // The camera is removed after its view is in place but before the preview surface is
        // given. The open that follows the surface then fails.
        shadowOf((CameraManager) menu.getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");
        giveSurface(previewView(camera));

        AppRun.runUntil(() -> latestAlert() != null, 5000);
        assertEquals("カメラを使用できません。", shadowOf(latestAlert()).getMessage());
        assertNull(((CameraController) camera.cameraController).cameraDevice);
    }

    // ---- the device, the host and the user, played by the test ----

    /** The phone's cameras: an external one listed first (not used), then a back and a front one. */
    private static void addCameras()
    {
        // The external camera is listed first so the choice of the back camera cannot rest on list
        // order. The test expects id "1".
        addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_EXTERNAL, 0, new Rect(0, 0, 1280, 960), 1f));
        addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_BACK, 1, new Rect(0, 0, 4000, 3000), 4f));
        addCamera("2", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 1, new Rect(0, 0, 3264, 2448), 2f));
    }

    /** A camera with the given number of focus regions, giving 640x480 and 320x240 stills and previews. */
    private static CameraCharacteristics characteristics(int facing, int afRegions, Rect activeArray, float zoom)
    {
        Size[] sizes = {new Size(640, 480), new Size(320, 240)};
        CameraCharacteristics c = CameraDevicePlay.characteristics(facing, activeArray, zoom, sizes, sizes);
        // The external camera offers no focus region. The back and front cameras offer one each.
        shadowOf(c).set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, afRegions);
        return c;
    }

    /** The program's start, the acosys: link, and the menu it opens. */
    private void openMenu()
    {
        addCameras();
        BrowserActivity browser = AppRun.start().get();
        WebView webView = browser.findViewById(R.id.webview);
        // true means the app took the acosys: link itself and started the menu for result 31.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "acosys:D0C7"));
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(31, started.requestCode);
        menu = Robolectric.buildActivity(MenuActivity.class, started.intent).setup().get();
        container = menu.findViewById(R.id.view_container);
    }

    /** The menu's "camera": the camera slides in over the menu and sets up its preview. */
    private void clickCamera()
    {
        container.getChildAt(0).findViewById(R.id.menu_camera).performClick();
        // The camera view is the second child, over the menu. The wait also covers its preview
        // TextureView being created.
        AppRun.runUntil(() -> container.getChildCount() > 1 && container.getChildAt(1) instanceof FocusFrameView
                && previewView((FocusFrameView) container.getChildAt(1)) != null, 10000);
    }

    /** The camera opened from the link's menu, its preview running. */
    private FocusFrameView openCamera()
    {
        openMenu();
        return reopenCamera();
    }

    private FocusFrameView reopenCamera()
    {
        clickCamera();
        FocusFrameView camera = (FocusFrameView) container.getChildAt(1);
        surfaceAvailable(camera);
        return camera;
    }

    private static TextureView previewView(CameraView camera)
    {
        return CameraDevicePlay.previewView(camera.viewPanel);
    }

    private static void surfaceAvailable(CameraView camera)
    {
        CameraDevicePlay.surfaceAvailable(camera.viewPanel);
    }

    private static AlertDialog latestAlert()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog still returns a dismissed dialog. Without the isShowing filter, a
        // wait for a new alert would end on an old one.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A finger taps the preview. */
    private static void tap(View view, float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point, 50ms apart, read as a tap and not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The user's shot (shutter or tap): the camera settles its focus, then writes the JPEG still
     * into the app's ImageReader and the app shows it. Returns the focus and the still requests.
     */
    private static CaptureRequest[] takePhoto(CameraView camera, Runnable shoot) throws Exception
    {
        CameraController controller = (CameraController) camera.cameraController;
        AppRun.runUntil(controller::isReady, 5000);
        // The reader is passed as a supplier and read when the still is written, so a reader
        // replaced after a retry or switch is the one used.
        CaptureRequest[] sent = answerShot(shoot, () -> controller.imageReader);
        AppRun.runUntil(() -> camera.captureImage.getVisibility() == View.VISIBLE
                && camera.okButton.getVisibility() == View.VISIBLE, 10000);
        return sent;
    }

    /**
     * Where a point of the source lands in a bitmap made from it through a matrix, placed as
     * Bitmap.createBitmap places the result (its bounds moved to the origin).
     */
    private static float[] drawnAt(Bitmap made, Bitmap source, float x, float y)
    {
        // Ties the matrix to this very step. A matrix from an earlier bitmap would map the wrong
        // point.
        assertSame(source, shadowOf(made).getCreatedFromBitmap());
        Matrix matrix = shadowOf(made).getCreatedFromMatrix();
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
        matrix.mapRect(bounds);
        float[] point = {x, y};
        matrix.mapPoints(point);
        // Bitmap.createBitmap moves the mapped bounds to the origin, so the point is shifted by
        // the same amount.
        return new float[] {point[0] - bounds.left, point[1] - bounds.top};
    }

    private static void assertColor(int expected, int actual)
    {
        // Checks blue, green and red (shifts 0, 8, 16) and ignores alpha. Each channel may differ
        // by 12, to allow for JPEG loss.
        for (int shift = 0; shift <= 16; shift += 8)
        {
            assertTrue(Integer.toHexString(actual), Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) <= 12);
        }
    }
}
