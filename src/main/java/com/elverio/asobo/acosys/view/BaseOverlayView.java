/*
 * Base overlay panel that sizes itself and slides up from below as soon as it is constructed, and
 * slides back down on hide or close. Both slide animations set running when they start and clear
 * it when they end, then call the onShowEnd or onHideEnd hook. Because hide is asynchronous, the
 * view is detached only when the slide-out ends and removeFromParent runs. Subclasses adapt it
 * through createLayoutParams and the empty hooks.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ScreenInfo;

/**
 * オーバーレイ表示用の小画面基礎クラス
 *
 */
public class BaseOverlayView extends RelativeLayout {

	/** コンテキスト */
	public Context context = null ;
	/** アニメーション中か否か */
	boolean running = false ;

	/**
	 * The constructor already sizes the view and starts the slide-in. A subclass override of
	 * createLayoutParams runs before the subclass's own fields are initialised.
	 */
	public BaseOverlayView(Context context) {
		super(context) ;
		init(context) ;
	}

	/**
	 * スライドインを行う
	 */
	private void slideIn() {
		ScreenInfo screenInfo = new ScreenInfo(context) ;
		// アニメーションの長さ
		final int duration = 500 ;
		// Starts one screen height below its laid-out place and moves up to it over 500 ms.
		TranslateAnimation ta = new TranslateAnimation(0, 0, screenInfo.getScreenHeight(), 0) ;
		ta.setDuration(duration) ;
		setAnimation(ta) ;
		startAnimation(ta) ;

		ta.setAnimationListener(new Animation.AnimationListener() {
            //アニメーション開始時に呼ばれる
            @Override
            public void onAnimationStart(Animation animation) {
            	BaseOverlayView.this.running = true ;
            }

            //アニメーション繰り返し時に呼ばれる
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            //アニメーション終了時に呼ばれる
            @Override
            public void onAnimationEnd(Animation animation) {
            	BaseOverlayView.this.running = false ;
            	// Runs after the slide-in finishes, so running is already false inside onShowEnd.
            	BaseOverlayView.this.onShowEnd() ;
            }
        }) ;
	}

	/**
	 * オーバーレイ表示用にレイアウトパラメータを生成する
	 * 継承クラスでオーバーライドする
	 */
	public LayoutParams createLayoutParams(int width, int height) {
		LayoutParams lp = new LayoutParams(width, height) ;
		return lp ;
	}

	/**
	 * View表示処理
	 */
	public void show() {
		// 下記にレイアウトを生成して下記の2行を実装する
		LayoutParams params = createLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT) ;
		setLayoutParams(params) ;

		slideIn() ;
	}

	/**
	 * 初期化
	 */
	public void init(Context context) {
		this.context = context ;
		show() ;
	}

	/**
	 * ビューを取り除く
	 * 非同期で行われるため、ステータスに注意すること
	 */
	public void hide() {
		ScreenInfo screenInfo = new ScreenInfo(context) ;
		// アニメーションの長さ
		final int duration = 500 ;
		// Mirror of the slide-in: the view moves from its place down by one screen height.
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, screenInfo.getScreenHeight()) ;
		ta.setDuration(duration) ;
		setAnimation(ta) ;
		startAnimation(ta) ;
		// Fill-after keeps the view drawn off-screen once the animation ends, until a subclass
		// removes it.
		ta.setFillEnabled(true);
		ta.setFillAfter(true);

		ta.setAnimationListener(new SlideOutListener(this)) ;
	}

	/**
	 * バックキーで閉じる（hideと同じ）
	 */
	public void close() {
		hide() ;
	}

	/**
	 * スライドアウト終了時の処理（継承先で実装すること）
	 */
	public void onHideEnd() {
		// The default removeFromParent is empty, so without an override the view stays attached
		// below the screen.
		removeFromParent() ;
	}

	/**
	 * 親から取り除く（継承先で実装すること）。スライドアウト終了時に呼ばれる
	 */
	public void removeFromParent() {
	}

	/**
	 * ウィンドウに追加された時の処理（継承先で実装すること）
	 */
	public void onAttached() {
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow() ;
		// Calls onAttached after the framework's own attach handling.
		onAttached() ;
	}

	/**
	 * スライドイン終了時の処理（継承先で実装すること）
	 */
	public void onShowEnd() {
	}

	/**
	 * アニメーション中か否かを返す
	 * @return アニメーション中ならtrue
	 */
	public boolean isRunning() {
		return running ;
	}
}
