/*
 * Implements the recorder base on the android.hardware.Camera API. initCamera picks the starting
 * camera id and orientation, and createView adds a gesture surface whose taps and pinches return
 * through TapHandler and ZoomHandler. switchCamera opens the other camera and calls
 * configureCamera, which picks preview and picture sizes sharing the aspect ratio nearest the
 * screen, applies parameters and sizes the view. startPreview starts the camera only once
 * configureCamera has set its readyFlags bit. configureCamera posts a PreviewStarter when
 * startPreview's bit is already set.
 */
package com.elverio.asobo.acosys.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.acosys.view.GestureSurfaceView;
import com.elverio.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LegacyCameraRecorder extends CameraRecorder {
	protected GestureSurfaceView previewView;
	/**
	 * Index passed to Camera.open; updateCameraOrientation reads -1 as camera 0.
	 */
	protected int cameraId;
	protected Camera camera = null;
	protected SurfaceHolder surfaceHolder;
	protected Camera.Parameters cameraParams;
	protected Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);
	protected Camera.ShutterCallback shutterCallback = new ShutterListener(this);
	protected Camera.PictureCallback pictureCallback = new JpegPictureSaver(this);
	protected SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);

	public LegacyCameraRecorder(Context context, ResultCallback listener) {
		super(context, listener);
	}

	// プレビューと撮影の両方で使えるアスペクト比のうち、画面に最も近いもの
	private float findBestAspect(float screenAspect) {
		// Returns the ratio closest to screenAspect among preview sizes that a picture size also
		// has exactly, or 0 when none is shared, which makes chooseSize return {0, 0}. Camera
		// ratios are width/height while configureCamera passes screen height/width, so a 1080x1920
		// portrait screen (1.78) matches landscape 16:9 sizes.
		ArrayList<Float> previewAspects = sortByAspect(cameraParams.getSupportedPreviewSizes(), screenAspect);
		ArrayList<Float> pictureAspects = sortByAspect(cameraParams.getSupportedPictureSizes(), screenAspect);
		AppLog.debug("プレビューアスペクト比一覧" + previewAspects);
		AppLog.debug("撮影アスペクト比一覧" + pictureAspects);
		Iterator<Float> iterator = previewAspects.iterator();
		while (iterator.hasNext()) {
			float aspect = iterator.next().floatValue();
			if (pictureAspects.contains(Float.valueOf(aspect))) {
				return aspect;
			}
		}
		return 0.0F;
	}

	// 目標アスペクト比との差が小さい順に並べたアスペクト比一覧
	private ArrayList<Float> sortByAspect(List<Camera.Size> sizes, float targetAspect) {
		// Keys by distance from the target, so equal ratios appear once and two ratios equally far
		// on opposite sides collapse to the first seen: for target 1.75, ratios 1.5 and 2.0 both
		// differ by 0.25 and only the earlier survives.
		HashMap<Float, Float> aspectMap = new HashMap<>();
		ArrayList<Float> differences = new ArrayList<>();
		ArrayList<Float> aspects = new ArrayList<>();
		for (Camera.Size size : sizes) {
			float aspect = (float) size.width / size.height;
			float difference = Math.abs(targetAspect - aspect);
			if (!differences.contains(difference)) {
				aspectMap.put(difference, aspect);
				differences.add(Float.valueOf(difference));
			}
		}
		Collections.sort(differences);
		for (Float difference : differences) {
			aspects.add(aspectMap.get(difference));
		}
		return aspects;
	}

	// 画面サイズ以上で小さいもの、無ければ画面サイズ未満で大きいものを選ぶ
	private int[] chooseSize(List<Camera.Size> sizes, float aspect) {
		// Only sizes whose width/height equals aspect exactly are considered, so aspect 0 matches
		// none and gives {0, 0}. Result is largeSize if set, else smallSize, else {0, 0}.
		Camera.Size largeSize = null;
		ScreenInfo screenInfo = new ScreenInfo(context);
		int screenHeight = screenInfo.getScreenHeight();
		int screenWidth = screenInfo.getScreenWidth();
		Iterator<Camera.Size> iterator = sizes.iterator();
		Camera.Size smallSize = null;
		Camera.Size chosenSize;
		while (true) {
			if (!iterator.hasNext()) {
				chosenSize = largeSize;
				break;
			}
			chosenSize = iterator.next();
			int width = chosenSize.width;
			int height = chosenSize.height;
			if (aspect != (float) width / height) {
				continue;
			}
			// configureCamera zeroes the preview size before the preview pass, so this early exit
			// fires only on the picture pass, making the picture size equal the preview size when
			// the camera offers it.
			if (aspect != 0.0F && compareAspect(previewWidth, previewHeight, width, height) == 0) {
				break;
			}
			// compareAspect >= 0 means the size is not smaller than the screen on both sides;
			// among those the smaller replaces largeSize, while sizes below the screen go to
			// smallSize, which keeps the larger. E.g. on a 1920x1080 screen, 2560x1440 then
			// 1920x1080 leaves largeSize at 1920x1080.
			if (compareAspect(width, height, screenWidth, screenHeight) >= 0) {
				if (largeSize != null && compareAspect(largeSize.width, largeSize.height, width, height) <= 0) {
					chosenSize = largeSize;
				}
			} else if (smallSize == null || compareAspect(smallSize.width, smallSize.height, width, height) < 0) {
				smallSize = chosenSize;
				chosenSize = largeSize;
			} else {
				chosenSize = largeSize;
			}
			largeSize = chosenSize;
		}
		int width;
		int height;
		if (chosenSize != null) {
			width = chosenSize.width;
			height = chosenSize.height;
		} else if (smallSize != null) {
			width = smallSize.width;
			height = smallSize.height;
		} else {
			height = 0;
			width = 0;
		}
		return new int[]{width, height};
	}

	/**
	 * Chooses "auto" when enableFlash is true, else "off", only if the camera lists that mode; a
	 * null list or a missing mode leaves the setting unchanged. Takes effect on the next
	 * setParameters.
	 */
	private void setFlash(boolean enableFlash) {
		List<String> flashModes = cameraParams.getSupportedFlashModes();
		if (flashModes != null) {
			String targetMode = enableFlash ? "auto" : "off";
			for (int i = 0; i < flashModes.size(); i++) {
				AppLog.debug(i + "フラッシュモード" + flashModes.get(i));
				String mode = flashModes.get(i);
				if (mode.equals(targetMode)) {
					AppLog.debug(i + "フラッシュccccccモード" + mode);
					cameraParams.setFlashMode(mode);
				}
			}
		}
	}

	/**
	 * Focus areas exist from API 14; true only when the camera accepts at least one.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean supportsFocusArea() {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			if (cameraParams.getMaxNumFocusAreas() > 0) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	protected int[] getViewSize() {
		return new int[]{previewView.getWidth(), previewView.getHeight()};
	}

	/**
	 * Follows the Camera.setDisplayOrientation formula: front cameras add the display rotation and
	 * then mirror, back cameras subtract it. Example: front sensor 270 at display 0 gives 270,
	 * mirrored to 90; back sensor 90 at display 90 gives 0.
	 */
	protected int updateCameraOrientation() {
		int cameraIndex = 0;
		if (cameraId >= 0) {
			cameraIndex = cameraId;
		}
		
		Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);

		int orientation = info.orientation;
		if (frontCamera) {
			cameraOrientation = (orientation + displayRotation) % 360;
			cameraOrientation = (360 - cameraOrientation) % 360;
		}
		else {
			cameraOrientation = (orientation - displayRotation + 360) % 360;
		}

		AppLog.debug("端末角度" + String.valueOf(displayRotation) + " カメラ角度（補正後）"
				+ String.valueOf(cameraOrientation));
		return cameraOrientation;
	}

	/**
	 * Needs an open camera. The preview size is zeroed before choosing so chooseSize's match on
	 * the current preview size applies only to the picture pass.
	 */
	protected void configureCamera() {
		ScreenInfo scrInfo = new ScreenInfo(context);
		float screenRatio = (float) scrInfo.getScreenHeight() / (float) scrInfo.getScreenWidth();
		cameraParams = camera.getParameters();
		float bestAspect = findBestAspect(screenRatio);
		previewWidth = 0;
		previewHeight = 0;
		int[] previewSize = chooseSize(cameraParams.getSupportedPreviewSizes(), bestAspect);
		previewWidth = previewSize[0];
		previewHeight = previewSize[1];
		cameraParams.setPreviewSize(previewWidth, previewHeight);
		int[] pictureSize = chooseSize(cameraParams.getSupportedPictureSizes(), bestAspect);
		pictureWidth = pictureSize[0];
		pictureHeight = pictureSize[1];
		cameraParams.setPictureSize(pictureWidth, pictureHeight);
		AppLog.debug("画面アスペクト比" + screenRatio + "プレビュー（撮影）アスペクト比" + bestAspect);
		AppLog.debug("プレビューサイズ" + previewWidth + "w" + previewHeight + "h");
		AppLog.debug("ピクチャーサイズ" + pictureWidth + "w" + pictureHeight + "h");
		setFlash(true);
		cameraParams.getMaxZoom();
		// JPEG quality falls as preview width grows: 85 from 1280, 95 up to 640, 90 between.
		if (previewWidth >= 1280) {
			cameraParams.setJpegQuality(85);
		}
		else if (previewWidth <= 640) {
			cameraParams.setJpegQuality(95);
		}
		else {
			cameraParams.setJpegQuality(90);
		}

		// On failure code 9 is sent and layout and readiness are skipped, so preview is not
		// started from here.
		try {
			camera.setParameters(cameraParams);
		}
		catch (Exception e) {
			AppLog.errorWithThrowable("例外発生: Camera設定", e);
			notifyListener(9, "カメラの設定ができません");
			return;
		}

		// The surface is resized to the fitted size and centred; bit 2 marks the camera
		// configured, and if startPreview already set bit 1 a PreviewStarter is posted after 100
		// ms.
		computePreviewLayout();
		RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(fitWidth, fitHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		previewView.setLayoutParams(params);
		readyFlags |= 2;
		if (readyFlags == 3) {
			new Handler().postDelayed(new PreviewStarter(this), 100L);
		}
	}

	/**
	 * Call only when supportsFocusArea is true. Maps the tap from view pixels to the camera's
	 * -1000..1000 focus space and clamps the centre to ±950 so the square of ±50 stays in range.
	 * Example: on a 1080x1920 view a tap at (540, 960) gives (0, 0) and area -50..50; a tap at x =
	 * 0 gives -1000, clamped to -950, so the area spans -1000..-900.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void focusAt(float pointX, float pointY) {
		int width = previewView.getWidth();
		int height = previewView.getHeight();
		int focusX = (int) (pointX * 2000f / width - 1000f);
		int focusY = (int) (pointY * 2000f / height - 1000f);
		
		focusX = focusX < -950 ? -950 : focusX;
		focusX = focusX > 950 ? 950 : focusX;
		focusY = focusY < -950 ? -950 : focusY;
		focusY = focusY > 950 ? 950 : focusY;
		
		AppLog.debug("1000換算値" + focusX + "x" + focusY + "y");
		List<Camera.Area> list = new ArrayList<Camera.Area>();
		Rect rect = new Rect(focusX - 50, focusY - 50, focusX + 50, focusY + 50);
		list.add(new Camera.Area(rect, 1));
		cameraParams.setFocusAreas(list);
		camera.setParameters(cameraParams);
		setState(2);
		camera.autoFocus(autoFocusCallback);
	}

	/**
	 * Action 1 records the starting pinch distance; action 2 turns the change since the last event
	 * into 50 zoom steps per unit, accumulates them and clamps to 0..getMaxZoom. Example: distance
	 * 1.0 then 1.5 adds 25 steps; with max zoom 20 the level stays 20. Other actions are ignored.
	 */
	@Override
	protected void handleZoom(float zoomDistance, int action) {
		if (action == 1) {
			lastZoomPosition = zoomDistance;
		} else if (action == 2) {
			int maxZoom, newZoom, delta;

			// The cast truncates, so an event changing the distance by less than 0.02 adds no
			// steps.
			delta = (int) (50f * (zoomDistance - lastZoomPosition));
			zoomLevel = zoomLevel + delta;
			maxZoom = cameraParams.getMaxZoom();
			newZoom = zoomLevel;

			if (newZoom > maxZoom) {
				newZoom = maxZoom;
			} else if (newZoom < 0) {
				newZoom = 0;
			}
			zoomLevel = newZoom;

			AppLog.debug(zoomLevel + "status" + delta);
			cameraParams.setZoom(zoomLevel);
			camera.setParameters(cameraParams);
			lastZoomPosition = zoomDistance;
		}
	}

	/**
	 * Runs from the base constructor. cameraId ends as -1 when any camera reports facing 0,
	 * otherwise as the index of the first with facing 1; dualCamera is set when cameras with
	 * facing 0 or 1 number two or more.
	 */
	@Override
	protected void initCamera() {
		int cameraCount = Camera.getNumberOfCameras();
		AppLog.debug("カメラ数" + cameraCount);

		this.cameraId = -1;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == 0) {
				this.cameraId = -1;
				break;
			}

			if ((cameraInfo.facing == 1) && (this.cameraId < 0)) {
				this.cameraId = i;
			}
		}

		int realCameraCount = 0;
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == 0) {
				++realCameraCount;
			}
			if (cameraInfo.facing == 1) {
				++realCameraCount;
			}
		}

		if (realCameraCount >= 2) {
			dualCamera = true;
		}

		camera = null;

		// camera was just set to null, so this test always passes; updateDisplayRotation is still
		// evaluated first, so displayRotation and then cameraOrientation are both set here.
		if (updateDisplayRotation() || camera == null) {
			updateCameraOrientation();

			if (camera != null) {
				camera.stopPreview();
				AppLog.debug("カメラ使用準備" + cameraOrientation);
				camera.setDisplayOrientation(cameraOrientation);
				camera.startPreview();
			}
		}
	}

	/**
	 * Called by attach; tap and zoom events from the new surface reach this instance through
	 * TapHandler and ZoomHandler.
	 */
	@Override
	protected void createView() {
		previewView = new GestureSurfaceView(context);
		previewView.setOnZoomListener(new ZoomHandler(this));
		previewView.setOnTapListener(new TapHandler(this));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
		container.addView(previewView, layoutParams);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(3);
	}

	/**
	 * Sets bit 1; the camera starts, entering state 1, only if configureCamera already set bit 2
	 * and a camera is open.
	 */
	@Override
	protected void startPreview() {
		readyFlags |= 1;
		if ((readyFlags == 3) && (camera != null)) {
			camera.startPreview();
			setState(1);
		}
	}

	/**
	 * State 1 stops the preview and state 2, set while focusing, cancels focus; any open camera
	 * then ends in state 5.
	 */
	@Override
	protected void stopPreview() {
		if (camera != null) {
			if (state == 1) {
				camera.stopPreview();
			} else if (state == 2) {
				camera.cancelAutoFocus();
			}
			setState(5);
		}
	}

	/**
	 * Needs an open camera. Toggles cameraId between 0 and 1, where -1 counts as not 1 and so
	 * opens camera 1, and stores camera 0 back as -1.
	 */
	@Override
	protected void switchCamera() {
		camera.stopPreview();
		camera.release();
		if (cameraId == 1) {
			cameraId = 0;
			frontCamera = false;
		}
		else {
			cameraId = 1;
			frontCamera = true;
		}

		camera = Camera.open(cameraId);
		if (cameraId == 0) {
			cameraId = -1;
			frontCamera = false;
		}

		try {
			camera.setPreviewDisplay(previewView.getHolder());
		}
		catch (Exception e) {
			AppLog.errorWithThrowable("例外発生: プレビュー", e);
			notifyListener(9, "カメラの切り替えができません");
			return;
		}

		updateCameraOrientation();
		// Front cameras get a fixed display orientation of 90 instead of the computed value; back
		// cameras use cameraOrientation.
		if (frontCamera) {
			AppLog.debug("次のカメラフロント" + cameraOrientation + "を90に補正");
			camera.setDisplayOrientation(90);
		}
		else {
			AppLog.debug("次のカメラに切り替え" + cameraOrientation);
			camera.setDisplayOrientation(cameraOrientation);
		}
		configureCamera();
	}

	/**
	 * Builds the recorder with LegacyRecorderConfigurer and prepares it; if preparation fails the
	 * temp file is deleted and null returned.
	 */
	@Override
	protected File createOutputFile() {
		File file = configureRecorder(new LegacyRecorderConfigurer(this));

		if (!prepareRecorder()) {
			if (file != null) {
				file.delete();
			}
			file = null;
		}

		return file;
	}

	@Override
	protected void autoFocus() {
		camera.autoFocus(autoFocusCallback);
	}

	@Override
	protected void releaseView() {
		if (previewView != null) {
			container.removeView(previewView);
			previewView = null;
		}
		if (surfaceHolder != null) {
			surfaceHolder.addCallback(null);
			surfaceHolder = null;
		}
	}

	@Override
	public PointF getTouchPoint() {
		return touchPoint;
	}
}
