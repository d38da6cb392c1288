package com.elverio.photoedit.camera;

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
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Environment;
import android.os.Handler;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import com.elverio.asobo.browser.AppRun;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;
import com.elverio.photoedit.view.PhotoEditView;

import standin.portal.PortalServer;

/**
 * The camera job of the photo share: from the photoup: link's chooser "camera" to the still shown,
 * then edit, upload, flash, pinch, retake, switch, cancel and the alert when the camera cannot be
 * opened. The camera is played through Robolectric's camera2 shadows:
 * the test adds the cameras, makes the preview surface available, answers the focus capture and
 * delivers a JPEG still to the ImageReader the app set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhotoCameraJobTest.CameraSession.class, PhotoCameraJobTest.JpegImage.class})
public class PhotoCameraJobTest
{
    /** The session as the device keeps it: every request the app sends is recorded. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CameraSession extends ShadowCameraCaptureSessionImpl
    {
        static final List<Sent> repeating = new CopyOnWriteArrayList<>();
        static final List<Sent> captures = new CopyOnWriteArrayList<>();

        @RealObject
        CameraCaptureSession session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws android.hardware.camera2.CameraAccessException
        {
            repeating.add(new Sent(session, request, callback, handler));
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException
        {
            captures.add(new Sent(session, request, callback, handler));
            return super.capture(request, callback, handler);
        }
    }

    /** A request sent to the session, answered as the camera answers it. */
    static final class Sent
    {
        final CameraCaptureSession session;
        final CaptureRequest request;
        final CameraCaptureSession.CaptureCallback callback;
        final Handler handler;

        Sent(CameraCaptureSession session, CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler)
        {
            this.session = session;
            this.request = request;
            this.callback = callback;
            this.handler = handler;
        }

        /** Focus locked and exposure converged, as the camera reports a settled frame. */
        void completeSettled()
        {
            android.hardware.camera2.TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .build();
            handler.post(() -> callback.onCaptureCompleted(session, request, result));
        }
    }

    /** The JPEG frame the camera wrote into the ImageReader: its one plane holds the JPEG bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage
    {
        static volatile byte[] jpeg;

        @Implementation
        protected Image.Plane[] getPlanes()
        {
            final byte[] bytes = jpeg;
            return new Image.Plane[] {new Image.Plane()
            {
                @Override
                public int getRowStride()
                {
                    return 0;
                }

                @Override
                public int getPixelStride()
                {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer()
                {
                    return ByteBuffer.wrap(bytes);
                }
            }};
        }
    }

    private BrowserActivity browser;

    @After
    public void tearDown()
    {
        CameraSession.repeating.clear();
        CameraSession.captures.clear();
        PortalServer server = PortalServer.current();
        if (server != null)
        {
            server.stop();
        }
    }

    @Test
    public void chooserCameraTakesThePhotoShowsItAndEditOpensTheEditorWithIt() throws Exception
    {
        CameraLayout layout = openCameraFromLink();
        CameraController camera = (CameraController) layout.camera;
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
        AppRun.runFor(300);

        ViewGroup top = browser.findViewById(R.id.top_container);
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
        assertEquals(new Rect(0, 0, 4000, 3000), lastPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION));
        assertNotEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH),
                lastPreviewRequest().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(View.VISIBLE, layout.flashButton.getVisibility());
        AppRun.runUntil(camera::isDone, 5000);

        // Flash: the back camera has one, so the reopened preview and the still fire it.
        layout.flashButton.performClick();
        surfaceAvailable(layout);
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH),
                lastPreviewRequest().get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(R.drawable.icon_flash_on, shadowOf(layout.flashButton.getDrawable()).getCreatedFromResId());

        // Pinch: the fingers spread to twice their spacing, the crop narrows around the centre
        // (2500 sensor pixels per unit of scale).
        pinch(previewView(layout), 100, 200);
        Rect zoomed = new Rect(1250, 937, 2750, 2062);
        assertEquals(zoomed, lastPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION));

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
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("画像をアップロードします。\nよろしいですか？", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        PortalServer server = PortalServer.current();
        AppRun.runUntil(() -> !server.photos().isEmpty(), 10000);
        assertTrue(server.photo("77").isJpeg());
        ViewGroup container = browser.findViewById(R.id.camera_container);
        AppRun.runUntil(() -> container.getChildCount() == 0, 10000);
    }

    @Test
    public void cancelClosesTheCameraAndDeletesTheTempFiles() throws Exception
    {
        File temp = new File(Environment.getExternalStorageDirectory(), "temp");
        assertTrue(temp.mkdirs() || temp.isDirectory());
        File still = new File(temp, "1700000000000.jpg");
        File video = new File(temp, "1700000000001.mp4");
        assertTrue(still.createNewFile() && video.createNewFile());
        CameraLayout layout = openCameraFromLink();
        CameraController camera = (CameraController) layout.camera;
        WebView webView = browser.findViewById(R.id.webview);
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
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("front", characteristics(CameraCharacteristics.LENS_FACING_FRONT, false,
                new Rect(0, 0, 3264, 2448), 2f));
        shadowOf(manager).addCamera("back", characteristics(CameraCharacteristics.LENS_FACING_BACK, true,
                new Rect(0, 0, 4000, 3000), 4f));
    }

    /** The internal (HAL) format of JPEG stills, as the stream configuration lists them. */
    private static final int JPEG_BLOB = 0x21;

    private static CameraCharacteristics characteristics(int facing, boolean flash, Rect activeArray, float zoom)
    {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, zoom);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray);
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(JPEG_BLOB, new Size(640, 940))
                .addOutputSize(JPEG_BLOB, new Size(320, 470))
                .addOutputSize(new Size(320, 470))
                .addOutputSize(new Size(160, 235))
                .build());
        return c;
    }

    /** The program's start, then the photoup: link, the chooser's "camera" and the preview running. */
    private CameraLayout openCameraFromLink()
    {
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
        shadowOf(chooser()).clickOnItem(0);
        ViewGroup container = browser.findViewById(R.id.camera_container);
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
            giveSurface(previewView(layout));
        }
        return layout;
    }

    private static AlertDialog chooser()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && dialog.getListView() != null ? dialog : null;
    }

    private static TextureView previewView(CameraLayout layout)
    {
        for (int i = 0; i < layout.viewPanel.getChildCount(); i++)
        {
            if (layout.viewPanel.getChildAt(i) instanceof TextureView)
            {
                return (TextureView) layout.viewPanel.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The preview's TextureView gets its surface, as the system hands it over once the view is
     * shown; then the app's preview request reaches the camera.
     */
    private static void surfaceAvailable(CameraLayout layout)
    {
        int sent = CameraSession.repeating.size();
        AppRun.runUntil(() -> previewView(layout) != null && !previewView(layout).isAvailable(), 5000);
        giveSurface(previewView(layout));
        AppRun.runUntil(() -> CameraSession.repeating.size() > sent, 10000);
    }

    private static void giveSurface(TextureView view)
    {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    private static CaptureRequest lastPreviewRequest()
    {
        return CameraSession.repeating.get(CameraSession.repeating.size() - 1).request;
    }

    /** Two fingers on the preview, spread apart from the given spacing to the other. */
    private static void pinch(View view, float fromSpacing, float toSpacing)
    {
        int sent = CameraSession.repeating.size();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cx, cy, fromSpacing, 1));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx, cy, fromSpacing, 2));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, cx, cy, toSpacing, 2));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx, cy, toSpacing, 2));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, cx, cy, toSpacing, 1));
        AppRun.runUntil(() -> CameraSession.repeating.size() > sent, 5000);
    }

    private static MotionEvent touch(long time, int action, float cx, float cy, float spacing, int fingers)
    {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -spacing / 2 : spacing / 2);
            coords[i].y = cy;
        }
        return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * Shutter: the camera settles its focus, then writes the JPEG still into the app's ImageReader
     * and the app shows it. Returns the still's request.
     */
    private static CaptureRequest takePhoto(CameraLayout layout) throws Exception
    {
        CameraController camera = (CameraController) layout.camera;
        AppRun.runUntil(() -> camera.isDone() && layout.flashReady, 5000);
        int sent = CameraSession.captures.size();
        layout.shutterButton.performClick();
        AppRun.runUntil(() -> CameraSession.captures.size() > sent, 5000);
        CameraSession.captures.get(sent).completeSettled();
        AppRun.runUntil(() -> CameraSession.captures.size() > sent + 1, 5000);
        Sent still = CameraSession.captures.get(sent + 1);
        Surface readerSurface = camera.imageReader.getSurface();
        assertTrue(still.request.containsTarget(readerSurface));
        JpegImage.jpeg = jpeg(camera.imageReader.getWidth(), camera.imageReader.getHeight());
        Canvas canvas = readerSurface.lockCanvas(null);
        readerSurface.unlockCanvasAndPost(canvas);
        still.completeSettled();
        AppRun.runUntil(() -> layout.captureImage.getVisibility() == View.VISIBLE, 10000);
        return still.request;
    }

    private static byte[] jpeg(int width, int height) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                image.setRGB(x, y, x < width / 2 ? 0x3366cc : 0xcc6633);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
