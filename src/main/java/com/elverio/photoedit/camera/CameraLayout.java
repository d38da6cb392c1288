/*
 * Full-screen camera panel. It inflates camera_pnl_ui, wires every button to one
 * ButtonClickListener, and creates the recorder with a CameraEventListener that calls back into
 * the protected methods here. attachTo adds the panel to a parent and slides it up; when the slide
 * ends, the recorder is initialised at the panel size and the sensors start. Captures arrive
 * through showCapturedImage, which crops them to the preview's aspect ratio. slideOut's end
 * listener resets the recorder, detaches the panel, reports photo with code -1 and releases
 * resources; dismiss does the same at once without the callback.
 */
package com.elverio.photoedit.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.R;
import com.elverio.photoedit.loader.ScreenInfo;
import com.elverio.photoedit.view.PhotoDialogs;
import com.elverio.util.AppLog;

import java.io.File;
import java.util.List;

public class CameraLayout extends RelativeLayout{
	protected Context context;
	protected int horizontalMargin;
	protected RelativeLayout viewPanel;
	protected RelativeLayout basePanel;
	protected RelativeLayout capturePanel;
	protected ImageView captureImage;
	protected ImageView inoutButton;
	protected ImageView flashButton;
	protected ImageView cancelButton;
	protected ImageView shutterButton;
	protected ImageView retakeButton;
	protected ImageView editButton;
	protected ImageView uploadButton;

	protected SensorManager sensorManager;
	/**
	 * Set by startSensors and read by releaseResources to decide whether a listener must be
	 * unregistered.
	 */
	protected boolean magneticActive;
	protected boolean accelerometerActive;

	/**
	 * Comes from attachTo: 0 turns the capture panel black in state 4, and 1 is passed to the
	 * recorder's init as true.
	 */
	protected int cameraMode;
	protected ViewGroup parentView;
	protected BaseRecorder camera;
	//サンプリングした画像を格納する変数
	protected Bitmap photo;
	// 表示画面サイズ
	protected int viewWidth;
	/**
	 * Read from the parent in attachTo; CaptureStarter uses both sizes to initialise the recorder.
	 */
	protected int viewHeight;

	protected ResultCallback resultCallback;

	protected RelativeLayout focusView;
	/**
	 * Holds the screen density, so the focus square is 80 × density pixels.
	 */
	protected float focusSize;

	protected float sourceY;
	/**
	 * True for 2000 ms after an in/out tap; ResetInoutRunnable clears it.
	 */
	protected boolean inoutBusy;

	/**
	 * False for 2000 ms after a flash tap, which also blocks the shutter; ResetFlashRunnable sets
	 * it back.
	 */
	protected boolean flashReady = true;
	public PhotoDialogs uploader = null;

	/**
	 * Field initialisers run before the constructor body, so these listeners exist by the time the
	 * buttons are wired below.
	 */
	protected View.OnClickListener clickListener = new ButtonClickListener(this);
	protected SensorEventListener sensorListener = new SensorListener(this);
	protected ResultCallback cameraEventListener = new CameraEventListener(this);

	public CameraLayout(Context context) {
		this(context, null);
	}

	public CameraLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		this.horizontalMargin = 0;

		final LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.camera_pnl_ui, this);

		this.viewPanel = (RelativeLayout)root.findViewById(R.id.view_pnl);
		this.basePanel = (RelativeLayout)root.findViewById(R.id.base_pnl);
		this.capturePanel = (RelativeLayout)root.findViewById(R.id.cap_pnl);
		this.captureImage = (ImageView)root.findViewById(R.id.cap_image);
		this.inoutButton = (ImageView)root.findViewById(R.id.inout);
		this.inoutButton.setOnClickListener(clickListener);
		this.flashButton = (ImageView)root.findViewById(R.id.flash);
		this.flashButton.setOnClickListener(clickListener);
		this.cancelButton = (ImageView)root.findViewById(R.id.cancelbtn);
		this.cancelButton.setOnClickListener(clickListener);
		this.shutterButton = (ImageView)root.findViewById(R.id.shutterbtn);
		this.shutterButton.setOnClickListener(clickListener);
		this.retakeButton = (ImageView)root.findViewById(R.id.retakebtn);
		this.retakeButton.setOnClickListener(clickListener);
		this.editButton = (ImageView)root.findViewById(R.id.editbtn);
		this.editButton.setOnClickListener(clickListener);
		this.uploadButton = (ImageView)root.findViewById(R.id.uploadbtn);
		this.uploadButton.setOnClickListener(clickListener);

		// The captured image and the base panel stay hidden until a capture is shown.
		this.captureImage.setVisibility(GONE);
		this.basePanel.setVisibility(GONE);

		this.sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);

		this.camera = BaseRecorder.create(this.context, this.cameraEventListener);

		this.focusView = (RelativeLayout)LayoutInflater.from(this.context).inflate(R.layout.camera_focus, null);
		ScreenInfo info = new ScreenInfo(this.context);
		this.focusSize = info.getDensity();
		this.uploader = new PhotoDialogs(this.context);
		// The uploader gets a SaveConfirmListener of the same kind the upload button uses, so it
		// shares photo only on a positive choice.
		this.uploader.upload = new SaveConfirmListener((ButtonClickListener) this.clickListener);
	}

	protected Bitmap transformBitmap(Bitmap bitmap, Matrix matrix, int bitmapWidth, int bitmapHeight){
		return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
	}

	/**
	 * Moves the panel down by the screen height over 250 ms. Fill-after keeps it off-screen until
	 * HideAnimListener removes it from the parent.
	 */
	public void slideOut(){
		//ScreenInfoクラス参照することでディスプレイの幅・高さを取得できる
		ScreenInfo wh = new ScreenInfo(this.context);
		//set 上→下　スライドアニメーション
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f,
				0.0f, wh.getScreenHeight());
		//set アニメーション時間
		anim.setDuration(250);
		//Viewにアニメーションをセット
		this.setAnimation(anim);
		//アニメーションスタート
		this.startAnimation(anim);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		anim.setAnimationListener(new HideAnimListener(this));
	}

	/**
	 * The capture panel is transparent except in state 4 with cameraMode 0, where it turns black.
	 * State 1 passes 0, View.VISIBLE, to show the shutter row.
	 */
	protected void onStateChanged(int state){
		AppLog.debug(this.cameraMode + "@@@@カメラ状態変化に応じて、各Viewを制御する" + state);
		int colColor = Color.TRANSPARENT;
		switch(state){
			case 1:
			{
				this.setShutterBtnVisibility(0);
				break;
			}
			case 4:
			{
				if(this.cameraMode == 0){
					colColor = Color.BLACK;
				}
				break;
			}
		}
		this.capturePanel.setBackgroundColor(colColor);
	}

	protected void showCapturedImage(Bitmap bitmap){
		// カメラの向きによって回転
		if(bitmap != null){
			int iBitW = bitmap.getWidth();
			int iBitH = bitmap.getHeight();
			this.photo = transformBitmap(bitmap, this.camera.getMatrix(), iBitW, iBitH);
			AppLog.debug("@@@@撮影した画像を表示するw" + iBitW + "h" + iBitH);
		}
		// シャッター、フラッシュボタン以外を表示
		this.setShutterBtnVisibility(View.GONE);
		RelativeLayout retakes, uploads;
		retakes = (RelativeLayout)this.findViewById(R.id.retakes);
		uploads = (RelativeLayout)this.findViewById(R.id.uploads);
		// 本来の縦横のピクセル
		int iBitH = this.photo.getHeight();
		int iBitW = this.photo.getWidth();
		int iPrevH = this.viewPanel.getHeight();
		int iPrevW = this.viewPanel.getWidth();
		int iTopH = uploads.getHeight();
		int iBottomH = retakes.getHeight();
		int iMiddleH = iPrevH - iTopH - iBottomH;
		// 縦横アスペクト比
		float aspPrev = (float)iPrevH/(float)iPrevW;
		float aspBit= (float)iBitH/(float)iBitW;
		// True when the image is taller for its width than the preview. Either way, the crop below
		// keeps a centred region with the preview's aspect ratio.
		boolean isTatenaga = aspBit > aspPrev;
		int imgW = isTatenaga ? iPrevH*iBitW/iBitH : iPrevW;
		int imgH = isTatenaga ? iPrevH : iPrevW*iBitH/iBitW;
		// 実際の縮尺から画像縮尺に変換
		float scaleFromImageViewToBitmap = (float)iBitW / (float)iPrevW;
		int bitH = (int)((float)iPrevW * aspBit);
		int bitW = (int)((float)iPrevH / aspBit);
		int bitT = 0;
		int bitL = 0;
		int newBmpW;
		int newBmpH;
		float aspPrevToBit = 0;
		// Example: preview 1080×1920, image 1080×2400. The scale is 1 and bitH is 2400, so bitT =
		// (2400−1920)/2 = 240 and newBmpH = 1920. Rows 240 to 2159 are kept.
		if(isTatenaga){
			bitT = (int)((float)((bitH - iPrevH)/2) * scaleFromImageViewToBitmap);
			aspPrevToBit = (float)iBitW/(float)iPrevW;
			newBmpH = (int)((float)iPrevH * aspPrevToBit);
			newBmpW = iBitW;
		}else{
			bitL =(int)((float)((bitW - iPrevW)/2) / scaleFromImageViewToBitmap);
			aspPrevToBit = iBitH/iPrevH;
			float heightRatio = (float)iBitH/(float)iPrevH;
			newBmpW = (int)((float)iPrevW * heightRatio);
			bitL = (int)((float)((bitW - iPrevW)/2) * heightRatio);
			newBmpH = iBitH;
		}
		// 表示領域の高さを基準にした縮尺
		scaleFromImageViewToBitmap = (float)iBitH/(float)imgH;
		// 画面上の表示領域のY座標（Topから何ピクセル下にあるか）
		int imgT = (iPrevH-imgH)/2;
		// 画面上の表示領域の非表示部分高さ
		int imgHiddenH = iTopH - imgT;
		// 上記を本来の画像サイズに変換
		int scaledBitT = (int)(imgHiddenH*scaleFromImageViewToBitmap);
		scaledBitT = scaledBitT < 0 ? 0 : scaledBitT;
		int scaledBitH = (int)(iMiddleH*scaleFromImageViewToBitmap);
		scaledBitH = scaledBitH > iBitH ? iBitH : scaledBitH;

		int h = (int)((float)iPrevH * scaleFromImageViewToBitmap);
		int w = iPrevW;

		AppLog.debug("@@@@bitH:" + iBitH);
		AppLog.debug("@@@@bitW:" + iBitW);
		AppLog.debug("@@@@prevH:" + iPrevH);
		AppLog.debug("@@@@prevW:" + iPrevW);
		AppLog.debug("@@@@topH:" + iTopH);
		AppLog.debug("@@@@bottomH:" + iBottomH);
		AppLog.debug("@@@@middleH:" + iMiddleH);
		AppLog.debug("@@@@aspPrev:" + aspPrev);
		AppLog.debug("@@@@aspBit:" + aspBit);
		AppLog.debug("@@@@isTatenaga:" + isTatenaga);
		AppLog.debug("@@@@imgW:" + imgW);
		AppLog.debug("@@@@imgH:" + imgH);
		AppLog.debug("@@@@scaleFromImageViewToBitmap:" + scaleFromImageViewToBitmap);
		AppLog.debug("@@@@imgT:" + imgT);
		AppLog.debug("@@@@imgHiddenH:" + imgHiddenH);
		AppLog.debug("@@@@scaledBitT:" + scaledBitT);
		AppLog.debug("@@@@scaledBitH:" + scaledBitH);
		AppLog.debug("@@@@h" + h);
		AppLog.debug("@@@@w" + w);
		AppLog.debug("@@@@top" + bitT);
		AppLog.debug("@@@@left" + bitL);
		AppLog.debug("@@@@aspPrevToBit" + aspPrevToBit);
		AppLog.debug("@@@@newBmpW" + newBmpW);
		AppLog.debug("@@@@newBmpH" + newBmpH);
		// Replaces photo with the cropped region; ButtonClickListener's edit branch later compares
		// it against the recorder's bitmap.
		this.photo = Bitmap.createBitmap(this.photo, bitL, bitT, newBmpW, newBmpH, null, true);
		this.captureImage.setImageBitmap(this.photo);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.captureImage.getLayoutParams();
		// The ImageView is sized to the whole preview panel, undoing the capture size set by
		// resizePreview.
		params.height = iPrevH;
		params.width = iPrevW;
		this.captureImage.setLayoutParams(params);
		this.captureImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Point serves as a pair: x of 1 shows the flash button, and y of 1 picks the flash-on icon,
	 * otherwise the off icon.
	 */
	protected void updateFlashIcon(Point mode){
		boolean isCamera = mode.x == 1;
		boolean isFlashOn = mode.y == 1;

		if (isCamera) {
			this.flashButton.setVisibility(VISIBLE);
		}else{
			this.flashButton.setVisibility(GONE);
		}

		if(isFlashOn){
			this.flashButton.setImageResource(R.drawable.icon_flash_on);
		}else{
			this.flashButton.setImageResource(R.drawable.icon_flash_off);
		}
	}

	/**
	 * Parent sizes are read when this is called, so the parent should already be laid out. The
	 * camera starts only when the slide-up animation ends, through CaptureAnimListener.
	 */
	public void attachTo(ViewGroup parentView, int sourceY, int cameraMode, ResultCallback callback){
		this.parentView = parentView;
		this.sourceY = sourceY;
		this.cameraMode = cameraMode;
		this.resultCallback = callback;
		// 画面の幅高さをインスタンス変数に
		this.viewHeight = this.parentView.getHeight();
		this.viewWidth = this.parentView.getWidth();
		AppLog.debug("@@@@@カメラ：画面高さm_iViewH" + this.viewHeight);
		AppLog.debug("@@@@@カメラ：画面幅m_iViewW" + this.viewWidth);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		this.parentView.addView(this, params);

		//ScreenInfoクラス参照することでディスプレイの幅・高さを取得できる
		ScreenInfo wh = new ScreenInfo(this.context);
		//set 下→上　スライドアニメーション
		TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f,
				wh.getScreenHeight(), 0.0f);
		//set アニメーション時間
		anim.setDuration(250);
		//Viewにアニメーションをセット
		this.setAnimation(anim);
		//アニメーションスタート
		this.startAnimation(anim);
		anim.setAnimationListener(new CaptureAnimListener(this));
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap; its OK button only closes it.
	 */
	protected void showAlert(String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.context);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);
		alertDialog.setPositiveButton("OK", null);
		alertDialog.show();
	}

	/**
	 * Tears down at once without animation and without calling resultCallback, unlike the path
	 * through slideOut.
	 */
	public void dismiss(){
		this.camera.reset();
		this.parentView.removeView(this);
		this.releaseResources();
	}

	protected void releaseResources(){
		// 画像があったら解放
		if(this.photo != null){
			this.photo = null;
		}
		// センサーのリスナー解除
		if(this.magneticActive || this.accelerometerActive){
			// A single unregister call removes this listener from every sensor startSensors
			// registered it with.
			this.sensorManager.unregisterListener(this.sensorListener);
			this.magneticActive = false;
			this.accelerometerActive = false;
		}
		((Activity) this.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// ボタンイベントの紐づけ解除
		this.captureImage.setImageDrawable(null);
		this.shutterButton.setOnClickListener(null);
		this.cancelButton.setOnClickListener(null);
		this.flashButton.setOnClickListener(null);
		this.inoutButton.setOnClickListener(null);
		this.retakeButton.setOnClickListener(null);
		this.editButton.setOnClickListener(null);
		this.uploadButton.setOnClickListener(null);

		// Deletes the top-level entries of the temp folder on external storage. File.delete fails
		// on any non-empty subdirectory, so such folders stay.
		String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "temp";
		File dir = new File(path);
		File[] files = dir.listFiles();
		if(files != null && files.length > 0){
			for(File file: files){
				file.delete();
			}
		}
	}

	/**
	 * The keep-screen-on flag set here is cleared again in releaseResources.
	 */
	protected void startSensors(){
		// 画面を点灯したままにする
		((Activity) this.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 磁気センサーと加速度センサーのリスナー登録
		List<Sensor> sensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL);
		// Registers for every magnetic-field and accelerometer sensor in the list and sets the
		// matching flag.
		for(Sensor sensor : sensors){
			if(sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD){
				this.sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
				this.magneticActive = true;
			}else if(sensor.getType() == Sensor.TYPE_ACCELEROMETER){
				this.sensorManager.registerListener(this.sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
				this.accelerometerActive = true;
			}
		}
		this.camera.start();
	}

	protected void removeFocusView(){
		this.viewPanel.removeView(this.focusView);
	}

	protected void showFocusView(){
		// Example: at density 2.0 the focus square is 160×160 px, centred in the view panel, with
		// its frame hidden.
		int size = (int)(80 * this.focusSize);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		((RelativeLayout)this.focusView.findViewById(R.id.focus_frame)).setVisibility(View.INVISIBLE);
		this.viewPanel.addView(this.focusView, params);
		// Recording begins only after the focus view is on screen. A later capture event removes
		// the view.
		this.camera.beginRecording();
	}

	protected void resizePreview(){
		// 撮影サイズで画像欄を中央に配置
		final int iShootW = this.camera.getSize(false);
		final int iShootH = this.camera.getSize(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iShootW, iShootH);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		AppLog.debug("@@@@@カメラレイアウトサブビュー" + iShootW + iShootH);
		this.captureImage.setLayoutParams(params);
	}

	/**
	 * Unlike closeCamera, this also resumes the recorder before sliding out.
	 */
	protected void onCancel(){
		((BrowserActivity)this.context).setWebViewVisibility(View.VISIBLE);
		// カメラ再開
		this.camera.resume();
		this.slideOut();
	}

	public void closeCamera(){
		this.slideOut();
		((BrowserActivity)this.context).setWebViewVisibility(View.VISIBLE);
	}

	public void uploadPhoto(){
		if(this.uploader != null){
			this.uploader.startUpload();
		}
	}

	/**
	 * Shows the shutter and flash rows with the given value and sets the retake and upload rows
	 * the other way. VISIBLE gives INVISIBLE, and GONE gives VISIBLE. The in/out icon is hidden
	 * whenever the shutter row shows while the recorder is inactive.
	 */
	protected void setShutterBtnVisibility(int visible){
		int reverseVisibility = visible == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
		((RelativeLayout) this.findViewById(R.id.shutters)).setVisibility(visible);
		((RelativeLayout) this.findViewById(R.id.flashes)).setVisibility(visible);
		if(visible == View.VISIBLE && !this.camera.isActive()){
			((ImageView) this.findViewById(R.id.inout)).setVisibility(View.INVISIBLE);
		}
		((RelativeLayout) this.findViewById(R.id.retakes)).setVisibility(reverseVisibility);
		((RelativeLayout)this.findViewById(R.id.uploads)).setVisibility(reverseVisibility);
	}
}
