/*
 * Abstract camera base that fits a preview into a view, decodes captured bytes into a downsampled
 * bitmap and sets up a MediaRecorder for MP4 clips. create picks a subclass by API level, and the
 * constructor immediately runs the subclass's initCamera hook. The public calls (init, start,
 * resume, beginRecording, finishPreview, reset) map onto the abstract hooks. Progress reaches the
 * ResultCallback as integer codes: 8 for state changes, 9 with an error message, 7 once sizes are
 * computed, and 4 with the output path.
 */
package com.elverio.photoedit.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.photoedit.loader.ScreenInfo;
import com.elverio.util.AppLog;

import java.io.File;

/**
 * カメラのプレビュー・撮影・録画を扱う基底クラスです。
 */
public abstract class BaseRecorder {

    static protected final  Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    protected Context           context;
    protected ResultCallback    listener;
    protected MediaRecorder     recorder;
    protected RelativeLayout    previewLayout;
    protected PointF            focusPoint;
    protected boolean           mirrored;
    protected Matrix            matrix;
    protected Bitmap            bitmap;
    protected boolean           paused;
    protected float             scale;
    protected String            outputPath;
    protected boolean           keepAspect;
    protected float             lastZoom = -1;
    protected boolean           finished;
    protected int               zoomLevel;
    protected int               displayRotation;
    protected int               sensorOrientation;
    /**
     * Starts at 0, so the setState(0) calls in init and resume send no code 8 until the state has
     * moved elsewhere.
     */
    protected int               state   = 0;
    protected int               viewWidth;
    protected int               viewHeight;
    protected int               scaledWidth;
    protected int               scaledHeight;
    protected int               previewWidth;
    protected int               previewHeight;
    protected int               pictureWidth;
    protected int               pictureHeight;
    protected int               frameCount;
    protected int               frameIndex  = 0;
    protected boolean           recording   = false;
    protected boolean           pendingStop;

    /**
     * API level 21 and above gets CameraController, anything lower gets CameraPreview.
     */
    static public BaseRecorder create(Context context, ResultCallback listener) {

        BaseRecorder st;
        if(Build.VERSION.SDK_INT >= 21) {
            st = new CameraController(context, listener);
        }
        else{
            st = new CameraPreview(context, listener);
        }
        return st;
    }

    /**
     * initCamera runs from this constructor, before any subclass constructor body or field
     * initializer, so it must not rely on the subclass's own fields.
     */
    public BaseRecorder(Context context, ResultCallback listener) {

        this.context = context;
        this.listener = listener;
        initCamera();
    }

    /**
     * Turns both sizes to landscape first, so 720x1280 against 1280x720 returns 0. It returns 3
     * when both sides are at least the preview's (1920x1080 vs 1280x720), and -1 when both are
     * smaller. It returns 1 when one side matches and the other is smaller, and 2 when one side is
     * larger and the other smaller (1280x960 vs 1920x720).
     */
    protected int compareAspect(int width, int height, int previewWidth, int previewHeight) {

        if(width < height) {
            int buf = width; width = height; height = buf;
        }
        if(previewWidth < previewHeight) {
            int buf = previewWidth; previewWidth = previewHeight; previewHeight = buf;
        }
        if(width == previewWidth && height == previewHeight) return 0;
        if(width >= previewWidth) {
            if(height >= previewHeight) return 3; // 大
            if(width <= previewWidth) return 1;  // 同比
        }
        else {
            // 幅 <= previewWidth
            if(height <= previewHeight) {
                if(height == previewHeight) {
                    return 1;
                }
                return -1;  // 小
            }
        }
        return 2;
    }

    public int getSize(boolean width) {

        return width ? scaledHeight : scaledWidth;
    }

    /**
     * init calls startPreview, start calls openCamera, resume calls stopPreview and beginRecording
     * calls startCapture. finishPreview calls stopPreview then closeCamera, and reset calls
     * stopPreview then releaseCamera.
     */
    protected abstract void initCamera();
    protected abstract void onDestroy();
    protected abstract void startPreview();
    protected abstract void openCamera();
    protected abstract void stopPreview();
    protected abstract void closeCamera();
    protected abstract void startCapture();
    protected abstract void releaseCamera();
    protected abstract void applyZoom(float zoomFactor, int level);

    /**
     * Creates a uniquely named .mp4 temp file and a fresh MediaRecorder writing to it;
     * prepareRecorder must still run. If the file cannot be created, code 9 is sent and null
     * returned with the recorder untouched.
     */
    protected File createOutputFile(MediaRecorderConfigurer configurer) {

        File root = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "temp");
        if(!root.exists()) root.mkdir();

        String	name = String.valueOf(System.currentTimeMillis());
        File file = null;
        try {
            file = File.createTempFile(name, ".mp4", root);
        } catch (Exception e) {

            notifyListener(9, "録画を開始できません");
            AppLog.debug(e.getMessage());
        }
        if(file != null) {

            if (recorder != null) releaseRecorder();

            recorder = new MediaRecorder();
            // The configurer runs before setProfile because MediaRecorder needs its sources set
            // before the profile fixes format and encoders.
            if(configurer != null) configurer.configure(recorder);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            CamcorderProfile cp = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            cp.videoFrameWidth = previewWidth;
            cp.videoFrameHeight = previewHeight;
            cp.audioCodec = MediaRecorder.AudioEncoder.AAC;
            cp.audioSampleRate = 22050;
            cp.videoCodec = MediaRecorder.VideoEncoder.H264;
            cp.videoFrameRate = 30;
            cp.fileFormat = MediaRecorder.OutputFormat.MPEG_4;

            recorder.setProfile(cp);
            recorder.setOutputFile(file.getAbsolutePath());
            // Recording ends at 60 seconds or 16 MiB (16,777,216 bytes), whichever comes first.
            recorder.setMaxDuration(60000);
            recorder.setMaxFileSize(1024L*1024*16);

            // Wrapped into 0 to 359: sensor 90 with display 270 gives -180, stored as 180.
            int r = sensorOrientation - displayRotation;
            if( r < 0 ) {
                r = r + 360;
            }
            recorder.setOrientationHint(r);
        }
        return file;
    }

    /**
     * Unless a capture has finished, EnableFlagRunnable runs 2 seconds later on a Handler bound to
     * the calling thread's Looper, so that thread needs one.
     */
    public void start() {

        if(!finished) {

            Handler hander = new Handler();
            hander.postDelayed(new EnableFlagRunnable(this), 2000);
        }
        openCamera();
    }

    /**
     * Only real changes are reported, as code 8 carrying the new state.
     */
    protected void setState(int newState) {

        if(state != newState) {
            state = newState;
            notifyListener(8, state);
        }
    }

    protected void notifyListener(int state, Object result) {
        if(listener != null) {
            listener.onResult(state, result);
        }
    }

    /**
     *
     * @param width 呼び出し側の画面サイズ(横)
     * @param height 呼び出し側の画面サイズ(縦)
     * @param keepAspect アスペクト比を維持するか
     */
    public void init(RelativeLayout layout, int width, int height, boolean keepAspect) {

        previewLayout = layout;
        viewWidth = width;
        viewHeight = height;
        this.keepAspect = keepAspect;
        scale = (new ScreenInfo(context)).getDensity();
        setState(0);

        startPreview();
    }

    /**
     * computeSizes must have run first, since a zero scaledWidth or scaledHeight makes the integer
     * division below throw.
     */
    protected void decodeSampled(byte[] buffer) {

            recycleBitmap();

            if (buffer != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

                int width = options.outWidth;
                int height = options.outHeight;
                boolean vertical1 = height > width;
                boolean vertical2 = scaledHeight > scaledWidth;
                // Target sides swap when image and preview orientation differ: 4000x3000 against
                // 1080x1440 uses 1440x1080, giving min(2, 2) = 2.
                int w = vertical1 == vertical2 ? scaledWidth : scaledHeight;
                int h = vertical1 == vertical2 ? scaledHeight : scaledWidth;
                int levelW = width / w;
                int levelH = height / h;
                int iScale = Math.min(levelW, levelH);
                // A smaller image gives 0, which becomes 1 (full size); BitmapFactory also rounds
                // non-powers of two down, so 3 acts as 2.
                if (iScale == 0) {
                    iScale = 1;
                }

                options.inJustDecodeBounds = false;
                options.inSampleSize = iScale;
                options.inPreferredConfig = bitmapConfig;

                recycleBitmap();
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);

                AppLog.debug("キャプチャ画像から撮影出力画像を生成するw" + bitmap.getWidth() + "h" + bitmap.getHeight() + "iScale" + iScale);
            }
    }

    public void resume() {

        finished = false;
        recycleBitmap();
        setState(0);
        stopPreview();
    }

    public void beginRecording() {

        finished = false;
        setState(2);
        startCapture();
    }

    public void finishPreview() {
        stopPreview();
        closeCamera();
    }

    /**
     * Success sends code 4 with outputPath and sets state 4. Failure reports an error and state 1
     * only when keepAspect and pendingStop are both set. pendingStop is cleared in every case.
     */
    public void stopRecording() {

        if(stopRecorder()) {

            notifyListener(4, outputPath);
            setState(4);
        }
        else {
            if(keepAspect) {
                if(pendingStop) {
                    notifyListener(9, "録画できませんでした。");
                    setState(1);
                }
            }
        }
        pendingStop = false;
    }

    public void reset() {

        outputPath = null;
        releaseRecorder();
        // releaseRecorder has already nulled the recorder, so this stop cannot succeed or send
        // code 4; it only clears pendingStop or raises the error path.
        stopRecording();
        stopPreview();
        releaseCamera();
    }

    public boolean isActive() {
        return paused;
    }

    public boolean isDone() {
        return finished;
    }

    public int getState() {
        return state;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    protected boolean updateRotation(){

        int ir;
        boolean changed = false;

        switch (((Activity) context).getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0: ir =   0; break;
            case Surface.ROTATION_90: ir =   90;   break;
            case Surface.ROTATION_180: ir =  180;  break;
            case Surface.ROTATION_270: ir =  270;  break;
            default: ir =   0;  break;
        }
        // Returns true only when the mapped degrees differ from the stored value; unknown
        // rotations count as 0.
        if(displayRotation != ir) {
            displayRotation = ir;
            changed = true;
        }
        return changed;
    }

    /**
     * w1 is preview width over height, h1 view height over width, w2 view width over height. A
     * 1920x1080 preview in a 1440x1920 view has h1 1.33 below w1 1.78, so height 1920 is kept and
     * width becomes 1080. A 1080x2160 view instead keeps width 1080 and sets height 1920.
     */
    protected void computeSizes() {

        float w1 = (float)previewWidth / previewHeight;
        float h1 = (float)viewHeight / viewWidth;
        float w2 = (float)viewWidth / viewHeight;

        if(w1 >= 1) {
            if(h1 >= 1) {
                if(h1 < w1) {
                    scaledHeight = viewHeight;
                    scaledWidth = (int)(scaledHeight / w1);
                }
                else {
                    scaledWidth = viewWidth;
                    scaledHeight = (int) (scaledWidth * w1);
                }
            }
            else if(w2 > w1) {
                scaledHeight = viewHeight;
                scaledWidth = (int)(scaledHeight * w1);
            }
            else {    // 幅で合わせる場合
                scaledWidth = viewWidth;
                scaledHeight = (int)(scaledWidth / w1);
            }
        }
        else {
            if(h1 >= 1) {
                if(w2 > w1) {
                    scaledHeight = viewHeight;
                    scaledWidth = (int)(scaledHeight * w1);
                }
                else {
                    scaledWidth = viewWidth;
                    scaledHeight = (int)(scaledWidth / w1);
                }
            }
            else if(w2 > w1) {
                scaledHeight = viewHeight;
                scaledWidth = (int)(scaledHeight * w1);
            }
            else {    // 幅で合わせる場合
                scaledWidth = viewWidth;
                scaledHeight = (int)(scaledWidth / w1);
            }
        }

        AppLog.debug("@@@@@カメラ：プレビューサイズ=" + String.valueOf(previewWidth) + " x " + String.valueOf(previewHeight));
        AppLog.debug("@@@@@カメラ：ピクチャーサイズ=" + String.valueOf(pictureWidth) + " x " + String.valueOf(pictureHeight));

        notifyListener(7, null);
    }

    protected void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * If prepare throws, or the recorder is null, it is released, code 9 sent and false returned.
     */
    protected boolean prepareRecorder() {

        boolean result = false;
            try {
                recorder.prepare();
                result = true;
            }
            catch (Exception e) {
                releaseRecorder();
                notifyListener(9, "録画を開始できません");
                AppLog.debug(e.getMessage());
            }
        return result;
    }

    /**
     * Stops without releasing, so the recorder stays allocated until releaseRecorder; a throwing
     * stop just returns false.
     */
    protected boolean stopRecorder() {

        boolean result = false;
        if(recorder != null) {
            try {
                recorder.stop();
                result = true;
            } catch (Exception e) {
                AppLog.debug(e.getMessage());
            }
        }
        return result;
    }

    /**
     * The finally block always resets, releases and nulls the recorder; the result only says
     * whether stop succeeded.
     */
    protected boolean releaseRecorder() {
        boolean result = false;
        if(recorder != null) {
            try {
                recorder.stop();
                result = true;
            }
            catch (Exception e) {
                AppLog.debug(e.getMessage());
            }
            finally {
                recorder.reset();
                recorder.release();
                recorder = null;
            }
        }
        return result;
    }
}
