package com.elverio.asobo.acosys.view;

import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.elverio.util.AppLog;

/**
 * Pinch-resizes the stamp frame around the centre captured at gesture start. Bounds are clamped to
 * maxWidth/maxHeight and a 30dp minimum side. During the gesture, layout() is called directly, and
 * layout params are rebuilt at the end.
 */
class StampScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
	final StampDrugLayerView owner;

	StampScaleListener(StampDrugLayerView stampDrugLayerView) {
		owner = stampDrugLayerView;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		owner.scaling = true;
		float factor = detector.getScaleFactor();

		// The size is baseWidth/baseHeight times the detector's factor. The base changes only in
		// onScaleEnd.
		float w = owner.baseWidth * factor;
		float h = owner.baseHeight * factor;
		// 新しい起点
		int newLeft = (int) (owner.centerX - w / 2);
		int newTop = (int) (owner.centerY - h / 2);
		// aspectRatio is height over width here. For example, maxWidth 400 and ratio 1.5 clamp the
		// size to 400 by 600.
		if (w > owner.maxWidth) {

			w = owner.maxWidth;
			h = w * owner.aspectRatio;
			newTop = (int) (owner.centerY - h / 2);
			AppLog.debug("横マックスtop" + newTop + "left0" + "w" + w
					+ "h" + h);
			newLeft = 0;
			owner.sizeLimited = true;
		}
		if (h > owner.maxHeight) {

			h = owner.maxHeight;
			w = h / owner.aspectRatio;
			newLeft = (int) (owner.centerX - w / 2);
			AppLog.debug("縦マックスtop0left" + newLeft + "w" + w
					+ "h" + h);
			newTop = 0;
			owner.sizeLimited = true;
		}

		// The shorter side is the one checked against the minimum size.
		float l = Math.min(w, h);

		// These edge clamps push the frame back inside and move the stored centre with it, so
		// later events in the same gesture keep the shifted centre.
		if (newLeft < 0) {
			newLeft = 0;
			owner.centerX = (int) (w / 2);
		}
		if (newLeft + w > owner.maxWidth) {
			newLeft = (int) (owner.maxWidth - w);
			owner.centerX = (int) (newLeft + w / 2);
		}
		if (newTop < 0) {
			newTop = 0;
			owner.centerY = (int) (h / 2);
		}
		if (newTop + h > owner.maxHeight) {
			newTop = (int) (owner.maxHeight - h);
			owner.centerY = (int) (newTop + h / 2);
		}
		// Below 30dp on the shorter side (60 px at density 2), the size reverts to the last
		// applied size, kept around the new centre.
		if (l < 30 * owner.density) {
			// 最小サイズに拡大制御
			w = owner.currentWidth;
			h = owner.currentHeight;
			newLeft = (int) (owner.centerX - w / 2);
			newTop = (int) (owner.centerY - h / 2);

		}
		// sizeLimited is reset after every event, so only the event that hit a maximum skips the
		// layout.
		if (!owner.sizeLimited) {
			owner.stampFrame.layout(newLeft, newTop, (int) w + newLeft,
					(int) h + newTop);
			owner.stampImage.layout(0, 0, (int) w, (int) h);
			owner.currentWidth = w;
			owner.currentHeight = h;
			// 各ボタン移動
			int stampBtnTop = newTop;
			int stampBtnLeft = newLeft;
			int deleteBtnTop = 0;
			int deleteBtnLeft = 0;
			int rotateBtnTop = 0;
			int rotateBtnLeft = 0;
			// 拡大判定
			if (stampBtnLeft < owner.stampButton
					.getHeight() / 2) {
				rotateBtnLeft = 0;

			} else {
				rotateBtnLeft = stampBtnLeft - owner.deleteButton.getWidth()/ 2;

			}

			if (stampBtnTop < owner.stampButton.getHeight() / 2) {
				rotateBtnTop = 0;
				deleteBtnTop = 0;

			} else {
				rotateBtnTop = stampBtnTop - owner.deleteButton.getHeight() / 2;
				deleteBtnTop = rotateBtnTop;

			}

			// 縮小判定
			if (stampBtnLeft + w
					+ owner.stampButton.getWidth() / 2 > owner.maxWidth) {
				stampBtnLeft = (int) (owner.maxWidth - owner.stampButton
						.getWidth());
				deleteBtnLeft = stampBtnLeft;

			} else {
				stampBtnLeft = (int) (stampBtnLeft + w - owner.stampButton
						.getWidth() / 2);
				deleteBtnLeft = stampBtnLeft;

			}
			if (stampBtnTop + h
					+ owner.stampButton.getWidth() / 2 > owner.maxHeight) {
				stampBtnTop = (int) (owner.maxHeight - owner.stampButton
						.getWidth());
			} else {
				stampBtnTop = (int) (stampBtnTop + h - owner.stampButton
						.getWidth() / 2);
			}
			// 各ボタン移動
			owner.deleteButton.layout(deleteBtnLeft, stampBtnTop,
					deleteBtnLeft + owner.deleteButton.getWidth(), stampBtnTop
					+ owner.deleteButton.getHeight());
			owner.stampButton.layout(stampBtnLeft, deleteBtnTop,
					stampBtnLeft + owner.stampButton.getWidth(),
					deleteBtnTop + owner.stampButton.getHeight());
			owner.rotateButton.layout(rotateBtnLeft, rotateBtnTop, rotateBtnLeft
					+ owner.rotateButton.getWidth(), rotateBtnTop
					+ owner.rotateButton.getHeight());

		}
		owner.sizeLimited = false;
		return super.onScale(detector);

	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// The centre is taken once per gesture from the frame's current bounds, using integer
		// division.
		owner.centerX = owner.stampFrame.getLeft() + owner.stampFrame.getWidth()/2;
		owner.centerY = owner.stampFrame.getTop() + owner.stampFrame.getHeight()/2;
		return super.onScaleBegin(detector);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);
		owner.scaling = false;
		// The next gesture scales from the final size. Layout params are rebuilt from the current
		// bounds so that the parent's next layout pass keeps what layout() set rather than
		// resetting it.
		owner.baseWidth = owner.stampFrame.getWidth();
		owner.baseHeight = owner.stampFrame.getHeight();
		RelativeLayout.LayoutParams params = owner.makeLayoutParams( owner.baseWidth,  owner.baseHeight);
		params.setMargins(owner.stampFrame.getLeft(),owner.stampFrame.getTop(), 0, 0);
		owner.stampFrame.setLayoutParams(params);

		RelativeLayout.LayoutParams paramsV = owner.makeLayoutParams(owner.baseWidth,owner.baseHeight);
		owner.stampImage.setLayoutParams(paramsV);
		
		RelativeLayout.LayoutParams paramsDeleteBtn = owner.makeLayoutParams(owner.deleteButton.getWidth(),owner.deleteButton.getHeight());
		paramsDeleteBtn.setMargins(owner.deleteButton.getLeft(),owner.deleteButton.getTop(), 0, 0);
		owner.deleteButton.setLayoutParams(paramsDeleteBtn);
		
		RelativeLayout.LayoutParams paramsStampBtn = owner.makeLayoutParams(owner.stampButton.getWidth(),owner.stampButton.getHeight());
		paramsStampBtn.setMargins(owner.stampButton.getLeft(),owner.stampButton.getTop(), 0, 0);
		owner.stampButton.setLayoutParams(paramsStampBtn);
		
		RelativeLayout.LayoutParams paramsRotateBtn = owner.makeLayoutParams(owner.rotateButton.getWidth(),owner.rotateButton.getHeight());
		paramsRotateBtn.setMargins(owner.rotateButton.getLeft(),owner.rotateButton.getTop(), 0, 0);
		owner.rotateButton.setLayoutParams(paramsRotateBtn);
		owner.onScaleFinished();

	}
}
