package com.elverio.asobo.acosys.view;

import android.graphics.PointF;

/**
 * 編集時のリスナー
 *
 */
public abstract interface EditListener {

	/**
	 * 描画変更時イベント
	 * @param client 描画クライアント
	 * @param action アクション内容（1=描画時・クリア時, 2=再描画時）
	 * @param currentColor 現在のペン色
	 * @param currentWidth 現在のペン幅
	 * @param angle 描画の起点位置（ストローク別）
	 */
	public abstract void onDrawAction(DrawView client, int action, int currentColor, float currentWidth, PointF angle) ;
}
