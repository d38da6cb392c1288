/*
 * Captures the default display's metrics once, at construction, and derives pixel sizes and
 * density from them; a new instance reflects later display changes.
 */
package com.elverio.photoedit.loader;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 画面の様々な寸法を取得する
 *
 */
public class ScreenInfo {

	private DisplayMetrics metrics = null;
	private Resources resources = null;

	/**
	 * コンストラクタ
	 *
	 */
	public ScreenInfo(Context c){
		// インスタンス
		metrics = new DisplayMetrics();
		WindowManager w = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
		w.getDefaultDisplay().getMetrics(metrics);
		resources = c.getResources();
	}

	/**
	 * 画面縦幅を返す
	 */
	public int getScreenHeight(){
		return  metrics.heightPixels;
	}

	/**
	 * タイトルバーの高さを返す
	 */
	public int getTitleBarHeight(){
		// A fixed 25 dp rounded up to pixels: density 2.625 gives ceil(65.625) = 66, which
		// getContentHeight subtracts.
		int height = (int)Math.ceil(25 * resources.getDisplayMetrics().density);
		return height;
	}

	/**
	 * 画面縦幅からタイトルバーの高さを差し引いた高さを取得
	 */
	public int getContentHeight(){
		int my = getScreenHeight() - getTitleBarHeight();
		return my;
	}

	/**
	 * 画面横幅を返す
	 */
	public int getScreenWidth(){
		return metrics.widthPixels;
	}

	/**
	 * 画面密度
	 */
	public float getDensity(){
		return metrics.density;
	}

}
