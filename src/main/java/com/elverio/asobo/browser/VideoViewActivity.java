/*
 * Plays one video from a URL passed in the intent, full screen on a black background with a media
 * controller, and locks the screen orientation chosen by an intent extra. The prepared, completion
 * and error events go to separate listener classes, each given this activity.
 */
package com.elverio.asobo.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoViewActivity extends Activity {
	private String videoUrl = null;
	private int orientation = 0;

	/**
	 * Sizes the view to its content inside a LinearLayout, and the centered parent then places the
	 * video in the middle.
	 */
	private static void setWrapContent(View vw) {
		vw.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// onCreateオーバーライド
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		videoUrl = intent.getStringExtra("VIDEOURL");
		orientation = intent.getIntExtra("ORIENT",0);
		// Maps the ORIENT extra to orientation constants: 1 gives portrait (1), while 2, 0 or any
		// other value gives landscape (0).
		if(orientation==2){
			orientation = 0; // SCREEN_ORIENTATION_LANDSCAPE
		} else if(orientation==1){
			orientation = 1; // SCREEN_ORIENTATION_PORTRAIT
		} else { // orientation==0
			orientation = 0; // SCREEN_ORIENTATION_LANDSCAPE
		}
		// 画面の向きを変数"orientation"に従って固定している
		setRequestedOrientation(orientation);
		super.onCreate(savedInstanceState);

		Toast.makeText(getApplicationContext(), "－　準　備　中　－", Toast.LENGTH_SHORT).show();

		// フルスクリーン
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// アプリケーションで使うタイトル バーを非表示にしたい場合
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The layout is built in code: a black, centered, vertical LinearLayout that holds only
		// the VideoView.
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundColor( Color.rgb(0, 0, 0));
		// 初期配置はVERTICAL(垂直)を指定する
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		setContentView(linearLayout);

		VideoView vv = new VideoView(this);
		vv.requestFocus();

		MediaController controller = new MediaController(this);
		// The controller provides play, pause and seek controls for the VideoView.
		vv.setMediaController(controller);

		setWrapContent(vv);
		linearLayout.addView(vv);

		// VideoView準備完了時
		vv.setOnPreparedListener(new VideoPreparedListener(this));

		// 再生が終了したことを検知するリスナを登録
		vv.setOnCompletionListener(new VideoCompletionListener(this));

		vv.setOnErrorListener(new VideoErrorListener(this));
		// Uri.parse throws on a null string, so a missing VIDEOURL extra ends the activity here;
		// playback errors that come later reach the error listener instead.
		try {
			vv.setVideoURI(Uri.parse(videoUrl));
		} catch (Exception ex2) {
			finish();
		}
	}
}
