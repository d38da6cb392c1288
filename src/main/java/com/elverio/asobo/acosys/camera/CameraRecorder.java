/*
 * Base of the camera preview and video recording flow. The constructor runs initCamera. attach
 * stores the host layout and view size and calls createView. beginPreview posts a two-second
 * readiness delay and calls startPreview. Subclasses supply camera access through the abstract
 * hooks, while code here fits the preview to the view, builds and drives the MediaRecorder, and
 * decodes snapshots. State changes and errors go to the ResultCallback as an integer code plus a
 * value. A capture needs createOutputFile, which builds and prepares the recorder, before
 * startRecording; stopCapture or close ends it.
 */
package com.elverio.asobo.acosys.camera;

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
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.util.AppLog;

import java.io.File;

public abstract class CameraRecorder {
	protected static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	protected float density;
	/**
	 * Display rotation in degrees (0, 90, 180 or 270), refreshed by updateDisplayRotation.
	 */
	protected int displayRotation;
	/**
	 * Camera rotation relative to the display, in degrees, set by the subclass; also feeds the
	 * recorder's orientation hint.
	 */
	protected int cameraOrientation;
	protected int viewWidth;
	protected int viewHeight;
	/**
	 * Preview area after fitting the preview's aspect ratio into viewWidth x viewHeight; set by
	 * computePreviewLayout and used as the snapshot scaling target.
	 */
	protected int fitWidth;
	protected int fitHeight;
	protected int previewWidth;
	protected int previewHeight;
	protected int pictureWidth;
	protected int pictureHeight;
	protected int streamIndex;
	protected int state;
	/**
	 * Readiness bits set by the subclass; LegacyCameraRecorder uses bit 1 for a preview request
	 * and bit 2 for a configured camera, and starts preview at value 3.
	 */
	protected int readyFlags;
	protected boolean enabled;
	protected boolean recordMode;
	/**
	 * Set by DelayedStartTask two seconds after beginPreview, cleared by reset and requestFocus,
	 * reported by isReady.
	 */
	protected boolean delayElapsed;
	protected boolean dualCamera;
	protected boolean frontCamera;
	/**
	 * True from a successful startCapture until stopCapture, so a failed stop is reported only for
	 * a recording that actually began.
	 */
	protected boolean started;
	protected PointF touchPoint;
	/**
	 * Last pinch distance seen by the subclass zoom handler; -1 until handleZoom records a gesture
	 * start.
	 */
	protected float lastZoomPosition = -1f;
	protected int zoomLevel = 0;
	protected Matrix matrix;
	protected String outputPath;
	protected RelativeLayout container;
	protected Context context;
	protected ResultCallback listener;
	protected MediaRecorder recorder;
	protected Bitmap bitmap;
	/**
	 * initCamera runs here, before subclass field initializers, so a subclass field that has an
	 * initializer is reassigned afterwards; initCamera's values survive only in fields without
	 * one.
	 */
	public CameraRecorder(Context context, ResultCallback listener) {
		this.context = context;
		this.listener = listener;
		initCamera();
	}

	// 画面比較
	protected int compareAspect(int width1, int height1, int width2, int height2) {
		// Both sizes are first turned landscape (larger side as width), so 1080x1920 equals
		// 1920x1080. Result: 0 for equal sizes, 3 when the first is at least as large on both
		// sides, -1 when smaller on both, 1 when one side is equal and the other smaller, 2 when
		// one side is larger and the other smaller. Example: 1920x1080 vs 1280x720 gives 3;
		// 1280x720 vs 1920x1080 gives -1.
		int retValue = 2;

		if (width1 < height1) {
			int temp = width1;
			width1 = height1;
			height1 = temp;
		}

		if (width2 < height2) {
			int temp = width2;
			width2 = height2;
			height2 = temp;
		}

		if ((width1 == width2) && (height1 == height2))
			retValue = 0;
		else if (width1 >= width2) {
			if (height1 >= height2)
				retValue = 3;
			else if (width1 <= width2) {
				retValue = 1;
			}
		} else if (height1 <= height2) {
			if (height1 == height2) {
				retValue = 1;
			} else {
				retValue = -1;
			}
		}

		return retValue;
	}

	// 録画のセットアップ
	protected File configureRecorder(RecorderConfigurer configurer) {
		// Creates a uniquely named .mp4 in a temp folder on external storage; if that fails it
		// sends code 9 and returns null without touching the recorder. Otherwise any previous
		// recorder is released and a new one built.
		File directory = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "temp");
		if (!directory.exists()) {
			directory.mkdir();
		}
		String str = String.valueOf(System.currentTimeMillis());
		File file = null;
		try {
			file = File.createTempFile(str, ".mp4", directory);
		} catch (Exception e) {
			notifyListener(9, "録画を開始できません");
			AppLog.debug(e.getMessage());
		}

		if (file != null) {
			if (recorder != null) {
				releaseRecorder();
			}

			recorder = new MediaRecorder();
			// The configurer runs first because MediaRecorder needs its sources set before
			// setProfile, which also fixes the output format.
			if (configurer != null) {
				configurer.configure(recorder);
			}

			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// The high-quality profile is only a base: frame size becomes the chosen preview size,
			// and codecs, sample rate, frame rate and container are fixed here.
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			profile.videoFrameWidth = previewWidth;
			profile.videoFrameHeight = previewHeight;
			profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
			profile.audioSampleRate = 22050;
			profile.videoCodec = MediaRecorder.VideoEncoder.H264;
			profile.videoFrameRate = 30;
			profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
			recorder.setProfile(profile);
			recorder.setOutputFile(file.getAbsolutePath());
			// Recording stops itself after 60,000 ms (60 s) or 0x1000000 bytes (16 MiB).
			recorder.setMaxDuration(60000);
			recorder.setMaxFileSize(0x1000000L);
			// cameraOrientation minus displayRotation, wrapped into 0..359; e.g. camera 90 and
			// display 270 give -180 + 360 = 180.
			int i = cameraOrientation - displayRotation;
			if (i < 0) {
				i += 360;
			}
			recorder.setOrientationHint(i);
		}
		return file;
	}

	// プレビュー開始
	public void beginPreview() {
		// Preview starts at once either way; the posted task only flips delayElapsed, and none is
		// posted when the flag is already set. new Handler() binds to the calling thread's Looper,
		// so this must run on a Looper thread such as the UI thread.
		if (!delayElapsed) {
			Handler handler = new Handler();
			handler.postDelayed(new DelayedStartTask(this), 2000L);
		}
		startPreview();
	}

	protected abstract boolean supportsFocusArea();

	protected abstract int[] getViewSize();

	protected abstract void focusAt(float x, float y);

	// 状態変更
	protected void setState(int state) {
		// Code 8 with the new state is sent only on an actual change; setting the same state twice
		// sends nothing.
		if (this.state != state) {
			this.state = state;
			notifyListener(8, this.state);
		}
	}

	protected abstract void initCamera();

	// 通知
	protected void notifyListener(int what, Object value) {
		// With a null listener every notification is dropped.
		ResultCallback localResultCallback = listener;
		if (localResultCallback != null) {
			localResultCallback.onResult(what, value);
		}
	}

	public void attach(RelativeLayout layout, int width, int height, boolean recordMode) {
		container = layout;
		viewWidth = width;
		viewHeight = height;
		this.recordMode = recordMode;
		density = new ScreenInfo(context).getDensity();
		// state starts at 0, so a first attach sends no notification; after other states it
		// reports the return to 0.
		setState(0);
		createView();
	}

	protected abstract void createView();

	protected abstract void releaseView();

	public void setEnabled(boolean value) {
		enabled = value;
	}

	/**
	 * Decodes the snapshot scaled toward the fitted preview size. Bounds are read with
	 * inJustDecodeBounds, then the sample size is the smaller whole-number ratio of image to fit
	 * size, with axes swapped when image and view differ in orientation. Example: a 4000x3000
	 * image for a 1080x1920 fit compares min(4000/1920, 3000/1080) = min(2, 2) = 2. A ratio of 0,
	 * from an image smaller than the fit, becomes 1, meaning no downscaling.
	 */
	protected void setCameraImage(byte[] snapshotData) {
		recycleBitmap();
		if (snapshotData != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeByteArray(snapshotData, 0, snapshotData.length, options);
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(snapshotData, 0, snapshotData.length, options);
			int imgWidth = options.outWidth;
			int imgHeight = options.outHeight;
			boolean bIsPortraitImg = (imgHeight > imgWidth);
			boolean bIsPortraitView = (fitHeight > fitWidth);
			options.inJustDecodeBounds = false;
			options.inSampleSize = bIsPortraitImg == bIsPortraitView
					? Math.min(imgWidth / fitWidth, imgHeight / fitHeight) : Math.min(imgWidth / fitHeight, imgHeight / fitWidth);
			if (options.inSampleSize == 0) {
				options.inSampleSize = 1;
			}

			options.inPreferredConfig = bitmapConfig;
			recycleBitmap();
			bitmap = BitmapFactory.decodeByteArray(snapshotData, 0, snapshotData.length, options);
			AppLog.debug("キャプチャ画像から撮影出力画像を生成するw" + bitmap.getWidth() + "h" + bitmap.getHeight() + "iScale" + options.inSampleSize);
		}
	}

	/**
	 * true selects the fitted height, false the fitted width.
	 */
	public int getFitSize(boolean value) {
		int i = value ? fitHeight : fitWidth;
		return i;
	}

	// 撮影待機
	public void reset() {
		// Back to idle state 0; readiness is cleared so the next beginPreview posts the two-second
		// delay again.
		delayElapsed = false;
		recycleBitmap();
		setState(0);
		stopPreview();
	}

	// フォーカス要求
	public void requestFocus() {
		// Clears readiness, so isReady stays false until a delay task posted by beginPreview runs.
		delayElapsed = false;
		setState(2);
		autoFocus();
	}

	/**
	 * The camera is switched only after preview stops; in LegacyCameraRecorder switchCamera opens
	 * the other camera and reconfigures it.
	 */
	public void suspend() {
		stopPreview();
		switchCamera();
	}

	// 録画開始
	public boolean startCapture() {
		// createOutputFile must build and prepare the recorder; null means that failed, and in
		// LegacyCameraRecorder both failure paths have already sent code 9.
		boolean result = false;
		File file = createOutputFile();
		if (file != null) {
			result = startRecording(file);
			started = result;
		}
		return result;
	}

	// 録画停止
	public void stopCapture() {
		// A successful stop sends code 4 with the saved path and moves to state 4. A failed stop
		// is reported as code 9 only in record mode after a successful start, returning to state
		// 1; otherwise it is silent.
		if (stopRecorder()) {
			notifyListener(4, outputPath);
			setState(4);
		} else if (recordMode && started) {
			notifyListener(9, "録画できませんでした。");
			setState(1);
		}
		started = false;
	}

	// カメラ解放
	public void close() {
		// The recorder is released before stopCapture, so stopCapture finds none and never reports
		// a saved file here; it only clears started, sending code 9 if a record-mode capture had
		// begun.
		outputPath = null;
		releaseRecorder();
		stopCapture();
		stopPreview();
		releaseView();
	}

	public boolean isDualCamera() {
		return dualCamera;
	}

	/**
	 * Becomes true when the task posted by beginPreview runs; reset and requestFocus clear it.
	 */
	public boolean isReady() {
		return delayElapsed;
	}

	public int getState() {
		return state;
	}

	public Matrix getMatrix() {
		return matrix;
	}

	protected abstract PointF getTouchPoint();

	protected abstract void handleZoom(float position, int action);

	protected abstract void stopPreview();

	// カメラ切り替え
	protected abstract void switchCamera();

	// 出力ファイル作成
	protected abstract File createOutputFile();

	protected abstract void startPreview();

	// オートフォーカス
	protected abstract void autoFocus();

	/**
	 * Maps the Surface rotation constant to degrees (0xB4 is 180, 0x10E is 270) and returns true
	 * only when that differs from the stored value, so callers can skip reorienting when nothing
	 * changed.
	 */
	protected boolean updateDisplayRotation() {
		int degree;
		boolean rotated = false;
		WindowManager wm = ((Activity) context).getWindowManager();
		switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0: // 0
				degree = 0;
				break;
			case Surface.ROTATION_90: // 1
				degree = 90;
				break;
			case Surface.ROTATION_180: // 2
				degree = 0xB4;
				break;
			case Surface.ROTATION_270: // 3
				degree = 0x10E;
				break;
			default:
				degree = 0;
		}
		if (displayRotation != degree) {
			displayRotation = degree;
			rotated = true;
		}

		return rotated;
	}

	// 録画開始
	protected boolean startRecording(File file) {
		// Needs a recorder already prepared by createOutputFile. On success the path is kept for
		// stopCapture and state becomes 6; on failure the recorder is discarded and code 9 sent.
		boolean result = false;
		try {
			recorder.start();
			outputPath = file.getAbsolutePath();
			setState(6);
			result = true;
		} catch (Exception e) {
			outputPath = null;
			releaseRecorder();
			notifyListener(9, "録画を開始できません");
			AppLog.debug(e.getMessage());
		}
		return result;
	}

	/**
	 * Fills one view dimension and keeps the preview's aspect ratio in the other, treating a
	 * landscape preview in a portrait view as rotated. Example: preview 1920x1080 (ratio 1.78) in
	 * a 1080x1700 view has viewPortrait 1.57 < 1.78, so fitHeight = 1700 and fitWidth = 1700 /
	 * 1.78 = 956; in a 1080x2160 view, 2.0 >= 1.78 gives 1080 x 1920. Listeners get code 7 when
	 * done.
	 */
	protected void computePreviewLayout() {
		float previewRatio = ((float) previewWidth / (float) previewHeight);
		float viewPortrait = viewHeight / (float) viewWidth;
		float viewLandscape = viewWidth / (float) viewHeight;
		if (previewRatio >= 1f) {
			if (viewPortrait >= 1f) {
				if (viewPortrait < previewRatio) {
					fitHeight = viewHeight;
					fitWidth = (int) ((float) viewHeight / previewRatio);
				}
				else {
					fitWidth = viewWidth;
					fitHeight = (int) ((float) viewWidth * previewRatio);
				}
			}
			else if (viewLandscape > previewRatio) {
				fitHeight = viewHeight;
				fitWidth = (int) ((float) viewHeight * previewRatio);
			}
			else {
				fitWidth = viewWidth;
				fitHeight = (int) ((float) viewWidth / previewRatio);
			}
		}
		else if (viewPortrait >= 1f) {
			if (viewLandscape > previewRatio) {
				fitHeight = viewHeight;
				fitWidth = (int) ((float) viewHeight * previewRatio);
			}
			else {
				fitWidth = viewWidth;
				fitHeight = (int) ((float) viewWidth / previewRatio);
			}
		}
		else if (viewPortrait > previewRatio) {
			fitHeight = viewHeight;
			fitWidth = (int) ((float) viewHeight * previewRatio);
		}
		else {
			fitWidth = viewWidth;
			fitHeight = (int) ((float) viewWidth / previewRatio);
		}

		AppLog.debug("プレビューサイズ=" + String.valueOf(previewWidth) + " x "
				+ String.valueOf(previewHeight));
		AppLog.debug("ピクチャーサイズ="
				+ String.valueOf(pictureWidth) + " x " + String.valueOf(pictureHeight));

		notifyListener(7, null);
	}

	protected void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Must follow configureRecorder; on failure the recorder is released and nulled and code 9
	 * sent.
	 */
	protected boolean prepareRecorder() {
		boolean result = false;
		try {
			recorder.prepare();
			result = true;
		} catch (Exception e) {
			releaseRecorder();
			notifyListener(9, "録画を開始できません");
			AppLog.debug(e.getMessage());
		}
		return result;
	}

	/**
	 * Stops but keeps the recorder. MediaRecorder.stop throws when recording never started or
	 * nothing valid was recorded, which becomes false here.
	 */
	protected boolean stopRecorder() {
		boolean result = false;
		if (recorder != null) {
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
	 * The recorder is always freed and nulled in finally; the result only says whether stop
	 * succeeded, so it is false for a recorder prepared but never started.
	 */
	protected boolean releaseRecorder() {
		boolean result = false;
		if (recorder != null) {
			try {
				recorder.stop();
				result = true;
			} catch (Exception e) {
				AppLog.debug(e.getMessage());
			} finally {
				recorder.reset();
				recorder.release();
				recorder = null;
			}
		}

		return result;
	}

	/**
	 * API 21 (Lollipop) and later get CameraController; older releases get LegacyCameraRecorder.
	 */
	public static CameraRecorder create(Context context, ResultCallback listener) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				? new CameraController(context, listener) : new LegacyCameraRecorder(context, listener);
	}
}
