package com.elverio.asobo.acosys.view;

import android.content.Context;

/**
 * Popup base: the slide-in/slide-out overlay of BaseOverlayView under the popup hook names.
 * onShow runs when the slide-in ends, onClose when the slide-out ends.
 */
public class BasePopupView extends BaseOverlayView {

	public BasePopupView(Context context) {
		super(context);
	}

	/**
	 * 内容の読み込み（継承先で実装すること）
	 */
	public void loadHelpPage() {
	}

	/**
	 * 表示完了時の処理（継承先で実装すること）
	 */
	public void onShow() {
	}

	/**
	 * 閉じ終わった時の処理（継承先で実装すること）
	 */
	public void onClose() {
	}

	/**
	 * アニメーション中か否かを返す
	 */
	public boolean isBusy() {
		// True while the slide animation is running.
		return isRunning();
	}

	@Override
	public void onShowEnd() {
		// The overlay's own end handling runs first, and the subclass hook runs after it.
		super.onShowEnd();
		onShow();
	}

	@Override
	public void onHideEnd() {
		super.onHideEnd();
		onClose();
	}
}
