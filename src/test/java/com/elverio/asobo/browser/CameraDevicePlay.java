package com.elverio.asobo.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/**
 * The test's stand-in for the camera device, played through Robolectric's camera2 shadows: the
 * phone's cameras and their characteristics, the capture session that records every request the
 * app sends and answers it as a camera does, the JPEG still the camera writes into the app's
 * ImageReader, the preview surface the system hands over once the preview is shown, and the
 * fingers on the preview. A test lists the shadows it plays in its @Config ({@link CameraSession},
 * {@link JpegImage}, and {@link CameraDevice} where the app reads back the templates' focus
 * regions) and calls {@link #reset()} in its @After.
 */
public final class CameraDevicePlay
{
    /**
     * Only static members; the class is never made.
     */
    private CameraDevicePlay()
    {
    }

    /** The colours of the JPEG still's halves: left blue, right orange. */
    public static final int BLUE = 0x3366cc;
    public static final int ORANGE = 0xcc6633;

    /** The internal (HAL) format of JPEG stills, as the stream configuration lists them. */
    private static final int JPEG_BLOB = 0x21;

    /** The session as the device keeps it: every request the app sends is recorded. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CameraSession extends ShadowCameraCaptureSessionImpl
    {
        /**
         * Both lists may be read by the test, through size() and get(), while a request is being
         * added, so they are copy-on-write. Being static, they outlive a test unless reset()
         * clears them.
         */
        public static final List<Sent> repeating = new CopyOnWriteArrayList<>();
        public static final List<Sent> captures = new CopyOnWriteArrayList<>();
        /** The camera fails the next still (a request with a JPEG orientation), as a device may. */
        public static volatile boolean refuseStill;

        /**
         * The real session, which is passed back to the app's callbacks so that they see the
         * session they used.
         */
        @RealObject
        CameraCaptureSession session;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws CameraAccessException
        {
            // Recorded before the real session takes the request, so a test that waits for the
            // list to grow sees the request even if the shadow then throws.
            repeating.add(new Sent(session, request, callback, handler));
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException
        {
            // Only a request with a JPEG orientation counts as a still. The focus capture has
            // none, so it goes through and the capture after it fails.
            if (refuseStill && request.get(CaptureRequest.JPEG_ORIENTATION) != null)
            {
                // Cleared before throwing, so only one still is refused; a retry is recorded and
                // answered.
                refuseStill = false;
                // The refused still is never added to captures, so a test counting captures does
                // not see it.
                throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "the still failed");
            }
            captures.add(new Sent(session, request, callback, handler));
            return super.capture(request, callback, handler);
        }
    }

    /** A request sent to the session, answered as the camera answers it. */
    public static final class Sent
    {
        public final CameraCaptureSession session;
        public final CaptureRequest request;
        public final CameraCaptureSession.CaptureCallback callback;
        public final Handler handler;

        Sent(CameraCaptureSession session, CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler)
        {
            this.session = session;
            this.request = request;
            this.callback = callback;
            this.handler = handler;
        }

        /** Focus locked and exposure converged, as the camera reports a settled frame. */
        public void completeSettled()
        {
            android.hardware.camera2.TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
                    .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                    .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                    .build();
            // Posted to the app's handler rather than called here, so the callback runs on the
            // thread the app chose, and only once the test runs that looper. This needs the
            // handler the request was sent with to be non-null.
            handler.post(() -> callback.onCaptureCompleted(session, request, result));
        }
    }

    /** The JPEG frame the camera wrote into the ImageReader: its one plane holds the JPEG bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage
    {
        /**
         * Shared by every image the reader hands out. answerShot sets it before the frame is
         * posted, and it is volatile because the reader's thread reads it.
         */
        static volatile byte[] jpeg;

        @Implementation
        protected Image.Plane[] getPlanes()
        {
            // Read once, so all calls on this plane return the same bytes even if a later shot
            // replaces the field.
            final byte[] bytes = jpeg;
            return new Image.Plane[] {new Image.Plane()
            {
                @Override
                public int getRowStride()
                {
                    // A JPEG plane has no rows or pixels to step through, so both strides are 0.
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
                    // Each call wraps the array again, so every buffer starts at position 0.
                    // Wrapping shares the array; it does not copy it.
                    return ByteBuffer.wrap(bytes);
                }
            }};
        }
    }

    /**
     * The device's request templates: like a camera's own, they carry the default focus regions
     * (one region of weight 0) that the app reads back before it sets its own.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDevice extends ShadowCameraDeviceImpl
    {
        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int template)
        {
            CaptureRequest.Builder builder = super.createCaptureRequest(template);
            // A single all-zero rectangle with weight 0 is the default the app reads back and must
            // replace with its own region.
            builder.set(CaptureRequest.CONTROL_AF_REGIONS,
                    new MeteringRectangle[] {new MeteringRectangle(0, 0, 0, 0, 0)});
            return builder;
        }
    }

    /** Forgets the requests the session recorded and a still refusal not used up (for @After). */
    public static void reset()
    {
        // These fields are static and outlive a test, so a recorded request or an unused refusal
        // would leak into the next one.
        CameraSession.repeating.clear();
        CameraSession.captures.clear();
        CameraSession.refuseStill = false;
    }

    /** A camera the phone has, listed by the camera service under the given id. */
    public static void addCamera(String id, CameraCharacteristics characteristics)
    {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /**
     * A camera's characteristics: its facing, an upright sensor with the given active area, its
     * maximum digital zoom, and the JPEG still sizes and preview sizes it offers.
     */
    public static CameraCharacteristics characteristics(int facing, Rect activeArray, float zoom, Size[] stills,
            Size[] previews)
    {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = shadowOf(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        // An orientation of 0 means no sensor turn enters the app's mapping between the preview
        // and the sensor.
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, zoom);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, activeArray);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size still : stills)
        {
            // JPEG still sizes are listed under the internal blob format, so they are added with
            // it rather than with the public JPEG constant.
            map.addOutputSize(JPEG_BLOB, still);
        }
        for (Size preview : previews)
        {
            map.addOutputSize(preview);
        }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return c;
    }

    /** The preview's TextureView in the camera's view panel, or null while there is none. */
    public static TextureView previewView(ViewGroup viewPanel)
    {
        // Only direct children are searched, and the first TextureView wins.
        for (int i = 0; i < viewPanel.getChildCount(); i++)
        {
            if (viewPanel.getChildAt(i) instanceof TextureView)
            {
                return (TextureView) viewPanel.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The preview's TextureView gets its surface, as the system hands it over once the view is
     * shown; then the app's preview request reaches the camera.
     */
    public static void surfaceAvailable(ViewGroup viewPanel)
    {
        // Counted before the surface is given, so the wait below needs a new preview request, not
        // one sent earlier.
        int sent = CameraSession.repeating.size();
        // Waits for the view to exist and to have no surface yet; the surface is then given once.
        AppRun.runUntil(() -> previewView(viewPanel) != null && !previewView(viewPanel).isAvailable(), 5000);
        giveSurface(previewView(viewPanel));
        AppRun.runUntil(() -> CameraSession.repeating.size() > sent, 10000);
    }

    /** The system hands the view its surface. */
    public static void giveSurface(TextureView view)
    {
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The app's listener is called directly with the view's laid-out size, which requires the
        // app to have set a listener.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    /** The preview request the app sent last. */
    public static CaptureRequest lastPreviewRequest()
    {
        // Throws IndexOutOfBoundsException if no preview request was recorded.
        return CameraSession.repeating.get(CameraSession.repeating.size() - 1).request;
    }

    /** Two fingers on the preview, spread apart from the given spacing to the other. */
    public static void pinch(View view, float fromSpacing, float toSpacing)
    {
        // Counted first, so the wait at the end needs a preview request sent after the gesture.
        int sent = CameraSession.repeating.size();
        // Both fingers sit on a horizontal line through the view's centre, so their distance
        // always equals the spacing passed in.
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, second finger down, one move, second finger up, up: all share one timestamp. A
        // toSpacing smaller than fromSpacing pinches in.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cx, cy, fromSpacing, 1));
        // Pointer index 1 is shifted into the action, so the event names the second finger as the
        // one going down.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx, cy, fromSpacing, 2));
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, cx, cy, toSpacing, 2));
        // A pointer-up still carries both fingers; only the final up has one.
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
            // Finger 0 goes left of the centre and finger 1 right. With a view 400 wide and a
            // spacing of 100, x is 150 and 250.
            coords[i].x = cx + (i == 0 ? -spacing / 2 : spacing / 2);
            coords[i].y = cy;
        }
        // Meta and button states 0, precision 1, and device, edge flags, source and flags all 0.
        return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * The camera's answer to the user's shot: the shot sends the focus capture, which the camera
     * reports settled; the still request that follows must target the app's ImageReader, into which
     * the camera writes a JPEG of the reader's size (left half blue, right half orange), then
     * reports the still settled. Returns the focus and the still requests.
     */
    public static CaptureRequest[] answerShot(Runnable shoot, Supplier<ImageReader> appReader) throws Exception
    {
        // Counted before the shot, so the captures at index sent and sent + 1 are this shot's
        // focus and still, in that order.
        int sent = CameraSession.captures.size();
        shoot.run();
        // The still cannot be sent until the focus capture is reported settled, so it is completed
        // before the wait for the second capture.
        AppRun.runUntil(() -> CameraSession.captures.size() > sent, 5000);
        Sent focus = CameraSession.captures.get(sent);
        focus.completeSettled();
        AppRun.runUntil(() -> CameraSession.captures.size() > sent + 1, 5000);
        Sent still = CameraSession.captures.get(sent + 1);
        ImageReader reader = appReader.get();
        Surface readerSurface = reader.getSurface();
        // The still must write into the app's reader; a still aimed elsewhere fails here before
        // any frame is posted.
        assertTrue(still.request.containsTarget(readerSurface));
        // Set before the frame is posted, so the image the reader hands out holds a JPEG of the
        // reader's own size.
        JpegImage.jpeg = jpeg(reader.getWidth(), reader.getHeight());
        // Locking and posting an empty canvas posts a frame into the reader's surface, which is
        // what makes the reader report an image.
        Canvas canvas = readerSurface.lockCanvas(null);
        readerSurface.unlockCanvasAndPost(canvas);
        // The still is reported settled only after its frame is in the reader.
        still.completeSettled();
        return new CaptureRequest[] {focus.request, still.request};
    }

    /** A JPEG of the given size: left half blue, right half orange. */
    private static byte[] jpeg(int width, int height) throws Exception
    {
        // RGB with no alpha, which the JPEG writer takes.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // For a width of 5, columns 0 and 1 are blue and 2 to 4 are orange; an odd width
                // gives orange the extra column. JPEG is lossy, so a reader gets colours near
                // these, not equal to them.
                image.setRGB(x, y, x < width / 2 ? BLUE : ORANGE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
