/*
 * Captures the default display's metrics once, at construction, and answers size questions from
 * that snapshot, so later changes to the display are not reflected. The status bar height is a
 * fixed 25 dp converted to pixels rather than a value read from the system, and the content height
 * subtracts it from the screen height.
 */
package com.elverio.asobo.acosys.text;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * アプリ内の画面情報管理クラス
 *
 */
public class ScreenInfo {
    /**
     * DisplayMetricsクラスを格納
     */
    private DisplayMetrics metrics = null;

    /**
     * リソースインスタンスを格納
     */
    private Resources resources = null;

    /**
     * コンストラクタ
     * メトリクス取得もこのタイミングで取得しておく
     */
    public ScreenInfo(Context context) {
        this.metrics = new DisplayMetrics();
        WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        windowManager.getDefaultDisplay().getMetrics(this.metrics);
        this.resources = context.getResources();
    }

    public int getScreenHeight() {
        return this.metrics.heightPixels;
    }

    public int getStatusBarHeight() {
        final int SB_DP = 25;
        float scale = this.resources.getDisplayMetrics().density; // 画面ピクセル密度
        // The height is rounded up to whole pixels: at density 2.625, 25 dp is 65.625 px and is
        // returned as 66.
        return (int) Math.ceil(SB_DP * scale); // dpをピクセルに変換して返却
    }

    public int getContentHeight() {
        // For example, a 1920 px screen at density 2.625 gives 1920 - 66 = 1854.
        return this.getScreenHeight() - this.getStatusBarHeight();
    }

    public int getScreenWidth() {
        return this.metrics.widthPixels;
    }

    public float getDensity() {
        return this.metrics.density;
    }
}
