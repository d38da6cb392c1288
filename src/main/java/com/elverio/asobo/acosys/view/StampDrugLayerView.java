/*
 * Holds a stamp being placed over the photo and lets the user drag it, with three 30 dp buttons
 * tracking its corners. rotateButton sits at the bottom right, okButton at the top right, and
 * deleteButton at the top left, hidden for the logo. bindStamp attaches a stamp layout and places
 * the buttons, and touch moves shift the stamp and buttons together inside the container.
 * rotateStamp turns the stamp a quarter turn, swapping its sides around the centre and shrinking
 * it if it no longer fits. The turn count lives in the stamp layout's id, so it survives
 * rebinding.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.BitmapDecoder;
import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

public class StampDrugLayerView extends RelativeLayout{

	private Context context = null;
	private ScaleGestureDetector scaleDetector = null;

	/**
	 * Raw screen coordinates of the previous touch event; each move is measured from these.
	 */
	private int lastX = 0;
	private int lastY = 0;

	RelativeLayout stampLayout = null;
	ImageView stampImage = null;
	/**
	 * While true, touch events only feed the scale detector and never move the stamp.
	 */
	boolean zooming = false;
	/**
	 * Cleared on every touch down; while false, move events leave the stamp where it is.
	 */
	boolean dragEnabled = false;
	int stampWidth = 0;
	int stampHeight = 0;
	float pivotX = 0;
	float pivotY = 0;
	int touchStartX = 0;
	int touchStartY = 0;
	/**
	 * Taken from getRight and getBottom in onLayout; both stay 0 until the first layout.
	 */
	int containerWidth = 0;
	int containerHeight = 0;
	float density = 0;
	ImageView rotateButton = null;
	ImageView okButton = null;
	private Bitmap bitmap = null;
	ImageView deleteButton = null;
	private int rotation = 0;
	ActionListener actionListener = null;
	boolean active = false;
	float aspect = 0;
	private boolean isLogo = false;

	/**
	 * Clears dragEnabled and posts ResetDragRunnable 100 ms later on the calling thread's looper.
	 */
	final void resetDragAfterDelay() {
		this.dragEnabled = false;
		Handler h = new Handler();
		ResetDragRunnable r = new ResetDragRunnable(this);
		h.postDelayed(r, 100);
	}

	public StampDrugLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.initDetectors();
	}

	/**
	 * Example: rotation 3 goes to 4 and wraps to 0, which is then written back as the layout id.
	 */
	final void rotateStamp() {
		this.rotation++;
		if(this.rotation == 4) {
			this.rotation = 0;
		}
		stampLayout.setId(rotation);
		// The centre stays fixed while width and height swap. A 200 x 100 stamp at left 50, top 40
		// has its centre at (150, 90). It becomes 100 x 200 with left 100 and top -10, which the
		// check below moves to 0.
		int stampCenterX = stampLayout.getLeft() + this.stampWidth/2;
		int stampCenterY = stampLayout.getTop() + this.stampHeight/2;
		int wPoint = this.stampHeight;
		this.stampHeight = this.stampWidth;
		this.stampWidth = wPoint;
		// Height over width after the swap, shadowing the aspect field; it keeps the new shape
		// when the stamp is scaled down below.
		float aspect = (float)this.stampHeight / (float)this.stampWidth;
		RelativeLayout.LayoutParams stampParams =
			this.createLayoutParams(this.stampWidth, this.stampHeight);
		int stampTop = stampCenterY - (this.stampHeight/2);
		int stampLeft = stampCenterX - (this.stampWidth/2);
		int rightEdge =
			stampLeft + this.stampWidth + this.okButton.getWidth()/2;
		int buttomEdge = stampTop + this.stampHeight;
		//画面外にはみ出る場合には、画面に入るように修正する

		if(stampLeft < 0) {
			stampLeft = 0;
			AppLog.debug("左オーバー" + stampLeft);
		}
		if(stampTop < 0) {
			stampTop = 0;
			AppLog.debug("上オーバー" + stampTop);
		}
		// An overflow at the right (counting half the ok button) or at the bottom moves the stamp
		// back by that amount; these shifts run after the clamps at 0.
		if(rightEdge > this.containerWidth) {
			int over = rightEdge - containerWidth;
			stampLeft = stampLeft - over;
			AppLog.debug(stampLeft + "右オーバ" + over);
		}
		if(buttomEdge > this.containerHeight) {
			int over = buttomEdge - containerHeight;
			stampTop = stampTop - over;
			AppLog.debug("下オーバー" + buttomEdge);
		}

		//もし元のサイズがスタンプコンテナのサイズを超えている場合、
		//幅を高さに合わせるか、高さを幅に合わせる
		if(this.stampWidth > containerWidth) {
			// Example: in a 300 px wide container, a 400 x 200 stamp after the swap has aspect 0.5
			// and shrinks to 300 x 150 at left 0.
			this.stampWidth = containerWidth;
			this.stampHeight = (int)(this.stampWidth * aspect);
			stampParams =
				this.createLayoutParams(this.stampWidth, this.stampHeight);
			AppLog.debug("両サイドオーバー" + buttomEdge);
			stampLeft = 0;
		}
		// Runs after the width check, so a stamp too large both ways ends up bounded by the
		// height, with its width taken from the aspect.
		if(this.stampHeight > this.containerHeight) {
			this.stampHeight = this.containerHeight;
			this.stampWidth = (int)((float)this.stampHeight/aspect);
			stampParams =
				this.createLayoutParams(this.stampWidth, this.stampHeight);
			AppLog.debug("両高さオーバー" + buttomEdge);
			stampTop = 0;
		}
		stampParams.setMargins(stampLeft, stampTop, 0, 0);
		this.stampLayout.setLayoutParams(stampParams);
		//位置変換
		int rotLeft = 0;
		int rotTop = 0;
		int delLeft = 0;
		int delTop = 0;
		// The delete and ok buttons sit half a button up and to the left of the stamp's corner.
		// They sit flush at 0 when the stamp is within half a button of that edge.
		if(stampLeft < this.okButton.getHeight()/2) {
			rotLeft = 0;
			delLeft = 0;
		}else {
			rotLeft = stampLeft - this.rotateButton.getWidth()/2;
			delLeft = rotLeft;
		}
		if(stampTop < this.okButton.getHeight()/2) {
			rotTop = 0;
			delTop = 0;
		}else {
			rotTop = stampTop - this.rotateButton.getHeight()/2;
			delTop = rotTop;
		}
		int okLeft = 0;
		int okTop = 0;
		// When half an ok button would stick out past the right or bottom edge, the buttons are
		// pulled fully inside instead.
		if(stampLeft + this.stampWidth + this.okButton.getWidth()/2 >
			this.containerWidth) {
			okLeft = stampLeft + this.stampWidth - this.okButton.getWidth();
		}else {
			okLeft = stampLeft + this.stampWidth - this.okButton.getWidth()/2;
		}
		if(stampTop + this.stampHeight + this.okButton.getWidth()/2 >
			this.containerHeight) {
			okTop = this.containerHeight - this.okButton.getWidth();
		}else {
			okTop =
				stampTop + this.stampHeight - this.okButton.getWidth()/2;
		}

		// Button sizes are read back from the laid-out views, so the buttons must have been
		// measured before a rotation.
		RelativeLayout.LayoutParams rotateButtonParams =
			this.createLayoutParams(this.rotateButton.getWidth(),
			this.rotateButton.getHeight());
		rotateButtonParams.setMargins(okLeft, okTop, 0, 0);
		this.rotateButton.setLayoutParams(rotateButtonParams);

		RelativeLayout.LayoutParams okParams =
			this.createLayoutParams(this.okButton.getWidth(),
			this.okButton.getHeight());
		okParams.setMargins(okLeft, rotTop, 0, 0);
		this.okButton.setLayoutParams(okParams);

		RelativeLayout.LayoutParams deleteParams =
			this.createLayoutParams(this.deleteButton.getWidth(),
			this.deleteButton.getHeight());
		deleteParams.setMargins(delLeft, delTop, 0, 0);
		this.deleteButton.setLayoutParams(deleteParams);

		//画像自体も90度回転させ、回転後のサイズに合わせる
		Bitmap baseBitmap =
			((BitmapDrawable)this.stampImage.getDrawable()).getBitmap();
		// Each call rotates the bitmap currently shown, so turns build up on the image just as
		// they do on the counter.
		BitmapDecoder bd = new BitmapDecoder();
		this.bitmap = bd.rotateBitmap(baseBitmap, 90);
		this.stampImage.setScaleType(ImageView.ScaleType.FIT_XY);
		this.stampImage.setImageBitmap(this.bitmap);
		RelativeLayout.LayoutParams stampImageParams =
			this.createLayoutParams(this.stampWidth, this.stampHeight);
		this.stampImage.setLayoutParams(stampImageParams);

	}

	private void initDetectors() {
		this.scaleDetector =
			new ScaleGestureDetector(this.context, new StampScaleListener(this));
	}

	public RelativeLayout.LayoutParams createLayoutParams(int width,
		int height){
		return new RelativeLayout.LayoutParams(width, height);
	}

	public void bindStamp(RelativeLayout stampLayout, int srcWidth, int srcHeight,
		int lastX, int lastY, int containerWidth, int containerHeight) {
		this.stampLayout = stampLayout;
		this.aspect = (float)srcHeight / (float)srcWidth;
		//回転状態はレイアウトのIDで保持している
		this.rotation = this.stampLayout.getId();
		// -1 is View.NO_ID, an id that was never set, so a fresh stamp starts at 0 turns.
		if(this.rotation == -1) {
			this.rotation = 0;
		}
		AppLog.debug("現在の角度" + rotation);
		this.stampLayout.setId(rotation);
		this.stampImage = (ImageView)this.stampLayout.getChildAt(0);

		this.stampWidth = srcWidth;
		this.stampHeight = srcHeight;

		ScreenInfo sci = new ScreenInfo(this.getContext());
		this.density = sci.getDensity();
		// Buttons are 30 dp square: at density 2 that is 60 px, so half a button is 30 px.
		int buttonSize = (int)(30 * this.density);

		int rotLeft = 0;
		int rotTop = 0;
		int delLeft = 0;
		int delTop = 0;
		//ボタンは一度だけ生成する
		if(this.rotateButton == null) {
			this.rotateButton = new ImageView(this.context);
			this.addView(this.rotateButton);

			this.okButton = new ImageView(this.context);
			this.addView(this.okButton);

			this.deleteButton = new ImageView(this.context);
			this.addView(this.deleteButton);
		}

		// Example at density 2: lastX 20 is under 30, so the delete button sits at 0. lastX 100
		// puts it at 70, half a button left of the stamp.
		if(lastX < buttonSize/2) {
			rotLeft = 0;
			delLeft = 0;
		}else {
			rotLeft = lastX - buttonSize/2;
			delLeft = rotLeft;
		}
		if(lastY < buttonSize/2) {
			rotTop = 0;
			delTop = 0;
		}else {
			rotTop = lastY - buttonSize/2;
			delTop = rotTop;
		}
		int okLeft = 0;
		int okTop = 0;
		// If half a button would poke past the right edge, the right-side buttons are placed a
		// full button in from the stamp's right edge.
		if(lastX + this.stampWidth + buttonSize/2 > containerWidth) {
			okLeft = (int)lastX + this.stampWidth - buttonSize;
		}else {
			okLeft = (int)lastX + this.stampWidth - buttonSize/2;
		}

		// At the bottom edge, the rotate button is pinned one button up from the container bottom,
		// and the ok button is moved above it if the two would overlap. Otherwise the rotate
		// button stays at least one button height from the top.
		if(lastY + stampHeight + buttonSize/2 > containerHeight) {
			okTop = containerHeight - buttonSize;
			if(rotTop > containerHeight - buttonSize * 2) {
				rotTop = okTop - buttonSize;
			}
		}else {
			okTop = lastY + stampHeight - buttonSize/2;
			if(okTop < buttonSize) {
				okTop = buttonSize;
			}
		}

		RelativeLayout.LayoutParams rotateParams = null;
		this.rotateButton.setImageResource(R.drawable.selector_stamp_rotate);
		rotateParams =
			this.createLayoutParams((int)(30*this.density),
			(int)(30*this.density));
		rotateParams.setMargins(okLeft, okTop, 0, 0);
		this.rotateButton.setLayoutParams(rotateParams);
		// Listeners are replaced on every bind, while the button views are created only once.
		this.rotateButton.setOnClickListener(new RotateClickListener(this));


		RelativeLayout.LayoutParams okParams = null;
		this.okButton.setImageResource(R.drawable.selector_stamp_ok);
		okParams =
			this.createLayoutParams((int)(30*this.density), (int)(30*this.density));
		okParams.setMargins(okLeft, rotTop, 0, 0);
		this.okButton.setLayoutParams(okParams);
		this.okButton.setOnClickListener(new ConfirmClickListener(this));

		RelativeLayout.LayoutParams deleteParams = null;
		this.deleteButton.setImageResource(R.drawable.selector_stamp_delete);
		deleteParams =
			this.createLayoutParams((int)(30*this.density),
			(int)(30*this.density));
		deleteParams.setMargins(delLeft, delTop, 0, 0);
		this.deleteButton.setLayoutParams(deleteParams);
		this.deleteButton.setOnClickListener(new DeleteClickListener(this));
		// An ImageView id of 0 marks the logo, whose delete button is hidden.
		isLogo = ((ImageView)this.stampLayout.getChildAt(0)).getId() == 0;
		AppLog.debug("ロゴのID" + isLogo);
		if(isLogo) {
			this.deleteButton.setVisibility(View.INVISIBLE);
		}else {
			this.deleteButton.setVisibility(View.VISIBLE);
		}

	}




	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		this.containerWidth = this.getRight();
		this.containerHeight = this.getBottom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches are swallowed until the first layout has set the container size.
		if(this.containerWidth == 0) {
			return(true);
		}
		this.scaleDetector.onTouchEvent(event);
		if(this.zooming){
			return true;
		}
		// Raw screen coordinates keep the deltas consistent while the views move under the finger.
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.resetDragAfterDelay();
			this.lastX = x;
			this.lastY = y;
			break;

		case MotionEvent.ACTION_MOVE:
			if(this.dragEnabled){
				int offsetX = x - this.lastX;
				int offsetY = y - this.lastY;
				// Example: a move from x 300 to 310 with the stamp at left 40 gives newLeft 50.
				// The result is then kept inside the container, with the right and bottom clamps
				// applied last.
				int newLeft = stampLayout.getLeft() + offsetX;
				int newTop = stampLayout.getTop() + offsetY;
				if(newLeft < 0) {
					newLeft = 0;
				}
				if(newTop < 0) {
					newTop = 0;
				}
				if(newLeft + stampLayout.getWidth() > containerWidth) {
					newLeft = containerWidth - stampLayout.getWidth();
				}
				if(newTop + stampLayout.getHeight() > containerHeight) {
					newTop = containerHeight - stampLayout.getHeight();
				}

				int rotLeft = 0;
				int rotTop = 0;
				int delLeft = 0;
				int delTop = 0;
				if(newLeft < this.okButton.getHeight()/2) {
					rotLeft = 0;
					delLeft = 0;
				}else {
					rotLeft = newLeft - this.rotateButton.getWidth()/2;
					delLeft = rotLeft;
				}
				if(newTop < this.okButton.getHeight()/2) {
					rotTop = 0;
					delTop = 0;
				}else {
					rotTop = newTop - this.rotateButton.getHeight()/2;
					delTop = rotTop;
				}
				int okLeft = 0;
				int okTop = 0;
				if(newLeft + this.stampLayout.getWidth() + this.okButton.getWidth()/2 >
					containerWidth) {
					okLeft = containerWidth - this.okButton.getWidth();
				}else {
					okLeft = newLeft + this.stampLayout.getWidth() - this.okButton.getWidth()/2;
				}
				// The ok button uses its own copy of the left position. The adjustments below keep
				// the ok button above the bottom with room for the rotate button, keep the rotate
				// button at least one button down from the top, keep the ok button clear of the
				// delete button's width, and keep the delete button one button width in from the
				// right.
				int confirmLeft = okLeft;
				if(newTop + this.stampLayout.getHeight() + this.okButton.getWidth()/2
				> this.containerHeight) {
					okTop =
						this.containerHeight - this.okButton.getWidth();
				}else {
					okTop =
						newTop + this.stampLayout.getHeight() - this.okButton.getWidth()/2;
				}

				//ボタンの位置調整
				if(rotTop + this.okButton.getHeight() >
					this.containerHeight - this.okButton.getHeight()) {
					rotTop = containerHeight - this.okButton.getHeight() * 2;
				}
				if(okTop < this.okButton.getHeight()) {
					okTop = this.okButton.getHeight();
				}
				if(confirmLeft < deleteButton.getWidth()) {
					confirmLeft = deleteButton.getWidth();
				}
				if(delLeft + deleteButton.getWidth() >
					containerWidth - okButton.getWidth()) {
					delLeft =
						containerWidth - deleteButton.getWidth() * 2;
				}

				// Positions are set with layout() directly, so the layout params keep their old
				// margins.
				stampLayout.layout(newLeft, newTop, newLeft +
					stampLayout.getWidth(), newTop +
					stampLayout.getHeight());
				rotateButton.layout(okLeft, okTop, okLeft +
					this.rotateButton.getWidth(), okTop +
					this.rotateButton.getHeight());
				okButton.layout(confirmLeft, rotTop, confirmLeft +
					this.okButton.getWidth(), rotTop +
					this.okButton.getHeight());
				deleteButton.layout(delLeft, delTop, delLeft +
					this.deleteButton.getWidth(), delTop +
					this.deleteButton.getHeight());
				}
				break;
		}
		// Updated after every event, including ignored moves, so the next delta starts from the
		// latest finger position.
		this.lastX = x;
		this.lastY = y;

		return true;
	}

	public void setStampTapListener(ActionListener listener) {
		actionListener = listener;
	}
}
