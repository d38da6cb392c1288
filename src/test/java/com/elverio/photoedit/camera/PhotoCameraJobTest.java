package com.elverio.photoedit.camera;

import static com.elverio.asobo.browser.CameraDevicePlay.addCamera;
import static com.elverio.asobo.browser.CameraDevicePlay.answerShot;
import static com.elverio.asobo.browser.CameraDevicePlay.giveSurface;
import static com.elverio.asobo.browser.CameraDevicePlay.lastPreviewRequest;
import static com.elverio.asobo.browser.CameraDevicePlay.pinch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Environment;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.CameraDevicePlay;
import com.elverio.asobo.browser.CameraDevicePlay.CameraSession;
import com.elverio.asobo.browser.CameraDevicePlay.JpegImage;
import com.elverio.asobo.browser.R;
import com.elverio.photoedit.view.PhotoEditView;

import standin.portal.PortalServer;

/**
 * The camera job of the photo share: from the photoup: link's chooser "camera" to the still shown,
 * then edit, upload, flash, pinch, retake, switch, cancel and the alert when the camera cannot be
 * opened. The camera is played through Robolectric's camera2 shadows (CameraDevicePlay):
 * the test adds the cameras, makes the preview surface available, answers the focus capture and
 * delivers a JPEG still to the ImageReader the app set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraSession.class, JpegImage.class})
public class PhotoCameraJobTest
{
    private BrowserActivity browser;

    @After
    public void tearDown()
    {
        CameraDevicePlay.reset();
        AppRun.stop();
    }

    @Test
    public void chooserCameraTakesThePhotoShowsItAndEditOpensTheEditorWithIt() throws Exception
    {
        CameraLayout layout = openCameraFromLink();
        CameraController camera = (CameraController) layout.camera;
        // "back" opens by default although it was added second; the app picks the camera by
        // facing, not by its place in the id list.
        assertEquals("back", camera.cameraDevice.getId());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.shutters).getVisibility());

        takePhoto(layout);

        // The still, decoded at the preview's size, is shown in place of the preview.
        Bitmap shown = ((BitmapDrawable) layout.captureImage.getDrawable()).getBitmap();
        assertSame(layout.photo, shown);
        assertEquals(320, shown.getWidth());
        assertEquals(470, shown.getHeight());
        assertEquals(View.VISIBLE, layout.captureImage.getVisibility());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.retakes).getVisibility());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.uploads).getVisibility());
        assertEquals(View.GONE, layout.findViewById(R.id.shutters).getVisibility());

        // Edit: the camera closes and the editor opens over the page with that photo, still usable
        // after the camera let go of its own bitmap (here the very same one).
        assertSame(camera.bitmap, shown);
        layout.editButton.performClick();
        // Gives the camera time to close and the editor time to be added and laid out.
        AppRun.runFor(300);

        ViewGroup top = browser.findViewById(R.id.top_container);
        // The editor is added last, so it sits over the page.
        PhotoEditView editor = (PhotoEditView) top.getChildAt(top.getChildCount() - 1);
        Bitmap edited = ReflectionHelpers.getField(editor, "sourceBitmap");
        assertFalse(edited.isRecycled());
        assertEquals(320, edited.getWidth());
        assertEquals(470, edited.getHeight());
        assertEquals(0, ((ViewGroup) browser.findViewById(R.id.camera_container)).getChildCount());
        assertNull(camera.cameraDevice);
    }

    @Test
    public void flashSwitchAndPinchChangeTheCamerasRequest() throws Exception
    {
        CameraLayout layout = openCameraFromLink();
        CameraController camera = (CameraController) layout.camera;
        // Before any pinch, the crop is the back sensor's whole active area.
        assertEquals(new Rect(0, 0, 4000, 3000), lastPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION));
        assertNotEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH),
                lastPreviewRequest().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(View.VISIBLE, layout.flashButton.getVisibility());
        // A flash click before the preview session is done would be lost or would race with the
        // session.
        AppRun.runUntil(camera::isDone, 5000);

        // Flash: the back camera has one, so the reopened preview and the still fire it.
        layout.flashButton.performClick();
        // Switching the flash reopens the preview, which needs the surface handed over again.
        surfaceAvailable(layout);
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH),
                lastPreviewRequest().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(R.drawable.icon_flash_on, shadowOf(layout.flashButton.getDrawable()).getCreatedFromResId());

        // Pinch: the fingers spread to twice their spacing, the crop narrows around the centre
        // (2500 sensor pixels per unit of scale).
        pinch(previewView(layout), 100, 200);
        // Spacing 100 to 200 is scale 2: width 4000 − 2500 × (2 − 1) = 1500, height in 4:3 is
        // 1125, centred on (2000, 1500) with halves rounded down: 1250..2750, 937..2062.
        Rect zoomed = new Rect(1250, 937, 2750, 2062);
        assertEquals(zoomed, lastPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION));

        // The still must carry the preview's flash mode and zoomed crop.
        CaptureRequest still = takePhoto(layout);
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH),
                still.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(zoomed, still.get(CaptureRequest.SCALER_CROP_REGION));

        // Retake, then switch: the front camera opens, with its own sensor area, mirrored, no flash.
        layout.retakeButton.performClick();
        surfaceAvailable(layout);
        assertEquals(View.GONE, layout.captureImage.getVisibility());
        assertEquals(View.VISIBLE, layout.findViewById(R.id.shutters).getVisibility());
        AppRun.runUntil(camera::isDone, 5000);
        layout.inoutButton.performClick();
        surfaceAvailable(layout);
        assertEquals("front", camera.cameraDevice.getId());
        // The front camera's crop is its own active area, 3264x2448, not the back one's.
        assertEquals(new Rect(0, 0, 3264, 2448), lastPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION));
        assertNotEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH),
                lastPreviewRequest().get(CaptureRequest.CONTROL_AE_MODE));
        assertTrue(camera.mirrored);
        assertEquals(View.GONE, layout.flashButton.getVisibility());
    }

    @Test
    public void uploadSendsTheShotForTheLinksPhotoAndClosesTheCamera() throws Exception
    {
        CameraLayout layout = openCameraFromLink();
        takePhoto(layout);

        layout.uploadButton.performClick();
        // The upload only starts after this confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("画像をアップロードします。\nよろしいですか？", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PortalServer server = PortalServer.current();
        AppRun.runUntil(() -> !server.photos().isEmpty(), 10000);
        // 77 is the photo id the photoup: link carried.
        assertTrue(server.photo("77").isJpeg());
        ViewGroup container = browser.findViewById(R.id.camera_container);
        AppRun.runUntil(() -> container.getChildCount() == 0, 10000);
    }

    @Test
    public void aShotWaitingWhenAPageLoadClearsTheCameraIsUploaded() throws Exception
    {
        CameraLayout layout = openCameraFromLink();
        takePhoto(layout);

        // A push message's page load clears the overlay.
        browser.loadPage("http://portal.example/astart.php?info=1");

        PortalServer server = PortalServer.current();
        AppRun.runUntil(() -> !server.photos().isEmpty(), 10000);
        assertTrue(server.photo("77").isJpeg());
        assertEquals(0, ((ViewGroup) browser.findViewById(R.id.camera_container)).getChildCount());
    }

    @Test
    public void cancelClosesTheCameraAndDeletesTheTempFiles() throws Exception
    {
        // These files are made before the camera opens, so the test shows that cancel deletes
        // files already in the temp folder.
        File temp = new File(Environment.getExternalStorageDirectory(), "temp");
        assertTrue(temp.mkdirs() || temp.isDirectory());
        File still = new File(temp, "1700000000000.jpg");
        File video = new File(temp, "1700000000001.mp4");
        assertTrue(still.createNewFile() && video.createNewFile());
        CameraLayout layout = openCameraFromLink();
        CameraController camera = (CameraController) layout.camera;
        WebView webView = browser.findViewById(R.id.webview);
        // The page is hidden while the camera covers it.
        assertEquals(View.GONE, webView.getVisibility());

        layout.cancelButton.performClick();
        ViewGroup container = browser.findViewById(R.id.camera_container);
        AppRun.runUntil(() -> container.getChildCount() == 0, 5000);

        assertFalse(still.exists());
        assertFalse(video.exists());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertNull(camera.cameraDevice);
    }

    @Test
    public void aCameraThatCannotBeOpenedShowsTheAlert()
    {
        // The back camera is gone (taken by the system) after the app listed it, before it opens.
        CameraLayout layout = openCameraFromLink(() -> shadowOf((CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE)).removeCamera("back"), false);

        // Waits for this exact message, so an unrelated dialog is not taken for the alert.
        AppRun.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "カメラを使用できません。".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 5000);
        assertNull(((CameraController) layout.camera).cameraDevice);
    }

    // ---- the device and the user, played by the test ----

    /**
     * The phone's two cameras (ids that are not list indexes): a back one with a flash, and a front
     * one without, with other sensor areas. Both sensors sit upright and give stills and previews
     * in the screen's 320x470 shape, so a still is shown without rotation or crop.
     */
    private static void addCameras()
    {
        // Front goes first, so an app that opened the first listed id would get the wrong camera.
        addCamera("front", characteristics(CameraCharacteristics.LENS_FACING_FRONT, false, new Rect(0, 0, 3264, 2448), 2f));
        addCamera("back", characteristics(CameraCharacteristics.LENS_FACING_BACK, true, new Rect(0, 0, 4000, 3000), 4f));
    }

    /** A camera with or without a flash, giving 640x940 and 320x470 stills, 320x470 and 160x235 previews. */
    private static CameraCharacteristics characteristics(int facing, boolean flash, Rect activeArray, float zoom)
    {
        CameraCharacteristics c = CameraDevicePlay.characteristics(facing, activeArray, zoom,
                new Size[] {new Size(640, 940), new Size(320, 470)}, new Size[] {new Size(320, 470), new Size(160, 235)});
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        return c;
    }

    /** The program's start, then the photoup: link, the chooser's "camera" and the preview running. */
    private CameraLayout openCameraFromLink()
    {
        // No hook is needed here, and the preview is expected to run.
        return openCameraFromLink(() -> { }, true);
    }

    private CameraLayout openCameraFromLink(Runnable beforeSurface, boolean previewStarts)
    {
        addCameras();
        browser = AppRun.start().get();
        WebView webView = browser.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "photoup:77&url=http%3A%2F%2Fportal.example%2Fphoto.php&toast=true&reload=true");
        AppRun.runUntil(() -> chooser() != null, 10000);
        // Item 0 of the chooser is the camera.
        shadowOf(chooser()).clickOnItem(0);
        ViewGroup container = browser.findViewById(R.id.camera_container);
        // The surface can only be handed over once the layout and its TextureView exist.
        AppRun.runUntil(() -> container.getChildCount() > 0
                && previewView((CameraLayout) container.getChildAt(0)) != null, 10000);
        CameraLayout layout = (CameraLayout) container.getChildAt(0);
        beforeSurface.run();
        if (previewStarts)
        {
            surfaceAvailable(layout);
        }
        else
        {
            // If the camera cannot open, the surface is only handed over, without waiting for a
            // preview that never starts.
            giveSurface(previewView(layout));
        }
        return layout;
    }

    private static AlertDialog chooser()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog with a list counts as the chooser; any other latest dialog gives
        // null.
        return dialog != null && dialog.isShowing() && dialog.getListView() != null ? dialog : null;
    }

    private static TextureView previewView(CameraLayout layout)
    {
        return CameraDevicePlay.previewView(layout.viewPanel);
    }

    private static void surfaceAvailable(CameraLayout layout)
    {
        CameraDevicePlay.surfaceAvailable(layout.viewPanel);
    }

    /**
     * Shutter: the camera settles its focus, then writes the JPEG still into the app's ImageReader
     * and the app shows it. Returns the still's request.
     */
    private static CaptureRequest takePhoto(CameraLayout layout) throws Exception
    {
        CameraController camera = (CameraController) layout.camera;
        // The shutter is pressed only once the camera is idle and the flash state has settled.
        AppRun.runUntil(() -> camera.isDone() && layout.flashReady, 5000);
        // The click runs inside answerShot, which answers the focus capture and delivers the JPEG;
        // element 1 of the result is the still's request.
        CaptureRequest still = answerShot(layout.shutterButton::performClick, () -> camera.imageReader)[1];
        AppRun.runUntil(() -> layout.captureImage.getVisibility() == View.VISIBLE, 10000);
        return still;
    }
}
