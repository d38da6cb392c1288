/*
 * Inflates the menu layout into the title bar container and routes its three buttons to the
 * camera, the gallery picker and the help page. The camera field is shared with
 * CameraResultCallback, which clears it on slide-out. showPhoto and findContainer detach and clear
 * it. The taken photo reaches showPhoto through a posted CameraResultTask.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.camera.FocusFrameView;
import com.elverio.asobo.browser.R;

/**
 * First screen of the acosys flow: take a photo with the camera, pick one from the gallery
 * (request 9998, answered in MenuActivity.onActivityResult) or read the help page. The camera is
 * laid over this view in view_container; its photo goes on to the preview (uiType 2) or the
 * editor.
 */
public class MainMenuView extends TitleBarView implements View.OnClickListener {
	/**
	 * The open camera, or null when none is shown.
	 */
	FocusFrameView camera = null;

	public MainMenuView(Context context) {
		super(context);
	}

	/**
	 * メニューのレイアウトを追加し、ボタンのリスナを登録
	 */
	@Override
	public void initViews() {
		super.initViews();
		RelativeLayout menu = (RelativeLayout) inflater.inflate(R.layout.acosys_menu_view, null);
		container.addView(menu, createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.title_acosys));
		// 最初の画面なので戻るボタンはない
		findViewById(R.id.title_left_btn).setVisibility(View.GONE);
		setRightBtnImage(R.drawable.selector_close);
		setBreadCrumb(0);
		findViewById(R.id.menu_camera).setOnClickListener(this);
		findViewById(R.id.menu_gallery).setOnClickListener(this);
		findViewById(R.id.menu_help).setOnClickListener(this);
	}

	/**
	 * カメラを開く（撮影結果はCameraResultCallbackへ）
	 */
	private void openCamera() {
		MenuActivity activity = (MenuActivity) context;
		camera = new FocusFrameView(context, activity.cameraScreenSize);
		// The camera is laid over this view in its parent at position 0, 0, and reports back to
		// CameraResultCallback.
		camera.showIn((ViewGroup) getParent(), 0, 0, new CameraResultCallback(this));
	}

	/**
	 * ギャラリーを開く
	 */
	private void openGallery() {
		Intent picker = new Intent();
		picker.setType("image/*");
		// The picked image comes back to MenuActivity, not to this view.
		picker.setAction(Intent.ACTION_PICK);
		((MenuActivity) context).startActivityForResult(picker, 9998);
	}

	/**
	 * ヘルプを表示（表示し終わるとインジケータが消える）
	 */
	private void openHelp() {
		MenuActivity activity = (MenuActivity) context;
		((AppGlobal) activity.getApplication()).showOverlay("@indicator");
		HelpWebView help = new HelpWebView(context);
		RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
		// Added to the activity's root, above the menu and its parent container.
		root.addView(help);
	}

	/**
	 * 撮影した写真を閉じたカメラの代わりに表示する
	 */
	final void showPhoto(Bitmap bitmap) {
		// The camera is detached before the next screen opens.
		if (camera != null) {
			camera.detach();
			camera = null;
		}
		MenuActivity activity = (MenuActivity) context;
		// A camera photo is never treated as a circle trim, so false is passed to both screens.
		if (activity.uiType == 2) {
			activity.showPreview(bitmap, false);
		} else {
			activity.showEditor(bitmap, false);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.menu_camera:
				openCamera();
				break;
			case R.id.menu_gallery:
				openGallery();
				break;
			case R.id.menu_help:
				openHelp();
				break;
			default:
				break;
		}
	}

	@Override
	public void onRightClick() {
		super.onRightClick();
		((MenuActivity) context).confirmFinishEditing();
	}

	/**
	 * メニューの破棄（開いているカメラも閉じる）
	 */
	public void inflateBaseView() {
		// Any open camera is detached before the menu leaves its parent.
		findContainer();
		RelativeLayout parent = (RelativeLayout) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}

	/**
	 * 画面停止時：開いているカメラを閉じる
	 */
	public void findContainer() {
		// Safe to call when no camera is open; it then does nothing.
		if (camera != null) {
			camera.detach();
			camera = null;
		}
	}
}
