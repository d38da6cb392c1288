/*
 * Pinch handler for StampDrugLayerView that works directly on the owner's fields. onScaleBegin
 * records the stamp centre. Each onScale derives a new frame from the base size, clamps it, and
 * lays out the stamp, its image and the delete, ok and rotate buttons with layout(). onScaleEnd
 * reads the result back as the new base size, turns the positions into layout params and calls
 * resetDragAfterDelay.
 */
package com.elverio.asobo.acosys.view;

import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.elverio.util.AppLog;

/**
 * Pinch-resizes the stamp frame around the centre captured at gesture start. Bounds are clamped to
 * containerWidth/containerHeight and a 30dp minimum side. During the gesture, layout() is called directly, and
 * layout params are rebuilt at the end.
 */
class StampScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
	final StampDrugLayerView owner;

	StampScaleListener(StampDrugLayerView stampDrugLayerView) {
		owner = stampDrugLayerView;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		owner.zooming = true;
		float factor = detector.getScaleFactor();

		// The size is stampWidth/stampHeight times the detector's factor. The base changes only in
		// onScaleEnd.
		float w = owner.stampWidth * factor;
		float h = owner.stampHeight * factor;
		// 新しい起点
		int newLeft = (int) (owner.touchStartX - w / 2);
		// With base 200 by 200, factor 1.5 and centre (250, 400), this gives a 300 by 300 frame at
		// left 100, top 250.
		int newTop = (int) (owner.touchStartY - h / 2);
		// aspect is height over width here. For example, containerWidth 400 and ratio 1.5 clamp the
		// size to 400 by 600.
		if (w > owner.containerWidth) {

			w = owner.containerWidth;
			h = w * owner.aspect;
			newTop = (int) (owner.touchStartY - h / 2);
			AppLog.debug("横マックスtop" + newTop + "left0" + "w" + w
					+ "h" + h);
			newLeft = 0;
			owner.active = true;
		}
		if (h > owner.containerHeight) {

			h = owner.containerHeight;
			w = h / owner.aspect;
			newLeft = (int) (owner.touchStartX - w / 2);
			AppLog.debug("縦マックスtop0left" + newLeft + "w" + w
					+ "h" + h);
			newTop = 0;
			owner.active = true;
		}

		float l = Math.min(w, h);

		if (newLeft < 0) {
			newLeft = 0;
			// The centre moves with the frame, so the rest of the gesture scales around the
			// shifted centre: w 300 at centre x 100 gives left -50, then 0, and the centre becomes
			// 150.
			owner.touchStartX = (int) (w / 2);
		}
		if (newLeft + w > owner.containerWidth) {
			// For example, container width 480, w 300 and left 250 overflow to 550, so left
			// becomes 180 and the centre 330.
			newLeft = (int) (owner.containerWidth - w);
			owner.touchStartX = (int) (newLeft + w / 2);
		}
		if (newTop < 0) {
			newTop = 0;
			owner.touchStartY = (int) (h / 2);
		}
		if (newTop + h > owner.containerHeight) {
			newTop = (int) (owner.containerHeight - h);
			owner.touchStartY = (int) (newTop + h / 2);
		}
		// At density 2 the minimum side is 60 px. Below it the frame falls back to pivotX and
		// pivotY, the size applied at the last laid-out event, recentred without rerunning the
		// edge clamps.
		if (l < 30 * owner.density) {
			// 最小サイズに拡大制御
			w = owner.pivotX;
			h = owner.pivotY;
			newLeft = (int) (owner.touchStartX - w / 2);
			newTop = (int) (owner.touchStartY - h / 2);

		}
		// active is reset after every event, so only the event that hit a maximum skips the
		// layout.
		if (!owner.active) {
			// layout() moves the views at once, but the next layout pass would reapply their
			// layout params, which is why onScaleEnd rewrites them.
			owner.stampLayout.layout(newLeft, newTop, (int) w + newLeft,
					(int) h + newTop);
			owner.stampImage.layout(0, 0, (int) w, (int) h);
			owner.pivotX = w;
			owner.pivotY = h;
			// 各ボタン移動
			int stampBtnTop = newTop;
			int stampBtnLeft = newLeft;
			int deleteBtnTop = 0;
			int deleteBtnLeft = 0;
			int rotateBtnTop = 0;
			int rotateBtnLeft = 0;
			// 拡大判定
			if (stampBtnLeft < owner.okButton
					.getHeight() / 2) {
				// Near the left edge, the delete button is pinned to 0 instead of hanging half
				// outside.
				rotateBtnLeft = 0;

			} else {
				rotateBtnLeft = stampBtnLeft - owner.deleteButton.getWidth()/ 2;

			}

			if (stampBtnTop < owner.okButton.getHeight() / 2) {
				rotateBtnTop = 0;
				deleteBtnTop = 0;

			} else {
				rotateBtnTop = stampBtnTop - owner.deleteButton.getHeight() / 2;
				deleteBtnTop = rotateBtnTop;

			}

			// 縮小判定
			if (stampBtnLeft + w
					+ owner.okButton.getWidth() / 2 > owner.containerWidth) {
				// Near the right edge, the ok and rotate buttons are pinned so their right side
				// meets the container.
				stampBtnLeft = (int) (owner.containerWidth - owner.okButton
						.getWidth());
				deleteBtnLeft = stampBtnLeft;

			} else {
				stampBtnLeft = (int) (stampBtnLeft + w - owner.okButton
						.getWidth() / 2);
				deleteBtnLeft = stampBtnLeft;

			}
			if (stampBtnTop + h
					+ owner.okButton.getWidth() / 2 > owner.containerHeight) {
				stampBtnTop = (int) (owner.containerHeight - owner.okButton
						.getWidth());
			} else {
				stampBtnTop = (int) (stampBtnTop + h - owner.okButton
						.getWidth() / 2);
			}
			// 各ボタン移動
			owner.rotateButton.layout(deleteBtnLeft, stampBtnTop,
					deleteBtnLeft + owner.rotateButton.getWidth(), stampBtnTop
					+ owner.rotateButton.getHeight());
			owner.okButton.layout(stampBtnLeft, deleteBtnTop,
					stampBtnLeft + owner.okButton.getWidth(),
					deleteBtnTop + owner.okButton.getHeight());
			owner.deleteButton.layout(rotateBtnLeft, rotateBtnTop, rotateBtnLeft
					+ owner.deleteButton.getWidth(), rotateBtnTop
					+ owner.deleteButton.getHeight());

		}
		owner.active = false;
		// SimpleOnScaleGestureListener returns false, so the detector keeps accumulating and the
		// factor stays relative to the span at gesture start, matching the fixed stampWidth base.
		return super.onScale(detector);

	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		owner.touchStartX = owner.stampLayout.getLeft() + owner.stampLayout.getWidth()/2;
		owner.touchStartY = owner.stampLayout.getTop() + owner.stampLayout.getHeight()/2;
		return super.onScaleBegin(detector);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		super.onScaleEnd(detector);
		owner.zooming = false;
		// The new base comes from the laid-out size, so events skipped at a maximum leave it
		// unchanged.
		owner.stampWidth = owner.stampLayout.getWidth();
		owner.stampHeight = owner.stampLayout.getHeight();
		RelativeLayout.LayoutParams params = owner.createLayoutParams( owner.stampWidth,  owner.stampHeight);
		// The margins reproduce the layout() position in the params, so later layout passes keep
		// it.
		params.setMargins(owner.stampLayout.getLeft(),owner.stampLayout.getTop(), 0, 0);
		owner.stampLayout.setLayoutParams(params);

		RelativeLayout.LayoutParams paramsV = owner.createLayoutParams(owner.stampWidth,owner.stampHeight);
		owner.stampImage.setLayoutParams(paramsV);
		
		RelativeLayout.LayoutParams paramsDeleteBtn = owner.createLayoutParams(owner.deleteButton.getWidth(),owner.deleteButton.getHeight());
		paramsDeleteBtn.setMargins(owner.deleteButton.getLeft(),owner.deleteButton.getTop(), 0, 0);
		owner.deleteButton.setLayoutParams(paramsDeleteBtn);
		
		RelativeLayout.LayoutParams paramsStampBtn = owner.createLayoutParams(owner.okButton.getWidth(),owner.okButton.getHeight());
		paramsStampBtn.setMargins(owner.okButton.getLeft(),owner.okButton.getTop(), 0, 0);
		owner.okButton.setLayoutParams(paramsStampBtn);
		
		RelativeLayout.LayoutParams paramsRotateBtn = owner.createLayoutParams(owner.rotateButton.getWidth(),owner.rotateButton.getHeight());
		paramsRotateBtn.setMargins(owner.rotateButton.getLeft(),owner.rotateButton.getTop(), 0, 0);
		owner.rotateButton.setLayoutParams(paramsRotateBtn);
		owner.resetDragAfterDelay();

	}
}
