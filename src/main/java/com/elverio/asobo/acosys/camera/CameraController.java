/*
 * Runs an Android camera2 device behind a gesture-aware TextureView and supports three uses: live
 * preview, still JPEG capture through an ImageReader, and video through a recorder surface.
 * startPreview either creates the view or opens the camera. openCamera first sizes every output in
 * updateCameraOrientation, then takes cameraLock and asks CameraManager to open the device on a
 * background handler thread. createPreviewSession builds the session, and startPreview2 makes
 * previewRequestBuilder repeating. All later changes rewrite that one shared builder: zoom, tap
 * focus, focus lock and precapture. captureState records which one-shot step was last sent.
 * configureCamera tears everything down under the same lock.
 */
package com.elverio.asobo.acosys.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.asobo.acosys.view.GestureTextureView;
import com.elverio.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraController extends CameraRecorder {

    /**
     * Holds the IDs of the back- and front-facing cameras in CameraManager order, indexed by
     * streamIndex. It is a raw List, so every reader casts each element to String.
     */
    protected List cameraIds;

    protected GestureTextureView previewView2;
    protected CameraDevice cameraDevice;
    protected CameraCaptureSession captureSession;
    protected CaptureRequest.Builder previewRequestBuilder;
    protected File videoFile;

    /**
     * Set to 0 once the repeating preview starts or resumes, 1 after an AF trigger START is sent,
     * and 2 after an AE precapture trigger START. ZoomListenerAdapter ignores gestures unless it
     * is 0.
     */
    protected int captureState;
    protected ImageReader imageReader;

    /**
     * Set to the sensor's active-array size whenever updateCameraOrientation sees a new camera.
     * handleZoom and focusAt work in these sensor coordinates.
     */
    protected int sensorWidth;
    protected int sensorHeight;
    protected float maxZoom;
    /**
     * The smallest crop, i.e. the deepest zoom. For example, a 4000x3000 array with a max zoom of
     * 4 gives 4000/4 = 1000 wide and 1000*3000/4000 = 750 high.
     */
    protected int minCropWidth;
    protected int minCropHeight;

    /**
     * Sensor-coordinate rectangle sent as SCALER_CROP_REGION in preview and still requests. It
     * resets to the full array when the camera changes and is narrowed by handleZoom.
     */
    protected Rect cropRegion;

    /**
     * The -100 sentinel makes the first updateCameraOrientation call always read the zoom limits.
     */
    protected int lastCameraIndex = -100;
    protected boolean opening;

    protected HandlerThread backgroundThread;
    protected Handler backgroundHandler;

    protected ImageReader.OnImageAvailableListener imageAvailableListener = new ImageAvailableListener(this);

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureListenerAdapter(this);

    private final CameraDevice.StateCallback deviceStateCallback = new CameraStateCallback(this);

    protected CameraCaptureSession.CaptureCallback captureCallback = new CaptureProgressCallback(this);

    CameraCaptureSession.StateCallback sessionStateCallback = new SessionStateCallback(this);

    /**
     * Single permit. openCamera takes it before requesting the device and does not release it when
     * the request succeeds. configureCamera waits for it without a timeout, so the permit must
     * come back before a teardown can proceed.
     */
    protected Semaphore cameraLock = new Semaphore(1);

    /**
     * Bound to the looper of the constructing thread. It carries every failure and result notifier
     * posted from the background thread. releaseView sets it to null.
     */
    protected Handler mainHandler = new Handler();

    public CameraController(Context context, ResultCallback listener) {
        super(context, listener);
    }

    /**
     * Sends one still capture at cropRegion, with auto-flash exposure, to the JPEG reader after
     * stopping the repeating preview. It needs imageReader, previewRequestBuilder and
     * captureSession to be non-null. When the capture is queued, resuming the preview is left to
     * captureCallback. When any step throws, a failure notifier is posted, the preview is
     * restarted here, and ResultNotifier is posted.
     */
    final void takePicture() {
        if(null == cameraDevice) {
            return;
        }

        boolean shutterSound = false;
        try {
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());
            int af = previewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
            // Stops the preview repeat before the still capture is queued. It restarts only
            // through cancelFocusAndResume below or through whatever handles the capture result.
            captureSession.stopRepeating();

            try {
                captureSession.capture(captureBuilder.build(), captureCallback, backgroundHandler);
                shutterSound = true;
            } catch (Exception e) {
                AppLog.error(e.getMessage());
                mainHandler.post(new CaptureFailedHandler(this));
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage());
            AppLog.error(e.getMessage());
            mainHandler.post(new CaptureFailedNotifier(this));
        }
        // No capture was queued, so nothing else will restart the preview. Resume it here and
        // report the result.
        if(!shutterSound) {
            cancelFocusAndResume();
            mainHandler.post(new ResultNotifier(this));
        }
    }

    /**
     * Sends one request with AF trigger CANCEL to release any focus lock. It then resets the AF
     * and precapture triggers to IDLE before making the builder repeating. If they were not reset,
     * every repeated frame would carry a stale START or CANCEL trigger. captureState returns to 0
     * so zoom works again.
     */
    private void cancelFocusAndResume() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            captureSession.capture(previewRequestBuilder.build(), null, backgroundHandler);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            captureState = 0;
            CaptureRequest captureRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        }
    }

    /**
     * Returns true when the current camera reports at least one AF metering region. It returns
     * false if its characteristics cannot be read.
     */
    @Override
    public boolean supportsFocusArea() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraChar;
        boolean supportFocusArea = false;
        try {
            cameraChar = manager.getCameraCharacteristics((String) cameraIds.get(streamIndex));
            int MaxAF = cameraChar.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            supportFocusArea = (MaxAF != 0);
            AppLog.debug("フォーカスエリア設定" + supportFocusArea);
        } catch (CameraAccessException e) {
            return supportFocusArea;
        }
        return supportFocusArea;
    }

    @Override
    protected int[] getViewSize() {
        return new int[]{previewView2.getWidth(),previewView2.getHeight()};
    }

    /**
     * Prepares everything openCamera needs for the camera at streamIndex. It resets the zoom
     * limits on a camera change and records facing and sensor orientation. It picks the JPEG and
     * preview sizes, creates the JPEG reader or prepares the recorder, and resizes and centers the
     * preview view. It returns false only when the recorder cannot be prepared, which stops
     * openCamera.
     */
    protected boolean updateCameraOrientation() {
        updateDisplayRotation();
        String camera = (String) cameraIds.get(streamIndex);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraChar = null;

        try {
            AppLog.debug("プレビュー画像・撮影・表示サイズを決定する"+streamIndex);
            cameraChar = manager.getCameraCharacteristics(camera);
            // デジタルズームの最大値を取得
            if (lastCameraIndex == -100 || streamIndex != lastCameraIndex) {
                maxZoom = cameraChar.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                final Rect sensor = cameraChar.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                sensorWidth = sensor.width();
                sensorHeight = sensor.height();
                minCropWidth = (int) (sensorWidth / maxZoom);
                minCropHeight = (minCropWidth * sensorHeight) / sensorWidth;
                zoomLevel = 0;
                cropRegion = new Rect(0, 0, sensorWidth, sensorHeight);
            }
            lastCameraIndex = streamIndex;
            AppLog.debug("レクタングル"+cropRegion);
            AppLog.debug("ズームMAX："+maxZoom+"カメラセンサーW："+ sensorWidth +"、カメラセンサーH："+ sensorHeight +"最小W"+ minCropWidth +"、最小H"+ minCropHeight);
            AppLog.debug(cropRegion+"ズームMAX："+maxZoom+"カメラセンサーW："+ sensorWidth +"、カメラセンサーH："+ sensorHeight +"最小W"+ minCropWidth +"、最小H"+ minCropHeight);

        }
        catch (Exception e) {
            AppLog.debug(e.getMessage());
        }

        // If the characteristics could not be read, the camera is treated as back-facing with
        // sensor orientation 0.
        frontCamera = false;
        int sensorOrientation = 0;
        if (cameraChar != null) {
            int frontType = cameraChar.get(CameraCharacteristics.LENS_FACING);
            frontCamera = frontType == CameraCharacteristics.LENS_FACING_FRONT;
            sensorOrientation = cameraChar.get(CameraCharacteristics.SENSOR_ORIENTATION);
        }
        cameraOrientation = sensorOrientation;

        // Without a stream configuration map, both picture and preview fall back to the view size.
        int pW=viewWidth, pH=viewHeight;
        StreamConfigurationMap map = getStreamConfigurationMap(camera);
        if(map != null) {
            // Takes the first JPEG size and replaces it with each later size for which
            // compareAspect against the current pick returns 3.
            Size pSize = chooseBestSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
            pW = pSize.getWidth();
            pH = pSize.getHeight();
            // Preview candidates come from MediaRecorder sizes in record mode and from
            // SurfaceTexture sizes otherwise. They are filtered to the picture's aspect ratio.
            final List<Size> vsizes = recordMode ? Arrays.asList(map.getOutputSizes(MediaRecorder.class)) : Arrays.asList(map.getOutputSizes(SurfaceTexture.class));
            Size vSize = chooseOptimalSize(vsizes, pSize);
            previewWidth = vSize.getWidth();
            previewHeight = vSize.getHeight();
        } else {
            previewWidth = pW;
            previewHeight = pH;
        }
        if(!recordMode) {
            // Holds at most one JPEG image at a time. Its listener is bound to whatever
            // backgroundHandler is at this moment.
            imageReader = ImageReader.newInstance(pW, pH, ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
        } else if(recorder == null) {
            videoFile = configureRecorder(new VideoSourceSurface(this));
            boolean b = prepareRecorder();
            if(!b) {
                videoFile.delete();
                videoFile = null;
                releaseRecorder();
                notifyListener(9, "録画機能は使用できません。");
                return false;
            }
        }
        // The picture dimensions are taken from the preview size, not from the JPEG reader size pW
        // x pH.
        pictureWidth = previewWidth;
        pictureHeight = previewHeight;

        // computePreviewLayout yields fitWidth and fitHeight. The view is resized to them and
        // centered in its parent.
        computePreviewLayout();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(fitWidth,fitHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        AppLog.debug("テキスチャw"+fitWidth+"h"+fitHeight);
        previewView2.setLayoutParams(layoutParams);
        setState(1);
        return true;
    }

    /**
     * Closes the session, device and reader, then stops the background thread. It drops the
     * preview builder and removes the preview view from the container. Because the view is nulled,
     * the next startPreview creates a fresh view and waits for its surface. Clearing opening first
     * marks any in-flight open as abandoned.
     */
    protected void configureCamera() {
        AppLog.debug("クローズカメラ");
        // Closing order matters. The session is closed before the device, which is closed before
        // its reader; the handler thread is stopped only after that, so a pending open callback
        // can still release the lock.
        opening = false;
        try {
            cameraLock.acquire();
            if (null != captureSession) {
                captureSession.close();
                captureSession = null;
            }
            if (null != cameraDevice) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Exception e) {
            AppLog.error(e.getMessage());
        } finally {
            cameraLock.release();
        }
        stopBackgroundThread();
        previewRequestBuilder = null;
        if (previewView2 != null) {
            if (container != null) container.removeView(previewView2);
            previewView2 = null;
        }
    }

    /**
     * The camera open, session and capture callbacks are all dispatched on this thread's looper.
     */
    protected void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }
    /**
     * quitSafely lets already-due messages run before the looper stops, and join waits for the
     * thread to finish. The fields are cleared only after a successful join. If the join throws,
     * backgroundThread stays set and openCamera will not start a new thread.
     */
    protected void stopBackgroundThread() {
        if (null != backgroundThread) {
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (final Exception e) {
                AppLog.error(e.getMessage());
            }
        }
    }


    /**
     * The session always gets two outputs: the preview texture, plus either the recorder surface
     * or the JPEG reader surface. In record mode the repeating request targets both, so every
     * preview frame also goes to the recorder. In picture mode it targets only the texture, and
     * the reader is fed only by takePicture's still request. The crop region is applied only in
     * picture mode.
     */
    protected void createPreviewSession() {
        try {
            SurfaceTexture texture = previewView2.getSurfaceTexture();
            assert texture != null;

            // We configure the size of default buffer to be the size of camera preview we want.
            texture.setDefaultBufferSize(previewWidth, previewHeight);

            // This is the output Surface we need to start preview.
            Surface surface = new Surface(texture);

            // We set up a CaptureRequest.Builder with the output Surface.
            final List<Surface> outputSurfaces = new ArrayList<>();
            outputSurfaces.add(surface);
            Surface mediaSurface;
            if (recordMode && recorder != null) {
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                previewRequestBuilder.addTarget(surface);
                mediaSurface = recorder.getSurface();
                previewRequestBuilder.addTarget(mediaSurface);

            } else {
                // pictureMode
                previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                previewRequestBuilder.addTarget(surface);
                mediaSurface = imageReader.getSurface();
            }
            outputSurfaces.add(mediaSurface);

            // Create a CameraCaptureSession for camera preview.
            cameraDevice.createCaptureSession(outputSurfaces, sessionStateCallback, backgroundHandler);
        } catch (Exception e) {
            AppLog.error(e.getMessage());
            notifyListener(9,"プレビューを開始できません。");
        }
    }

    /**
     * captureState is reset to 0 only after the repeating request has been accepted. On failure,
     * StartSessionErrorTask is posted to the main thread.
     */
    protected void startPreview2() {
        try {
            CaptureRequest captureRequest = previewRequestBuilder.build();
            captureSession.setRepeatingRequest(captureRequest, captureCallback,
                    backgroundHandler);
            captureState = 0;
        } catch (Exception e) {
            AppLog.error(e.getMessage());
            // リピートに失敗
            mainHandler.post(new StartSessionErrorTask(this));
        }
    }


    /**
     * Sends AF trigger START once. captureState is set to 1 before sending so captureCallback sees
     * the focus-lock step on the first result. The trigger stays on the builder until
     * cancelFocusAndResume resets it. On failure the listener gets code 9, the state returns to 1,
     * and delayElapsed is set.
     */
    protected void lockFocus() {
        try {
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureState = 1;
            CaptureRequest captureRequest = previewRequestBuilder.build();
            captureSession.capture(captureRequest, captureCallback, backgroundHandler);
        } catch (Exception e) {
            AppLog.error(e.getMessage());
            notifyListener(9, "フォーカスをロックできません。");
            setState(1);
            delayElapsed = true;
        }
    }

    /**
     * Sends AE precapture trigger START once and moves captureState to 2. The trigger stays on the
     * builder until cancelFocusAndResume sets it back to IDLE.
     */
    protected void runPrecaptureSequence() {
        try {
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = 2;
            CaptureRequest captureRequest = previewRequestBuilder.build();
            captureSession.capture(captureRequest, captureCallback, backgroundHandler);
        } catch (Exception e) {
            AppLog.error(e.getMessage());
            AppLog.error(e.getMessage());
            mainHandler.post(new FocusErrorNotifier(this));
        }
    }

    /**
     * Returns null for a null ID or when the camera's characteristics cannot be read.
     */
    protected StreamConfigurationMap getStreamConfigurationMap(String cameraId) {
        if(cameraId == null) return null;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraChar = null;
        try {
            cameraChar = manager.getCameraCharacteristics(cameraId);
        } catch (Exception e) {
            AppLog.debug(e.getMessage());
        }
        return cameraChar == null ? null : cameraChar.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    }

    /**
     * Returns null for an empty list.
     */
    protected Size chooseBestSize(List<Size> sizeList) {
        Size click = null;
        for (Size size : sizeList) {
            int w = size.getWidth(), h = size.getHeight();
            if(click == null || compareAspect(w,h,click.getWidth(), click.getHeight()) == 3) click = size;
        }
        return click;
    }

    /**
     * A size is a candidate only if its height equals w * pictureH / pictureW in integer
     * arithmetic. For a 4000x3000 picture, 1440x1080 qualifies (1440*3000/4000 = 1080) but
     * 1920x1080 does not. Candidates for which compareAspect against the view returns 3 compete
     * for goodFit; all other candidates compete for fix. goodFit wins if set, then fix, then the
     * list's first size. An empty list throws IndexOutOfBoundsException.
     */
    protected Size chooseOptimalSize(List<Size> sizeList, Size pictureSize) {
        Size goodFit = null;
        Size fix = null;
        for (Size size : sizeList) {
            int w = size.getWidth(), h = size.getHeight();
            if (h == w * pictureSize.getHeight() / pictureSize.getWidth()) {
                if(compareAspect(w, h, viewWidth, viewHeight) == 3) {
                    if(goodFit == null || compareAspect(w, h, goodFit.getWidth(), goodFit.getHeight()) <= 1) {
                        goodFit = size;
                    }
                } else if(fix != null) {
                    if(compareAspect(w, h, fix.getWidth(), fix.getHeight()) == 3) {
                        fix = size;
                    }
                } else {
                    fix = size;
                }
            }
        }
        if(goodFit == null) {
            if(fix == null) {
                fix = sizeList.get(0);
            }
        } else {
            fix = goodFit;
        }
        return fix;
    }

    /**
     * Maps a tap in view pixels into the sensor's active array inside the current crop. It sets a
     * single 100x100 AF region of weight 1 there, sends AF trigger START once, and leaves
     * captureState at 1.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void focusAt(float x, float y) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics cameraChar = null;
        try {
            cameraChar = manager.getCameraCharacteristics((String) cameraIds.get(streamIndex));
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        float tapX = x;
        float tapY = y;

        MeteringRectangle[] afRegions = previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
        for (MeteringRectangle af :afRegions){
            AppLog.debug("現在のMeteringRectangleデータ取得："+af.getX()+"x"+af.getY()+"y"+af.getWidth()+"w"+af.getHeight()+"h"+af.getMeteringWeight()+"weight");
        }

        Rect zoomCropRegion = previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);

        int cropLeft = zoomCropRegion.left;
        int cropTop = zoomCropRegion.top;
        int cropX = zoomCropRegion.centerX();
        int cropY = zoomCropRegion.centerY();
        float cropEX = zoomCropRegion.exactCenterX();
        float cropEY = zoomCropRegion.exactCenterY();
        int cropWidth = zoomCropRegion.width();
        int cropHeight = zoomCropRegion.height();
        AppLog.debug("現在のCropRegion（ズーム）データ取得："+cropLeft+"l"+cropTop+"t"+cropWidth+"w"+cropHeight+"h"+cropX+"cx"+cropY+"cy"+cropEX+"ex"+cropEY+"ey");

        Rect sensor = cameraChar.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        int sensorW = sensor.width();
        int sensorH = sensor.height();

        int previewW = previewView2.getWidth();
        int previewH = previewView2.getHeight();

        // The view is rotated against the sensor: the tap's y maps to sensor x, its x to sensor y
        float ratioY = (sensorW * tapY) / previewH;
        float ratioX = (sensorH * tapX) / previewW;
        // Scales the position into the crop width and offsets it by the crop's left, so a zoomed
        // preview still focuses where it was tapped. With crop (1000,750)-(3000,2250), the same
        // tap gives 2000*2000/4000 + 1000 = 2000.
        ratioY = ratioY * cropWidth / sensorW;
        ratioY += cropLeft;
        // The sensor's y axis runs opposite to the view's x, so a tap at the view's left edge maps
        // to the bottom of the crop.
        ratioX = (sensorH - ratioX) * cropHeight / sensorH;
        ratioX += cropTop;

        // This centers a 100x100 metering box on the mapped point. Near an edge, left or top is
        // held at zero.
        int top = (int) Math.max(ratioX - 50, 0);
        int left = (int) Math.max(ratioY - 50, 0);
        AppLog.debug("アクティブピクセルエリアと他パラメータ："+left+"l"+top+"t100w100h"+sensorW+"activeW"+sensorH+"activeH1weight"+ratioY+"tapX"+ratioX+"tapY");

        // The START trigger is written into the shared builder, so it stays there until
        // cancelFocusAndResume resets it.
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,CaptureRequest.CONTROL_AF_TRIGGER_START);

        MeteringRectangle[] afRegion = {new MeteringRectangle(left, top, 100, 100, 1)};
        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegion);
        for (MeteringRectangle af :previewRequestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS)){
            int x1 = af.getX();
            int y1 = af.getY();
            int w = af.getWidth();
            int h = af.getHeight();
            int weight = af.getMeteringWeight();
            Rect r = af.getRect();
            AppLog.debug("設定後のMeteringRectangleデータ取得："+x1+"x"+y1+"y"+w+"w"+h+"h"+weight+"weight"+r.left+"レフト"+r.top+"トップ");
        }
        captureState = 1;

        CaptureRequest captureRequest = previewRequestBuilder.build();

        try {
            captureSession.capture(captureRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            AppLog.error(e.getMessage());
            notifyListener(9, "フォーカスをロックできません。");
            setState(1);
            delayElapsed = true;

        }
    }

    /**
     * Action 1 records the gesture's starting scale. Action 2 turns the scale change since the
     * last event into crop pixels at 2500 per unit, truncated toward zero. Any other action is
     * ignored. Example: a 4000x3000 sensor at zoomLevel 0, with scale going from 1.0 to 1.2, gives
     * zoomLevel 500. The crop is then 3500x2625 at (250,187), i.e. (250,187,3750,2812).
     */
    @Override
    protected void handleZoom(float scale, int action) {
        if(action == 1) {
            lastZoomPosition = scale;
        } else if(action == 2) {
            // ズームレベルを調整
            zoomLevel = (int) (2500 * (scale - lastZoomPosition)) + zoomLevel;
            lastZoomPosition = scale;
            // ズームレベルを補正
            int w = sensorWidth - zoomLevel;
            int h = (w * sensorHeight) / sensorWidth;
            // Clamps to the deepest zoom from maxZoom. Zooming out past the full sensor, where
            // zoomLevel is negative, resets to no zoom.
            if(w < minCropWidth) {
                w = minCropWidth;
                h = minCropHeight;
                zoomLevel = sensorWidth - minCropWidth;
            } else if(w > sensorWidth) {
                w = sensorWidth;
                h = sensorHeight;
                zoomLevel = 0;
            }
            // ズームレベルをクロップサイズに変換し、それを設定
            int left = (sensorWidth - w) / 2;
            int top = (sensorHeight - h) / 2;
            AppLog.debug("ズームレクタングル："+w+"w："+h+"h"+left+"left"+top+"topスケール"+scale);
            cropRegion = new Rect(left, top, left + w, top + h);
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            CaptureRequest captureRequest = previewRequestBuilder.build();
            try {
                captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * updateCameraOrientation must succeed first, and a device is opened only when none is open.
     * If the lock cannot be taken within 2.5 s, the method returns silently. The background thread
     * is created lazily here, after the sizing step. On an exception, the permit is released only
     * if this call took it, and the listener gets code 9.
     */
    protected void openCamera(int width, int height) {
        AppLog.debug("オープンカメラ");
        if(!updateCameraOrientation()) return;
        opening = true;
        if(cameraDevice == null) {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            boolean locked = false;
            try {
                if(cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    locked = true;
                    if(null == backgroundThread) startBackgroundThread();
                    manager.openCamera((String) cameraIds.get(streamIndex), deviceStateCallback, backgroundHandler);
                }

            } catch (Exception e) {
                if (locked) cameraLock.release();
                AppLog.error(e.getMessage());
                notifyListener(9,"カメラを使用できません。");
            }
        }
    }

    /**
     * The parameters shadow the viewWidth and viewHeight fields. Returns early until a view and a
     * preview size exist.
     */
    protected void configureTransform(int viewWidth, int viewHeight) {
        if(previewView2 == null || previewWidth == 0 || previewHeight == 0) return;

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        float rotation = (float)-displayRotation;
        // Folds every rotation to 0 or 90. For example, displayRotation 270 gives -270, |270| %
        // 180 = 90.
        int rotationAbs = Math.abs((int)rotation) % 180;

        if (frontCamera){
            // A front camera's preview is mirrored horizontally. At 90 or 270 degrees, the mirror
            // also needs an extra half turn to keep the image upright.
            matrix.setScale(-1, 1, centerX, 0);
            if (displayRotation == 90 || displayRotation == 270){
                rotation += 180;
            }
        } else {
            matrix.setScale(1, 1, centerX, 0);
        }

        if (rotation != 0) {
            Matrix matrix2 = new Matrix();
            matrix2.setRotate(rotation, centerX, centerY);
            matrix.postConcat(matrix2);
        }

        if(rotationAbs == 90) {
            // Swap the view's aspect after a quarter turn
            float scaleX;
            float scaleY;

            // Example: a 1080x1920 view at a quarter turn, with cameraOrientation 90, gives scaleX
            // = 1080/1920 = 0.5625 and scaleY = 1.778.
            if(cameraOrientation== 0 || cameraOrientation== 180) {
                scaleY = ((float)viewHeight / viewWidth);
                scaleX = 1 / scaleY;
            } else {
                scaleX = ((float)viewWidth / viewHeight);
                scaleY = 1 / scaleX;
            }
            Matrix matrix2 = new Matrix();
            matrix2.setScale(scaleX, scaleY, centerX, centerY);
            matrix.postConcat(matrix2);
        }
        previewView2.setTransform(matrix);
    }


    @Override
    protected void initCamera() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        String[] cIds = null;
        try {
            cIds = manager.getCameraIdList();
        } catch (Exception e) {
            AppLog.debug(e.getMessage());
        }
        if (cIds != null) {
            streamIndex = -1;
            cameraIds = new ArrayList<>();
            for (String cId : cIds) {
                CameraCharacteristics cameraChar = null;
                try {
                    cameraChar = manager.getCameraCharacteristics(cId);
                } catch (Exception e) {
                    AppLog.debug(e.getMessage());
                }
                if(cameraChar == null) continue;

                int facing = cameraChar.get(CameraCharacteristics.LENS_FACING);
                if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (streamIndex < 0) streamIndex = cameraIds.size();
                    cameraIds.add(cId);
                } else if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraIds.add(cId);
                }
            }
            if(streamIndex < 0) streamIndex = 0;
            if (cameraIds.size() >= 2) {
                dualCamera = true;
            }


        }
    }

    @Override
    protected void createView() {
        AppLog.debug("カメラサーフェース準備");
        previewView2 = new GestureTextureView(context);
        previewView2.setOnZoomListener(new ZoomListenerAdapter(this));
        previewView2.setOnTapListener(new FocusTouchListener(this));
        previewView2.setSurfaceTextureListener(surfaceTextureListener);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(previewView2,layoutParams);
    }

    @Override
    protected void startPreview() {
        if(cameraDevice != null) stopPreview();
        readyFlags |= 0b0001;
        if(previewView2 == null) createView();
        else if(previewView2.isAvailable()) {
            openCamera(previewView2.getWidth(), previewView2.getHeight());
        }
    }

    @Override
    protected void stopPreview() {
        AppLog.debug("ストップカメラ");
        videoFile = null;
        releaseRecorder();
        configureCamera();
        setState(5);
    }

    @Override
    protected void switchCamera() {
        streamIndex++;
        if (streamIndex >= cameraIds.size()) {
            streamIndex = 0;
        }
        startPreview();
    }

    @Override
    @SuppressLint("NewApi")
    protected File createOutputFile() {
        return videoFile;
    }

    @Override
    protected void autoFocus() {
        lockFocus();
    }

    @Override
    protected void releaseView() {
        mainHandler = null;
        if(null != cameraIds) {
            cameraIds.clear();
            cameraIds = null;
        }
    }

    @Override
    public PointF getTouchPoint() {
        return touchPoint;
    }
}
