/*
 * A container that shows one bitmap fitted to the screen width and to the content height minus 44
 * dp. The user can pan and zoom the picture (status 1) or drag and pinch a rectangular (2) or
 * circular (3) crop frame, and then crop. onTouchEvent sends every event to a pinch detector and a
 * double-tap detector and handles one-finger drags itself. The listener classes read and write
 * this view's package-private size, position and status fields directly. Construction runs init,
 * then setPicture, then setGestureObject(1), then creates the detectors. setGestureObject(2 or 3)
 * and detachViews need the parent to be a RelativeLayout, because the buttons are added to that
 * parent.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elverio.util.AppLog;
import com.elverio.asobo.acosys.text.BitmapDecoder;
import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.browser.R;

public class ImageCropView extends RelativeLayout {
	public Context context = null;

	//直前のタッチ座標
	private int lastTouchX;
	private int lastTouchY;

	//ジェスチャーリスナー
	private ScaleGestureDetector scaleDetector = null;
	private GestureDetector gestureDetector = null;
	OnTapListener tapListener;

	//写真変形用
	View activeView = null;
	/**
	 * Size and position from the previous pinch event, used for pivot shifting and for undoing a
	 * rejected size.
	 */
	float prevWidth;
	float prevHeight;
	float scaledWidth;
	float scaledHeight;
	int prevLeft;
	int prevTop;
	private int toggleTop;
	private int toggleLeft;
	private int confirmTop;
	private int confirmLeft;
	/**
	 * Centre of the crop frame in this view's coordinates, kept during a frame pinch.
	 */
	int centerX = 0;
	int centerY = 0;
	/**
	 * Size at the start of a pinch; the cumulative scale factor multiplies these.
	 */
	int baseWidth = 0;
	int baseHeight = 0;
	boolean scaling = false;
	/**
	 * False from each touch-down or pinch end until DelayedTouchEnabler runs 100 ms later; drag
	 * moves are ignored while it is false.
	 */
	boolean touchReady = false;

	private Bitmap trimBitmap = null;
	private BitmapDecoder transformer = null;
	private ImageView imageView = null;

	float density = 0;
	/**
	 * -1 until setGestureObject runs; 1 moves the picture, 2 the rectangle frame and 3 the circle
	 * frame.
	 */
	int status = -1;
	ImageView confirmButton = null;
	ImageView toggleButton = null;
	/**
	 * 1 keeps aspectRatio, 2 lets only the width change and 3 lets only the height change during a
	 * frame pinch.
	 */
	int scaleType = 1;

	private int screenWidth = 0;
	private int maxHeight = 0;
	private float screenAspect = 0;
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;
	private float bitmapAspect = 0;
	/**
	 * On-screen size of the picture after fitting; drags and pinches are clamped to it.
	 */
	int displayWidth = 0;
	int displayHeight = 0;
	/**
	 * Bitmap pixels per displayed pixel, used to map frame coordinates onto the bitmap.
	 */
	private float bitmapRatio = 0;

	private RelativeLayout cropFrame = null;
	/**
	 * Set when a pinch clamped the frame to the display, so that onScale skips its extra layout
	 * call.
	 */
	boolean layoutDone = false;	
	/**
	 * Height divided by width, held under scale type 1.
	 */
	float aspectRatio = 0;

	public ImageCropView(Context ctx, Bitmap bitmap) {
		super(ctx);
		init(ctx);
		setUI(bitmap);
	}

	/**
	 * ドラッグ・ピンチでのView配置
	 */
	final void placeActiveView(int left, int top, float width, float height) {
		layoutHandles(left, top);
		activeView.layout(left, top, left + (int)width, top + (int)height);
	}

	/**
	 * コンストラクタ下請け
	 */
	private void init(Context ctx) {
		context = ctx;
		transformer = new BitmapDecoder(context);
		ScreenInfo windowSize = new ScreenInfo(getContext());
		density = windowSize.getDensity();
		screenWidth = windowSize.getScreenWidth();
		// The available height is the content height minus a 44 dp strip. At density 2 that strip
		// is 88 px.
		maxHeight = windowSize.getContentHeight()
				 - (int)(44 * density);
		screenAspect = (float)maxHeight / (float)screenWidth;
		AppLog.debug("写真コンテナサイズ" + screenWidth + "w" + maxHeight + "h"
				+ screenAspect + "aspect");
	}

	/**
	 * ハンドルのレイアウト
	 */
	private void layoutHandles(int left, int top) {
		// The toggle is centred on the frame's top-left corner and the confirm button on its
		// top-right corner. Each is clamped so it stays at or right of 0, at or below 0, and
		// inside displayWidth.
		if (left < toggleButton.getWidth() / 2)
			toggleLeft = 0;
		else
			toggleLeft = left - toggleButton.getWidth() / 2;

		if (top < toggleButton.getHeight() / 2) {
			toggleTop = 0;
			confirmTop = toggleTop;
		} else {
			toggleTop = top - toggleButton.getHeight() / 2;
			confirmTop = toggleTop;
			}
		if (left + activeView.getWidth() + confirmButton.getWidth() / 2 > displayWidth)
			confirmLeft = displayWidth - confirmButton.getWidth();
		else
			confirmLeft = left + activeView.getWidth() -confirmButton.getWidth() / 2;
		confirmButton.layout(confirmLeft, confirmTop,
				confirmLeft + confirmButton.getWidth(),
				confirmTop + confirmButton.getHeight());
		// The toggle's bounds use the confirm button's size; setGestureObject gives both buttons
		// the same 40 dp square.
		toggleButton.layout(toggleLeft, toggleTop,
				toggleLeft + confirmButton.getWidth(),
				toggleTop + confirmButton.getHeight());
	}

	/**
	 * タッチイベント独自遅延設定
	 */
	final void resetTouchDelay() {
		touchReady = false;
		// The Handler is bound to the calling thread's looper, so the flag is set back on that
		// thread.
		Handler handler = new Handler();
		handler.postDelayed(new DelayedTouchEnabler(this), 100);
	}

	/**
	 * 写真変形に伴うレイアウト更新
	 */
	private void updateLayouts() {
		int left = activeView.getLeft();
		int top = activeView.getTop();
		int buttonSize = confirmButton.getWidth();
		int oLeft = confirmButton.getLeft();
		int oTop = confirmButton.getTop();

		// Switching back to type 1 locks in the frame's current proportions.
		if (scaleType == 1)
			aspectRatio = (float)baseHeight / (float)baseWidth;

		// Copies the current laid-out positions into LayoutParams margins so they survive a
		// relayout. The toggle is centred horizontally on the frame's left edge.
		LayoutParams layoutPicture = newLayoutParams(baseWidth, baseHeight);
		layoutPicture.setMargins(left, top, 0 , 0);
		activeView.setLayoutParams(layoutPicture);

		LayoutParams layoutConfirm = newLayoutParams(buttonSize, buttonSize);
		layoutConfirm.setMargins(oLeft, oTop, 0, 0);
		confirmButton.setLayoutParams(layoutConfirm);

		LayoutParams layoutScaleType = newLayoutParams(buttonSize, buttonSize);
		layoutScaleType.setMargins(left - buttonSize / 2, oTop, 0, 0);
		toggleButton.setLayoutParams(layoutScaleType);
	}

	/**
	 * ピンチ・ダブルタップ検知リスナー定義
	 */
	private void initGestureDetectors() {
		gestureDetector = new GestureDetector(context, new DoubleTapListener(this));
		scaleDetector = new ScaleGestureDetector(context, new CropScaleListener(this));
	}
	/**
	 * 縦横比制御ボタン セットアップ
	 */
	final void setScaleTypeButton(boolean justLaidOut) {
		int res = 0;
		switch(scaleType) {
		case 1:
			res = R.drawable.btn_cross;
			break;
		case 2:
			res = R.drawable.btn_hzt;
			break;
		case 3:
			res = R.drawable.btn_vtl;
			break;
		default:
			break;
		}
		toggleButton.setImageResource(res);
		if (!justLaidOut)
			updateLayouts();
	}

	/**
	 * UI生成
	 */
	private void setUI(Bitmap bitmap) {
		// setPicture must come first, because status 1 needs imageView and the display sizes.
		setPicture(bitmap);
		setGestureObject(1);
		initGestureDetectors();
	}

	public LayoutParams newLayoutParams(int width, int height) {
		return new LayoutParams(width, height);
	}

	/**
	 * 写真を回転する
	 */
	public void rotateBitmap() {
		// The view is cleared before the old bitmap is recycled, so it never draws a recycled
		// bitmap. trimBitmap must not be null here.
		Bitmap working = transformer.rotate(trimBitmap, 90);
		imageView.setImageBitmap(null);
		trimBitmap.recycle();
		trimBitmap = null;
		setPicture(working);
	}

	/**
	 * 写真を切り出す
	 */
	public void trimImage(int cropType) {
		Bitmap working = null;
		switch(cropType) {
		case 1:
			// Turning the cache off and on forces a fresh capture of the view as it is currently
			// panned and zoomed; the capture is copied before the cache is recycled.
			setDrawingCacheEnabled(false);
			setDrawingCacheEnabled(true);
			Bitmap cache = getDrawingCache();
			working = Bitmap.createBitmap(cache);
			cache.recycle();
			break;
		case 2:
		case 3:
			// Frame coordinates map to bitmap pixels. Example: a 2000 px wide bitmap shown 1000 px
			// wide gives a ratio of 2, so a frame left of 100 becomes pixel 200.
			int pictureLeft = (int)(activeView.getLeft() * bitmapRatio);
			int pictureTop = (int)(activeView.getTop() * bitmapRatio);
			int pictureWidth = (int)(activeView.getWidth() * bitmapRatio);
			int pictureHeight = (int)(activeView.getHeight() * bitmapRatio);
			working = Bitmap.createBitmap(trimBitmap,
					pictureLeft, pictureTop, pictureWidth, pictureHeight, null, true);
			if (status == 3) {
				working = new BitmapDecoder().trimRound(working, 1);
				}
			// createBitmap can return the source itself when the region covers the whole bitmap,
			// so the source is recycled only when a new bitmap came back.
			if (working != trimBitmap)
				trimBitmap.recycle();
			trimBitmap = null;
			trimBitmap = working;
			break;
		default:
			break;
		}
		setPicture(working);
	}

	/**
	 * 写真を反転する
	 */
	public void flipBitmap() {
		Bitmap working = transformer.flip(trimBitmap);
		imageView.setImageBitmap(null);
		trimBitmap.recycle();
		trimBitmap = null;
		setPicture(working);
	}
	/**
	 * コントロール類表示・非表示
	 */
	public void setControlsVisibility(int visibilityFlag) {
		// The buttons exist only after setGestureObject(2 or 3), hence the null checks.
		if (activeView != null)
			activeView.setVisibility(visibilityFlag);
		if (confirmButton != null)
			confirmButton.setVisibility(visibilityFlag);
		if (toggleButton != null)
			toggleButton.setVisibility(visibilityFlag);
	}

	public void detachViews() {
		// The buttons were added to the parent, not to this view, so they are removed from it.
		RelativeLayout parent = (RelativeLayout)getParent();
		imageView.setImageBitmap(null);
		this.removeView(imageView);
		imageView = null;
		this.removeView(activeView);
		parent.removeView(confirmButton);
		parent.removeView(toggleButton);
		parent.removeView(this);
	}

	public int getStatus() {
		return status;
	}

	public Bitmap getTrimBitmap() {
		return trimBitmap;
	}

	/**
	 * タッチイベント制御
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see every event. One-finger drags are handled only when no pinch is in
		// progress.
		scaleDetector.onTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);

		if (!scaling) {
			int x = (int)ev.getRawX();
			int y = (int)ev.getRawY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				resetTouchDelay();
				lastTouchX = x;
				lastTouchY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// Status 1 keeps the picture covering the display area. Example: width 1500 and
				// displayWidth 1000 allow left between -500 and 0.
				if (touchReady) {
					int left = activeView.getLeft() + (x - lastTouchX);
					int top = activeView.getTop() + (y - lastTouchY);
					switch(status) {
					case 1:
						if (left > 0)
							left = 0;
						if (top > 0)
							top = 0;
						if (activeView.getWidth() + left < displayWidth)
							left = displayWidth - activeView.getWidth();
						if (activeView.getHeight() + top < displayHeight)
							top = displayHeight - activeView.getHeight();
						activeView.layout(left, top,
								left + activeView.getWidth(),
								top + activeView.getHeight());
						break;
					case 2:
					case 3:
						// Frames are kept fully inside the displayed picture, and the corner
						// buttons follow them.
						if (left < 0)
							left = 0;
						if (top < 0)
							top = 0;
						if (activeView.getWidth() + left > displayWidth)
							left = displayWidth - activeView.getWidth();
						if (activeView.getHeight() + top > displayHeight)
							top = displayHeight - activeView.getHeight();
						AppLog.debug("l" + activeView.getWidth());
						activeView.layout(left, top,
								left + activeView.getWidth(),
								top + activeView.getHeight());
						layoutHandles(left, top);
						break;
					default:
						break;
					}
				}
				break;

			default:
				break;
			}
			// Updated after every event, so each move adds only the distance since the last event.
			lastTouchX = x;
			lastTouchY = y;
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * ジェスチャーターゲット設定 (setUI内から呼び出し)
	 */
	public void setGestureObject(int action) {
		status = action; 
		RelativeLayout parent = (RelativeLayout)getParent();

		switch(action) {
		case 1:
			// Picture mode treats the fitted display size as the zoom base.
			activeView = imageView;
			activeView.setVisibility(VISIBLE);
			baseWidth = displayWidth;
			baseHeight = displayHeight;
			AppLog.debug("写真イメージ" + baseWidth + "w" + baseHeight + "h");
			break;
		case 2:
		case 3:
			Toast toast = Toast.makeText(context,
					getResources().getString(R.string.toast_pinch_out),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			// Each frame mode starts in type 1 with a centred frame at half the display size; the
			// circle uses the smaller side. Example: a 1000x800 display gives a 500x400 rectangle
			// or a 400x400 circle.
			scaleType = 1;
			aspectRatio = (float)baseHeight / (float)baseWidth;
			int cropFrameDrawable = 0;
			if (status == 2)
				cropFrameDrawable = R.drawable.area_rectangle;
			else
				cropFrameDrawable = R.drawable.area_circle;
			baseWidth = (int)(displayWidth * 0.5f);
			baseHeight = (int)(displayHeight * 0.5f);
			if (status == 3){
				baseWidth = Math.min(baseWidth, baseHeight);
			baseHeight = baseWidth;
			}
			LayoutParams layoutFrame = newLayoutParams(baseWidth, baseHeight);
			layoutFrame.addRule(CENTER_IN_PARENT);
			cropFrame.setBackgroundResource(cropFrameDrawable);
			cropFrame.setVisibility(VISIBLE);
			cropFrame.setLayoutParams(layoutFrame);
			cropFrame.bringToFront();
			activeView = cropFrame;
			LayoutParams layoutConfirm = newLayoutParams((int)(40 * density), (int)(40 * density));
			// These margins centre the 40 dp confirm button on the frame's top-right corner and
			// the toggle on its top-left. They rely on imageView already having its laid-out size.
			layoutConfirm.setMargins((imageView.getWidth() - baseWidth)/2 + baseWidth - (int)(40 * density) / 2,
									 (imageView.getHeight() - baseHeight)/2 - (int)(40 * density) / 2, 0, 0);
			// The buttons are created and added once, then reused on later calls.
			if (confirmButton == null) {
				confirmButton = new ImageView(context);
				confirmButton.setImageResource(R.drawable.btn_ok_circle);
				parent.addView(confirmButton);
				confirmButton.setOnClickListener(new CropConfirmClickListener(this));
			}
			confirmButton.setLayoutParams(layoutConfirm);
			LayoutParams layoutScalingToggle = newLayoutParams((int)(40 * density), (int)(40 * density));
			layoutScalingToggle.setMargins((imageView.getWidth() - baseWidth)/2 - (int)(40 * density) / 2,
					 (imageView.getHeight() - baseHeight)/2  - (int)(40 * density) / 2, 0, 0);
			if (toggleButton == null) {
				toggleButton = new ImageView(context);
				toggleButton.setImageResource(R.drawable.btn_cross);
				parent.addView(toggleButton);
				toggleButton.setOnClickListener(new ScaleTypeClickListener(this));
			}
			toggleButton.setLayoutParams(layoutScalingToggle);
			setControlsVisibility(VISIBLE);
			// The circle is always square, so the aspect toggle is hidden.
			if (status == 3)
				toggleButton.setVisibility(GONE);
			setScaleTypeButton(true);
			break;
		default:
			break;
		}
	}
	/**
	 * OnTapListener登録
	 */
	public void setOnTapListener(OnTapListener listener){
		tapListener=listener;
	}
	/**
	 * Replaces the shown bitmap and fits it inside screenWidth by maxHeight. Example: a 1080x1600
	 * area (aspect 1.48) and a 3000x4000 bitmap (aspect 1.33) give a 1080x1440 display and a
	 * bitmapRatio of about 2.78.
	 */
	public void setPicture(Bitmap getBitmap) {
		trimBitmap = getBitmap;
		if (imageView == null) {
			imageView = new ImageView(context);
			this.addView(imageView);
		}

		//1. まず写真を写真コンテナに合ったサイズで表示
		bitmapWidth = trimBitmap.getWidth();
		bitmapHeight = trimBitmap.getHeight();
		bitmapAspect = (float)bitmapHeight / (float)bitmapWidth;
		AppLog.debug("ビットマップサイズ" + bitmapWidth + "w" + bitmapHeight + "h");

		if (bitmapAspect >= screenAspect) {
			displayHeight = maxHeight;
			displayWidth = displayHeight * bitmapWidth / bitmapHeight;
		} else {
			displayWidth = screenWidth;
			displayHeight = displayWidth * bitmapHeight / bitmapWidth;	
		}

		bitmapRatio = (float)bitmapWidth / (float)displayWidth;
		AppLog.debug("写真サイズ" + displayWidth + "w" + displayHeight
				+ "h" + "Bitmap実寸と表示写真のサイズ比率" + bitmapRatio);

		LayoutParams layoutPicture = newLayoutParams(displayWidth, displayHeight);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setAdjustViewBounds(true);
		imageView.setImageBitmap(getBitmap);
		imageView.setLayoutParams(layoutPicture);
		// Added after the image view, so the frame draws on top of the picture.
		if (cropFrame == null) {
			cropFrame = new RelativeLayout(context);
			this.addView(cropFrame);
		}
	}
}
