/*
 * Drives a camera2 device whose preview also feeds still photos or video recording. initCamera
 * collects back and front camera ids, and openCamera() builds a GestureTextureView; once its
 * surface exists, openCamera(int,int) sizes the outputs, takes cameraLock and opens the device on
 * a background HandlerThread, and the device callback later calls createPreviewSession. lockFocus,
 * runPrecaptureSequence and captureStillPicture each send one request through captureCallback,
 * setting captureState to 1 and 2 for the first two and back to 0 when the repeating preview is
 * restored. Pinch gestures rewrite cropRegion through applyZoom, and closeCamera2 releases
 * session, device, reader, thread and view.
 */
package com.elverio.photoedit.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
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
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaRecorder;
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class CameraController extends BaseRecorder {

	/**
	 * Step marker read by CameraZoomListener: 0 while the repeating preview runs, 1 after
	 * lockFocus, 2 after runPrecaptureSequence; zoom is applied only at 0.
	 */
	protected int captureState;
	protected CameraDevice cameraDevice;
	protected CameraCaptureSession captureSession;
	protected ImageReader imageReader;
	protected CaptureRequest.Builder requestBuilder;
	/**
	 * True from openCamera(int,int) until the device opens or closeCamera2 runs;
	 * CameraStateCallback.onError reports errors only while it is set.
	 */
	protected boolean opening;
	/**
	 * Camera id strings in the order initCamera built them; frameCount is the index of the active
	 * one.
	 */
	protected List cameraIds;
	
	protected HandlerThread backgroundThread;
	protected Handler backgroundHandler;
	
	protected ImageReader.OnImageAvailableListener imageListener=new ImageAvailableListener(this);
	private final TextureView.SurfaceTextureListener surfaceTextureListener = new CameraTextureListener(this);
	private final CameraDevice.StateCallback cameraStateCallback = new CameraStateCallback(this);
	protected CameraCaptureSession.CaptureCallback captureCallback = new CaptureStateCallback(this);
	CameraCaptureSession.StateCallback sessionStateCallback=new SessionStateCallback(this);
	
	protected File videoFile;
	protected GestureTextureView previewView;
	/**
	 * One permit: openCamera(int,int) takes it and CameraStateCallback gives it back, so
	 * closeCamera2 blocks until a pending open has called back.
	 */
	protected Semaphore cameraLock;

	protected float maxZoom;			// 対象カメラの最大デジタルズーム値
	protected int sensorWidth;			// 等倍時のセンサー幅
	protected int sensorHeight;			// 等倍時のセンサー高さ
	protected int minWidth;				// 最大ズーム時の幅
	protected int minHeight;			// 最大ズーム時の高さ
	/**
	 * -100 means no camera has been set up yet, which forces setUpCameraOutputs to read sensor
	 * metrics on first use.
	 */
	protected int lastCameraIndex=-100;	// 最終使用カメラ種別
	/**
	 * Region in sensor active-array coordinates sent as SCALER_CROP_REGION; the full array means
	 * no zoom.
	 */
	protected Rect cropRegion;			// 切り出し範囲
	
	/**
	 * The no-argument Handler posts to the thread that built the controller; releaseCamera sets it
	 * to null.
	 */
	protected Handler mainHandler;
	
	public CameraController(Context context,ResultCallback listener) {
		super(context, listener);
		cameraLock=new Semaphore(1);
		mainHandler=new Handler();
	}
	
	/**
	 * 静止画をキャプチャする
	 */
	final void captureStillPicture() {
		// Without an open device nothing is captured and no failure runnable is posted.
		if (cameraDevice == null){
			return;
		}
		
		// Stays true unless the capture call itself succeeds, so both catch paths fall through to
		// restoring the preview.
		boolean failed=true;
		
		try {
			// The request targets only the ImageReader surface; setUpCameraOutputs creates no
			// reader when keepAspect is set, and the resulting exception lands in the outer catch.
			final CaptureRequest.Builder captureRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureRequest.addTarget(imageReader.getSurface());
			
			// AFモードを取得する
			requestBuilder.get(CaptureRequest.CONTROL_AF_MODE).intValue();
			
			// オートフォーカス・デフォルト
			captureRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			
			// フラッシュ確認
			if (recording&&hasFlash()){
				// The same recording-and-flash condition is applied again to the preview in
				// restartRepeatingPreview.
				captureRequest.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
			}
			
			// ズーム倍率
			captureRequest.set(CaptureRequest.SCALER_CROP_REGION,cropRegion);
			
			// 画像の向き
			captureRequest.set(CaptureRequest.JPEG_ORIENTATION, 0);
			
			// 画像の取得
			captureSession.stopRepeating();
			// The repeating preview was stopped just above; on success this method does not
			// restart it.
			try {
				captureSession.capture(captureRequest.build(), captureCallback, backgroundHandler);
				failed=false;
			}
			catch(Exception e){
				AppLog.error(e.getMessage());
				// A failing capture call posts the retry runnable, while errors while building the
				// request post CaptureFailedRunnable instead.
				mainHandler.post(new CaptureFailedRetryRunnable(this));
			}
		}
		catch (Exception e) {
			AppLog.error(e.getMessage());
			AppLog.error(e.getMessage());
			mainHandler.post(new CaptureFailedRunnable(this));
		}
		
		// Both failure paths restore the repeating preview and post ShowBitmapRunnable to the main
		// thread.
		if (failed==true){
			restartRepeatingPreview();
			mainHandler.post(new ShowBitmapRunnable(this));
		}
	}

	/**
	 * リピートのプレビューリクエストをキャプチャセッションに設定する
	 * 
	 */
	private void restartRepeatingPreview() {
		// A one-shot CANCEL ends any autofocus scan started by lockFocus, then both triggers go
		// back to IDLE so the repeating request built afterwards does not fire them on every
		// frame.
		try {
			// コントロールを元の状態に戻す
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
			captureSession.capture(requestBuilder.build(), null, backgroundHandler);
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
			requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
			if (recording&&hasFlash()){
				requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH); 
			}
			
			// リピートのプレビューリクエストを設定する
			captureState=0;
			// captureState went back to 0 just above, which re-enables pinch zoom in
			// CameraZoomListener.
			CaptureRequest request = requestBuilder.build();
			captureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
			
		} catch (Exception e) {
			AppLog.error(e.getMessage());
		}
	}
	
	protected void closeCamera2(){
		AppLog.debug("クローズカメラ");
		// Cleared first so a device error arriving during teardown is not shown to the user.
		opening=false;
		
		// The background thread is stopped only after the device is closed, so a pending open
		// callback can still release the lock.
		
		try {
			// Waits for an open still in flight to call back and return the permit; finally
			// returns it even if a close throws.
			cameraLock.acquire();
			
			// Session, device and reader are closed in that order.
			if (captureSession != null) {
				captureSession.close();
				captureSession = null;
			}
			
			if (cameraDevice!=null){
				cameraDevice.close();
				cameraDevice=null;
			}
			
			if (imageReader != null) {
				imageReader.close();
				imageReader = null;
			}
        } catch (Exception e) {
        	AppLog.error(e.getMessage());
        } finally {
            cameraLock.release();
        }
		// previewView is detached and nulled below, so the next openCamera() builds a new
		// GestureTextureView.
		stopBackgroundThread();
		requestBuilder=null;
		
		if (previewView!=null){
			if (previewLayout!=null){
				previewLayout.removeView(previewView);
			}
			previewView=null;
		}
	}
	
	protected void startBackgroundThread(){
		// Device callbacks, capture results and image-available events are delivered on this
		// thread through backgroundHandler.
		backgroundThread=new HandlerThread("CameraBackground");
		backgroundThread.start();
		backgroundHandler=new Handler(backgroundThread.getLooper());
	}
	
	protected void stopBackgroundThread(){
		if (backgroundThread!=null){
			// quitSafely lets already-queued messages run before the looper exits; join waits for
			// the thread, and the fields are cleared only if join returns normally.
			backgroundThread.quitSafely();
			try{
				backgroundThread.join();
				backgroundThread=null;
				backgroundHandler=null;
			}
			catch(Exception e){
				AppLog.error(e.getMessage());
			}
		}
	}

	protected void createPreviewSession(){
		try{
			// Requires an available preview texture and an open cameraDevice; PreviewStarter calls
			// this after onOpened.
			SurfaceTexture texture=previewView.getSurfaceTexture(); 
			// 対象の大きさをキャプチャサイズへ
			assert texture!=null;
			// The buffer takes the previewWidth x previewHeight chosen in setUpCameraOutputs
			// before the Surface wraps it, so the camera streams that size into the view.
			texture.setDefaultBufferSize(previewWidth,previewHeight);
			Surface surface=new Surface(texture);
			
			List<Surface> surfaces = new ArrayList<>();
			surfaces.add(surface);
			
			Surface secondSurface;
			
			// Video mode: a TEMPLATE_RECORD request feeds both the preview and the recorder
			// surface on every frame, and cropRegion is not set on it.
			if (keepAspect&&recorder!=null){
				requestBuilder=cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
				requestBuilder.addTarget(surface);
				
				secondSurface=recorder.getSurface();
				requestBuilder.addTarget(secondSurface);
			}
			else{
				// Photo mode: the repeating request feeds only the preview with the current crop,
				// and the reader surface joins the session so later still requests may target it.
				requestBuilder=cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
				requestBuilder.addTarget(surface);
				
				secondSurface=imageReader.getSurface();
			}
			
			surfaces.add(secondSurface);
			
			// Session configuration results arrive on sessionStateCallback on the background
			// thread.
			cameraDevice.createCaptureSession(surfaces,sessionStateCallback,backgroundHandler);
		}
		catch(Exception e){
			AppLog.error(e.getMessage());
			// Code 9 carries every user-facing failure message this class sends.
			notifyListener(9, "プレビューを開始できません。");
		}
	}
	
	/**
	 * プレビューを再開する
	 */
	protected void resumePreview(){
		try{
			// Rebuilds from requestBuilder as it stands, without resetting the AF or AE triggers
			// as restartRepeatingPreview does.
			CaptureRequest request=requestBuilder.build();
			captureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
			captureState=0;
		} catch (Exception e) {
			AppLog.error(e.getMessage());
			mainHandler.post(new CameraErrorTask(this));	
		}
	}

	/**
	 * フォーカスをロックする
	 */
	protected void lockFocus() {
		try {
			// The START trigger stays set in requestBuilder until restartRepeatingPreview resets
			// it.
			requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
			
			// Set before sending, so it already reads 1 when any result for this request arrives.
			captureState=1;
			CaptureRequest request=requestBuilder.build();
			captureSession.capture(request, captureCallback, backgroundHandler);
		} catch (Exception e) {
			AppLog.error(e.getMessage());
			notifyListener(9, "フォーカスをロックできません。");
			// On failure the recorder state is set to 1 and finished is raised.
			setState(1);
			finished=true;
		}
	}

	/**
	 * AEのプリキャプチャシーケンスを開始する
	 */
	protected void runPrecaptureSequence() {
		try {
			requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			
			// Set to 2 before sending, for the same reason as in lockFocus.
			captureState=2;
			CaptureRequest request=requestBuilder.build();
			captureSession.capture(request, captureCallback, backgroundHandler);
		} catch (Exception e) {
			AppLog.error(e.getMessage());
			AppLog.error(e.getMessage());
			mainHandler.post(new FocusErrorRunnable(this));
		}
	}

	/**
	 * Returns null for a null id, unreadable characteristics or a missing map.
	 */
	protected StreamConfigurationMap getStreamConfigurationMap(String id){
		StreamConfigurationMap map=null;
		
		if (id!=null){
			CameraManager manager=(CameraManager)context.getSystemService(Context.CAMERA_SERVICE);		
			CameraCharacteristics characteristics=null;
			
			try{
				characteristics = manager.getCameraCharacteristics(id);
			}
			catch(Exception e){
				AppLog.debug(e.getMessage());
				return map;
			}
		
			if (characteristics!=null){
				map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			}
		}
		return map;
	}
	
	protected Size chooseLargestSize(List list){
		Size result=null;
		int w,h;
		
		// Keeps the first size and replaces it with each later size for which
		// compareAspect(candidate, current) returns 3; an empty list gives null.
		for (Iterator i=list.iterator();i.hasNext();){
			Size size=(Size)i.next();
			w = size.getWidth();
            h = size.getHeight();
            if (result == null||(compareAspect(w, h, result.getWidth(), result.getHeight())==3)){
            	result=size;
            }
		}
		
		return result;
	}
	
	/**
	 * 出力サイズを算出する
	 * 
	 * @param list		候補リスト
	 * @param source	ベースとなるサイズ（最大サイズ）
	 * @return			選択したサイズ
	 */
	protected Size chooseOptimalSize(List list,Size source){
		Size ideal=null;		// 表示サイズとの比較結果が3となる候補
		Size ideal2=null;		// それ以外の候補
		
		int w,h;
		
		// 対象を探す
		for (Iterator i=list.iterator();i.hasNext();){
			Size size=(Size)i.next();
			w = size.getWidth();
            h = size.getHeight();
            
            // Keeps only sizes with the source's ratio in integer math: for source 4000x3000,
            // 1440x1080 passes (1440*3000/4000=1080) and 1920x1080 is skipped
            // (1920*3000/4000=1440).
            if (h==w*source.getHeight()/source.getWidth()){
            	// Matches scoring 3 against the view go to ideal, replacing it when compareAspect
            	// against it is at most 1; other matches go to ideal2, replacing it when that
            	// comparison returns 3.
            	if (compareAspect(w, h, viewWidth, viewHeight)==3){
            		if (ideal==null||compareAspect(w, h, ideal.getWidth(), ideal.getHeight())<=1){
            			ideal=size;
            		}
            	}
            	else if (ideal2!=null){
            		if (compareAspect(w, h, ideal2.getWidth(), ideal2.getHeight())==3){
            			ideal2=size;
            		}
            	}
            	else{
            		ideal2=size;
            	}
            }
		}
		
		// Fallback order is ideal, then ideal2, then the first entry whatever its ratio; an empty
		// list makes list.get(0) throw.
		if (ideal==null){
			if (ideal2==null){
				ideal=(Size)list.get(0);
			}
			else{
				ideal=ideal2;
			}
		}
		
		return ideal;
	}

	@Override
	protected void applyZoom(float fingerSpacing,int state){
		// State 1 only records the spacing as the baseline for the next state-2 call.
		if (state==1){
			lastZoom = fingerSpacing;
			return;
		}
	
		if (state==2){
			// frameIndex accumulates how much width is trimmed from the sensor, 2500 per unit of
			// spacing change; shrinking spacing lowers it.
			frameIndex+=(int)(2500*(fingerSpacing-lastZoom));
			lastZoom = fingerSpacing;

			// 切り出しサイズを算出する
			int maxW = (int)(sensorWidth-frameIndex);
			int maxH = sensorHeight * maxW / sensorWidth;
			
			// Clamps the crop between full sensor and maximum zoom: for a 4000x3000 sensor with
			// maxZoom 4, width stays in 1000..4000 and frameIndex in 0..3000.
			if (maxW<minWidth){
				maxW=minWidth;
				maxH=minHeight;
				frameIndex=sensorWidth-minWidth;
			}
			else if (maxW> sensorWidth){
				maxW= sensorWidth;
				maxH=sensorHeight;
				frameIndex=0;
			}
			
			// 切り出し開始位置を算出する
			int x = (sensorWidth - maxW)/2;
			int y = (sensorHeight - maxH)/2;
			
			// 切り出し範囲の設定
			AppLog.debug("ズームレクタングル："+maxW+"w："+maxH+"h"+x+"left"+y+"topスケール"+fingerSpacing);
			// Kept in the field so captureStillPicture and createPreviewSession reuse the current
			// zoom.
			cropRegion = new Rect(x, y, x+maxW, y+maxH);
			
			// ズーム率の適用
			requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
			CaptureRequest request= requestBuilder.build(); 
			try{
				// On CameraAccessException the trace is printed only, while cropRegion already
				// holds the new rect.
				captureSession.setRepeatingRequest(request, captureCallback, backgroundHandler);
			}
			catch(CameraAccessException e){
				e.printStackTrace();
			}
		}
	}
	
	protected void openCamera(int width,int height){
		AppLog.debug("オープンカメラ");
		// A false result, returned when the recorder cannot be prepared, stops here before any
		// notification.
		if (!setUpCameraOutputs()){
			return;
		}
		
		int flash=1;
		int rec=1;
		
		if (!hasFlash()){
			flash=2;
		}
		
		if (!recording){
			rec=2;
		}
		// Code 11 carries Point(flash, rec), each 1 for yes and 2 for no; a camera without flash
		// while recording sends (2,1).
		notifyListener(11,new Point(flash,rec));
		
		// Set before the early return below, so an already open device also counts as opening.
		opening=true;
		
		if (cameraDevice!=null){
			return;
		}
		
		CameraManager manager=(CameraManager)context.getSystemService(Context.CAMERA_SERVICE);		
		boolean locked=false;
		
		try{
			// Waits up to 2.5 s for the permit and returns silently on timeout; on success the
			// permit stays held until CameraStateCallback returns it.
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
				return;		
			}
			locked=true;
			
			if (backgroundThread==null){
				startBackgroundThread();
			}
			
			// Opens the camera at index frameCount with state results delivered on
			// backgroundHandler.
			manager.openCamera((String)cameraIds.get(frameCount), cameraStateCallback, backgroundHandler);
        } 
		catch(Exception e){
			AppLog.error(e.getMessage());
			// The permit is returned only if it was taken, so an earlier failure does not add an
			// extra permit.
			if (locked){
				cameraLock.release();
			}
			notifyListener(9, "カメラを使用できません。");	
		}
	}
	
	/**
     * テクスチャビュー変更時にマトリクスを適用する
     * 
     * @param width		テクスチャの幅
     * @param height	テクスチャの高さ
     */
	protected void configureTransform(int width, int height) {
		// Nothing is applied until a view exists and setUpCameraOutputs has chosen a preview size.
		if (null==previewView || previewWidth==0 || previewHeight==0) {
			return;
		}
		
        Matrix matrix = new Matrix();
        
        RectF bufferRect = new RectF(0, 0, width, height);
        
        float centerX=bufferRect.centerX();
        float centerY=bufferRect.centerY();
        
        // The preview rotates opposite to the display rotation.
        float byDegree=-this.displayRotation;
        // Taken before the mirror adjustment, so only a display rotation of 90 or 270 leads to the
        // aspect scaling below.
        int tempAngle=Math.abs((int)byDegree)%180;
        
        // 左右反転
        if (mirrored){
        	// Flips horizontally about the centre; with a 90 or 270 rotation the mirrored image
        	// also turns an extra 180 degrees.
        	matrix.setScale(-1,1,centerX,0);
        	if (displayRotation==90||displayRotation==270){
        		byDegree+=180;
        	}
        }
        else{
        	matrix.setScale(1,1,centerX,0);
        }
        
        // 角度
        if (byDegree!=0){
        	Matrix tempMatrix = new Matrix();
            tempMatrix.setRotate(byDegree, centerX, centerY);
            matrix.postConcat(tempMatrix);
        }
        
        // At 90 or 270 the width and height swap, so the image is rescaled: a 1080x1920 texture
        // gets scaleX 0.5625 and scaleY about 1.78.
        if (tempAngle==90){
        	float scaleX;
        	float scaleY;
        	
        	if (sensorOrientation==0||sensorOrientation==180){
        		scaleY = (float) height / width;	
        		scaleX = 1 / scaleY;
        	}
        	else{
        		scaleX=(float)width/height;
        		scaleY = 1 / scaleX;
        	}
        	
        	// テクスチャの大きさを調整する
        	Matrix tempMatrix=new Matrix();
        	tempMatrix.setScale(scaleX,scaleY,centerX,centerY);
        	matrix.postConcat(tempMatrix);
        }
        
        // マトリクスを適用する
        previewView.setTransform(matrix);
    }
	
	@Override
	protected void initCamera(){
		CameraManager manager=(CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		String[] list;
		
		try{
			// If the list cannot be read, cameraIds keeps its previous value.
			list=manager.getCameraIdList();
		}
		catch(Exception e){
			AppLog.debug(e.getMessage());
			return;
		}
		if (list!=null){
			CameraCharacteristics characteristics;
			int index;
			frameCount=-1;	
			cameraIds=new ArrayList<String>();		
			
			// Cameras reported as neither back nor front are skipped.
			for (String id:list){
				characteristics=null;
				
				try{
					characteristics = manager.getCameraCharacteristics(id);
				}
				catch(Exception e){
					AppLog.debug(e.getMessage());
				}
			
				if (characteristics==null){
					continue;
				}
				
				index = characteristics.get(CameraCharacteristics.LENS_FACING);
				
				// frameCount starts at the first back camera: ids ["1" front, "0" back] give
				// cameraIds ["1","0"] and frameCount 1; with no back camera it falls to 0.
				if (index== CameraCharacteristics.LENS_FACING_BACK){
					if (frameCount<0){
						frameCount= cameraIds.size();
					}
					cameraIds.add(id);
				}
				else if (index== CameraCharacteristics.LENS_FACING_FRONT){
					cameraIds.add(id);
				}					
			}
			
			if (frameCount<0){
				frameCount=0;
			}
			
			// Two or more usable cameras set paused.
			if (cameraIds.size()>=2){
				paused=true;
			}
		}
	}
	
	@Override 
	protected void startPreview(){
		AppLog.debug("カメラサーフェス準備");
		// A fresh view each time; its texture listener opens the camera once the surface arrives.
		previewView=new GestureTextureView(context);	
		previewView.setOnZoomListener(new CameraZoomListener(this));		
		previewView.setOnTapListener(new FocusTouchListener(this));
		previewView.setSurfaceTextureListener(surfaceTextureListener);
		
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		previewLayout.addView(previewView,params);
	}
	
	@Override
	protected void openCamera(){
		// With a device open, stopPreview closes everything and nulls previewView, so the branch
		// below then always builds a new view.
		if (cameraDevice!=null){
			stopPreview();
		}
		
		// Bit 1 records the open request; CameraTextureListener adds bit 2 and opens only when
		// both are set.
		zoomLevel|=1;
		
		if (previewView==null){
			startPreview();
		}
		else if (previewView.isAvailable()){
			openCamera(previewView.getWidth(),previewView.getHeight());
		}
	}
	
	@Override
	protected void stopPreview(){
		AppLog.debug("ストップカメラ");
		videoFile=null;
		
		// Recorder first, then the camera, then state 5.
		releaseRecorder();
		closeCamera2();
		
		setState(5);
	}
	
	@Override
	protected void closeCamera(){
		// Advances cyclically to the next camera id and reopens; with two cameras, index 1 wraps
		// to 0.
		frameCount++;
		if (frameCount>= cameraIds.size()){
			frameCount=0;
		}
		openCamera();
	}
	
	@Override
	protected void startCapture(){
		// Still capture begins with the focus lock.
		lockFocus();
	}
	
	@Override
	protected void releaseCamera(){
		// Drops the main handler and the camera id list.
		mainHandler=null;
		
		if (cameraIds!=null){
			cameraIds.clear();
			cameraIds=null;
		}
	}
	
	@Override
	protected void onDestroy(){
		// Flips recording, then reopens so the flash mode and the code-11 notification reflect the
		// new value.
		recording=!recording;
		openCamera();
	}


	
	/**
	 * カメラをセットアップする
	 * 
	 * @return	セットアップできた場合true
	 */
	@SuppressWarnings("unchecked")
	protected boolean setUpCameraOutputs(){
		updateRotation();
		
		CameraCharacteristics characteristics=null;
		// Needs initCamera to have filled cameraIds; frameCount picks the camera.
		String cameraId=(String)cameraIds.get(frameCount);
		CameraManager manager=(CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		
		try {
			AppLog.debug("プレビュー画像・撮影・表示サイズを決定する"+frameCount);
			characteristics=manager.getCameraCharacteristics(cameraId);
			
			// Sensor metrics are read only when the camera index changes, so reopening the same
			// camera keeps its zoom crop.
			if (lastCameraIndex==-100||frameCount!=lastCameraIndex){

				//  最大ズーム可能値
				maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
				
				// センサーのアクティブ領域
				Rect rect=characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

				// 有効範囲の大きさ
				sensorWidth = rect.width(); 
				sensorHeight = rect.height();
				// A 4000x3000 active array with maxZoom 4 gives a minimum crop of 1000x750.
				minWidth = (int) (sensorWidth/maxZoom);							// 最大ズーム時の幅
				minHeight = sensorHeight * minWidth /sensorWidth;				// 最大ズーム時の高さ
				frameIndex=0;
				
				cropRegion = new Rect(0, 0, sensorWidth, sensorHeight);
			}
			
			lastCameraIndex=frameCount;
			
			AppLog.debug("レクタングル"+cropRegion);
			AppLog.debug("ズームMAX："+maxZoom+"カメラセンサーW："+sensorWidth+"、カメラセンサーH："+sensorHeight+"最小W"+minWidth+"、最小H"+minHeight);
			AppLog.debug(cropRegion+"ズームMAX："+maxZoom+"カメラセンサーW："+sensorWidth+"、カメラセンサーH："+sensorHeight+"最小W"+minWidth+"、最小H"+minHeight);
			
		} catch (Exception e) {
			AppLog.debug(e.getMessage());
		}
		
		int faceValue=0;
		mirrored = false;
		
		if (characteristics!=null){
			// A front lens makes the preview mirrored.
			faceValue = characteristics.get(CameraCharacteristics.LENS_FACING);
			if (faceValue == CameraCharacteristics.LENS_FACING_FRONT) {
				mirrored = true;
			}
			
			sensorOrientation=characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		}
		else{
			sensorOrientation=0;
		}
		
		StreamConfigurationMap map=getStreamConfigurationMap(cameraId);
		
		// The view size is the fallback when no configuration map is available.
		int selectedWidth=viewWidth;
		int selectedHeight=viewHeight;
		Size largest,showSize;
		
		if (map!=null){
			// 静止画取得の場合の最大サイズと比の合うサイズを取得
			largest=chooseLargestSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)));
			selectedWidth=largest.getWidth();
			selectedHeight=largest.getHeight();
			
			// プレビュー表示と1:1対応のサイズ算出
			List list=null;
			
			// Video mode chooses among MediaRecorder sizes, photo mode among SurfaceTexture sizes.
			if (keepAspect){
				list=Arrays.asList(map.getOutputSizes(MediaRecorder.class));	
			}
			else{
				list=Arrays.asList(map.getOutputSizes(SurfaceTexture.class));
			}
			
			showSize=chooseOptimalSize(list, largest);

			previewWidth=showSize.getWidth();
			previewHeight=showSize.getHeight();
		}
		else{
			// 取得できない場合は表示サイズを使用する
			previewWidth=selectedWidth;
			previewHeight=selectedHeight;
		}
		
		if (!keepAspect){
			// Photo mode holds one JPEG image at the still size, delivered on the background
			// handler.
			imageReader = ImageReader.newInstance(selectedWidth, selectedHeight, ImageFormat.JPEG, 1);
			imageReader.setOnImageAvailableListener(imageListener, backgroundHandler);
		}
		else{
			if (recorder==null){
				videoFile=createOutputFile(new VideoSourceConfigurator(this));
				// Failed recorder preparation deletes the file, reports code 9 and returns false,
				// so no camera is opened.
				if (!prepareRecorder()){
					videoFile.delete();
					videoFile=null;
					releaseRecorder();
					notifyListener(9,"録画機能は使用できません。");
					return false;
				}
			}
		}
		
		// テクスチャサイズ・写真サイズをプレビューサイズに設定
		pictureWidth=previewWidth;
		pictureHeight=previewHeight;
			
		// 画面サイズ調整
		computeSizes();
			
		// テクスチャサイズをサーフェス変更
		RelativeLayout.LayoutParams transformParams=new RelativeLayout.LayoutParams(scaledWidth,scaledHeight);
		transformParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		AppLog.debug("テキスチャw"+scaledWidth+"h"+scaledHeight);
		
		int dstWidth=scaledWidth;
		int dstHeight=scaledHeight;
		
		// Ratios are height over width; the view is sized to cover the whole layout, with overflow
		// hidden by negative margins.
		float previewRatio=(float)dstHeight/dstWidth;
		
		int layoutWidth=previewLayout.getWidth();
		int layoutHeight=previewLayout.getHeight();
		
		float screenRatio=(float)layoutHeight/layoutWidth;
		
		AppLog.debug("@@@@@カメラ:レイアウト変更"+dstWidth+"w"+dstHeight+"h"+previewRatio+"asp");
		AppLog.debug("@@@@@カメラ:レイアウトベース変更"+layoutWidth+"w"+layoutHeight+"h"+screenRatio+"asp");
		
		// Taller preview: 1080x1920 in a 1080x1800 layout gives height 1920 and margins of -60 top
		// and bottom.
		if (previewRatio>screenRatio) {
			dstHeight=(int)(layoutWidth*previewRatio);
			AppLog.debug("@@@@@カメラ:縦長画像"+layoutWidth+"w"+dstHeight+"h");
			transformParams=new RelativeLayout.LayoutParams(layoutWidth,dstHeight);
			transformParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			int margin=(dstHeight-layoutHeight)/2;
			transformParams.setMargins(0, -margin, 0, -margin);
		}
		else {
			// Wider preview: 1080x1440 in a 1080x1800 layout gives width 1350 and margins of -135
			// left and right.
			dstWidth=scaledWidth*layoutHeight/scaledHeight;
			AppLog.debug("@@@@@カメラ:横長画像"+dstWidth+"w"+layoutHeight+"h");
			transformParams=new RelativeLayout.LayoutParams(dstWidth,layoutHeight);
			transformParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			int margin=(dstWidth-layoutWidth)/2;
			transformParams.setMargins(-margin, 0, -margin, 0);
		}
		
		previewView.setLayoutParams(transformParams);
		// State 1 lets CameraZoomListener pass pinch gestures to applyZoom.
		setState(1);
		
		return true;
	}
	
	protected boolean hasFlash(){
		CameraManager manager=(CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
		CameraCharacteristics characteristics=null;
		
		try{
			characteristics=manager.getCameraCharacteristics((String)cameraIds.get(frameCount));
		}
		catch(CameraAccessException|IllegalArgumentException e){
			;
		}
		// Flash availability of the current camera; a failed lookup gives false.
		return characteristics == null?false:characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
	}


}
