/*
 * Full-screen RelativeLayout overlay that shows loading progress in the style setUI picks. Modes 1
 * and 2 give a small or large centred spinner, 3 and 5 a ProgressDialog spinner or bar. Mode 4
 * gives a translucent, touch-blocking screen with a horizontal bar, a blinking title and count
 * text. Progress arrives as a percentage through setProgress, or as a count out of the setMailNum
 * total through setBarProgress; ProgressTimer also drives setProgress. Completion is reported to
 * the ProgressListener together with the mode. setTexts, putParam and setMailNum must be called
 * before setUI(4) and setBarProgress, because the widgets read them when built or updated.
 */
package com.elverio.photoedit.loader;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.browser.R;

import java.util.HashMap;

/**
 * 進捗表示用オーバーレイ
 */
public class ProgressOverlay extends RelativeLayout {

    // リスナーインターフェース
    ProgressListener listener = null;

    // 現在のUIモード
    int uiMode = 0;

    // 読み込み表示
    private ProgressDialog progressDialog = null;
    private ProgressBar progressBar = null;

    // テキスト表示場所
    private RelativeLayout container=null;
    private TextView titleText = null;
    private TextView subText=null;


    // params
    private HashMap params;
    // メール数設定
    private int mailNum = 0;

    /**
     * UI設定のデフォルト値
     */
    private final int minValue   = 0;      // 最小値 とりあえず分かりやすいように0固定
    private final int defaultValue   = minValue;        // デフォルト値 とりあえず0固定
    private final int animDuration   = 125;     // アニメーション 1／8秒
    private final int maxValue       = 100;     // 最大値 100固定
    private final int fullValue      = maxValue;// フル値 100固定
    private final int displayTimeMs  = 3 * 1000;   // 3秒

    // 表示位置余白
    private final int margin      = 10;

    private Context context = null;

    // label
    private String title = null;
    private String subTextFormat = null;

    // インスタンス
    private static ProgressOverlay instance = null;


    // アニメーション
    private ObjectAnimator fadeAnimator=null;


    /**
     * コンストラクタ
     */
    public ProgressOverlay(Context context,Object listenerSource) {
        super(context);
        this.context = context;


        if(listenerSource != null){
            // Completion goes to listenerSource, or to the context when that is null; either one
            // must implement ProgressListener, or the cast throws ClassCastException.
            listener = (ProgressListener)listenerSource;
        } else {
            listener = (ProgressListener)this.context;
        }

        // params
        params = new HashMap();
        // "margin" is the top margin of the bar and the title, and "location" is the layout rule
        // given to the bar. They are read only when setUI builds the widgets.
        params.put("margin", 0);
        params.put("location",10);
        params.put("second",3000);

        // このクラスアレンジ
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
    }

    /**
     * スピナー 2タイプ対応
     */
    private void addSpinner(int uiType) {
        progressBar = new ProgressBar(context, null, uiType);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.addView(progressBar,rlp);
    }

    /**
     * タイトルテキスト
     */
    private void addTitleText() {
        RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        r.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // 表示
        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);

        int top = (int)params.get("margin");
        r.setMargins(0,top,0,0);
        titleText.setTextSize(15f);
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
        this.addView(titleText, r);

        // テキスト点滅
        fadeAnimator = ObjectAnimator.ofFloat(titleText, "alpha", new float[] { 0.0F, 1.0F });
        fadeAnimator.setDuration(500);
        fadeAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        fadeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        fadeAnimator.start();
    }

    private void addHorizontalProgress(int uiType) {

        progressBar = new ProgressBar(context, null, uiType);

        RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        int top = (int)params.get("margin");
        r.setMargins(0,top,0,0);    //プログレスバーの上の余白
        r.addRule((int)params.get("location"));
        progressBar.setMax(100);
        // The bar starts hidden; setBarProgress shows it from 10% on.
        progressBar.setVisibility(View.INVISIBLE);
        // Id 1 lets addSubText place the count text below the bar.
        progressBar.setId(1);
        setProgress(0);

        // プログレスアッド
        this.addView(progressBar, r);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        // The translucent background together with setClickable(true) covers the screen and takes
        // touches meant for the views behind.
        this.setBackgroundColor(getResources().getColor(R.color.black_alpha));
        this.setLayoutParams(rlp);
        // 親レイアウトをクリックされないようにする
        this.setClickable(true);

        // タイトルテキスト追加
        this.addTitleText();
        // サブテキスト
        this.addSubText();
    }

    // サブテキスト
    private void addSubText() {
        RelativeLayout.LayoutParams r = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        r.addRule(RelativeLayout.CENTER_HORIZONTAL);
        subText = new TextView(context);
        subText.setTextColor(Color.WHITE);
        r.addRule(RelativeLayout.BELOW, 1);
        subText.setTextSize(15f);
        subText.setVisibility(View.VISIBLE);
        // titleText must already exist, which addHorizontalProgress ensures by adding it first;
        // the count text takes its place.
        this.addView(subText, r);
        // タイトルを非表示
        titleText.setVisibility(View.GONE);
    }

    /**
     * プログレスダイアログ設定
     */
    private void showProgressDialog(int uiType) {
        this.setBackgroundColor(Color.TRANSPARENT);
        progressDialog = new ProgressDialog(context);
        // uiType here is a ProgressDialog style, not a ProgressBar attribute.
        progressDialog.setProgressStyle(uiType);
        progressDialog.setMessage("Loading");
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        setProgress(0);
    }

    /**
     * 読み込みタイム
     */
    private void setProgessTimer(int ms) {
        ProgressTimer pt = new ProgressTimer(this,ms, 100,ms);
        pt.start();
    }

    /**
     * プログレスバー下のテキスト
     */
    private void setUnderBarText(int p) {
        // 表示テキスト
        String t = String.format(subTextFormat,p,mailNum);
        // subTextFormat receives the count and the total as two ints: "%d / %d" with 3 and 20
        // shows "3 / 20".
        subText.setVisibility(View.VISIBLE);
        subText.setText(t);
    }

    // アニメーション停止
    public void stopFade() {
        if (fadeAnimator != null) {
            // Clearing the field makes later calls do nothing.
            fadeAnimator.cancel();
            fadeAnimator=null;
        }
    }

    /**
     * パラメータセット
     */
    public void putParam(String key, int value) {
        params.put(key, value);
    }

    /**
     * テキストセット
     */
    public void setTexts(String title, String format) {
        // title is read only when setUI(4) builds the title; format is read on every
        // setBarProgress.
        this.title = title;
        this.subTextFormat = format;
    }

    /**
     * バー進捗表示
     */
    public void setBarProgress(int num) {
        // Integer percent: 3 of 20 gives 15, and 1 of 20 gives 5. A zero mailNum throws
        // ArithmeticException, and setUI(4) must have built the bar and both texts.
        int per = 100 * (num) / mailNum;
        progressBar.setProgress(per);

        // 表示テキスト設定
        setUnderBarText(num);

        if (per >= 100) {
            // Fires on every call at 100% or above, not only the first.
            listener.onProgressComplete(uiMode);
        }

        // Below 10% only the blinking title shows, and from 10% on the bar and count replace it;
        // this runs after the listener, so it applies at completion too.
        if (per < 10) {
            // 10%未満はタイトル
            progressBar.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            subText.setVisibility(View.GONE);
        } else {
            // バー
            progressBar.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
            subText.setVisibility(View.VISIBLE);
        }


    }

    /**
     * メール数セット
     */
    public void setMailNum(int num) {
        mailNum = num;
    }

    /**
     * プログレスセット
     */
    public void setProgress(int p) {
        // Updates whichever widget exists, so it does nothing before setUI.
        if (progressDialog != null) {
            progressDialog.setProgress(p);
        }
        if (progressBar != null) {
            progressBar.setProgress(p);
        }
    }

    /**
     * UIセット
     */
    public void setUI(int uiType) {

        // Stored even for values outside 1 to 5, which add no widget; each call adds new views and
        // keeps the earlier ones.
        this.uiMode = uiType;

        switch (uiType) {
            case 1:
                // 小サイズスピナー
                this.addSpinner(android.R.attr.progressBarStyleSmall);
                break;

            case 2:
                // 大サイズスピナー
                this.addSpinner(android.R.attr.progressBarStyleLarge);
                break;

            case 3:
                // スピナータイプ
                this.showProgressDialog(ProgressDialog.STYLE_SPINNER);
                break;

            case 4:
                // 水平プログレスバー
                this.addHorizontalProgress(android.R.attr.progressBarStyleHorizontal);
                break;

            case 5:
                // バータイプ
                this.showProgressDialog(ProgressDialog.STYLE_HORIZONTAL);
                break;
        }
    }

}
