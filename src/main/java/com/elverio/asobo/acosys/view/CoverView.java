/*
 * Result screen shown after editing, placed in a MenuActivity whose context it casts for the
 * application, uiType and finish confirmation. setUI inflates result_view, binds the re-edit and
 * send buttons and puts the edited bitmap in photo_container with a shrink animation. Send shows
 * the indicator overlay and runs an access check; on success SendResponseListener calls upload,
 * and UploadResultListener handles the server reply. Re-edit scales the photo back up, and when
 * that animation ends, bindButtons recycles the bitmap and detaches this view.
 */
package com.elverio.asobo.acosys.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elverio.asobo.acosys.AppGlobal;
import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.core.ClientInfo;
import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;
import com.elverio.asobo.browser.R;

import java.util.HashMap;
import java.util.Map;

public class CoverView extends TitleBarView implements View.OnClickListener {

	private Bitmap bitmap = null;
	AppGlobal app = null;
	private  ImageView photoView=null;
	private RelativeLayout photoContainer = null;
	private  boolean saved =false;
	boolean isAcosysMode = false;

	public CoverView(Context context, Bitmap bitmap) {
		super(context);
		this.app = (AppGlobal) ((Activity) context).getApplication();
		setUI(bitmap);
	}

	// 結果表示レイアウト追加
	private void addResultLayout() {
		// Must run before any findViewById call here, since the title, buttons and photo_container
		// come from result_view.
		RelativeLayout l1 = (RelativeLayout) inflater.inflate(
				R.layout.result_view, null);
		container.addView(l1, createLayoutParams(-1, -1));
	}

	// 底部ボタンのクリックイベント登録
	private void bindButtons2() {
		ImageView reEdit = (ImageView) findViewById(R.id.re_edit);
		ImageView send = (ImageView) findViewById(R.id.send);
		reEdit.setOnClickListener(this);
		send.setOnClickListener(this);
	}

	// 図面情報アップロード
	final void upload() {
		Map<String, Object> logParams = new HashMap();
		// クライアント情報
		ClientInfo client = app.getClientInfo();

		logParams.put(
				"url",
				"https://mobile.photo-upload.example/android/image_put.php");
		// APIローダ
		ApiLoader loader = new ApiLoader(app, 17);
		String header = client.getAccountId();
		AppLog.debug("@@ヘッダ" + header);
		logParams.put("header", header);
		// The account id goes to the server under the key docupaid and into the analytics
		// parameters as header.
		loader.putString("docupaid", header);
		// ユーザーごとのステータス確認パラメータ
		String app_ver = client.getVersion();
		String os_ver = client.getOsVersion();
		String pform = client.getOsModel();
		loader.addPostParam("app_ver", app_ver);
		loader.addPostParam("os_ver", os_ver);
		loader.addPostParam("pform", pform);
		AnalyticsLogger.logEventCycle40("acosys_upload_send_sv",
				logParams);
		// The bitmap is posted as the form field pic; UploadResultListener handles the response.
		loader.uploadBitmap("https://mobile.photo-upload.example/android/image_put.php",
				"pic", bitmap, new UploadResultListener(this));

	}

	private void setUI(Bitmap bitmap) {
		this.bitmap = bitmap;
		addResultLayout();

		setLeftBtnImage(R.drawable.selector_back);
		setRightBtnImage(R.drawable.selector_close);
		// uiType 2 selects acosys mode. It changes the title, the breadcrumb steps here and after
		// upload, and whether the notice image is shown.
		isAcosysMode = ((MenuActivity) context).uiType == 2;
		if (isAcosysMode) {
			TextView t = (TextView) findViewById(R.id.title);
			t.setText(getResources().getString(R.string.title_acosys));
			this.setBreadCrumb(6);
		} else {
			this.setBreadCrumb(8);
		}
		bindButtons2();
		inflateBaseView();

	}

	public void animate(int mode) {
		ImageView num = (ImageView) findViewById(R.id.notice_result);

		// Integer division happens before the float conversion, so a width of 801 gives a pivot of
		// 400.
		float cx = bitmap.getWidth() / 2;
		float cy = bitmap.getHeight() / 2;
		ScaleAnimation animation = null;
		// Mode 2 shrinks the photo to 90 percent; any other mode grows it back from 90 percent and
		// hides the notice image first.
		if (mode == 2) {
			animation = new ScaleAnimation(1, 0.9f, 1.0f, 0.9f, cx, cy);
		} else {
			num.setVisibility(View.GONE);
			animation = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, cx, cy);
		}
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		animation.setDuration(500);
		photoContainer.startAnimation(animation);
		animation.setAnimationListener(new ResultAnimationListener(this, mode,
				num));
	}

	@Override
	public void onLeftClick() {
		super.onRightClick();
		animate(1);
	}

	@Override
	public void onRightClick() {
		super.onRightClick();
		((MenuActivity) context).confirmFinishEditing();

	}

	public void inflateBaseView() {
		this.photoView = new ImageView(context);
		photoView.setImageBitmap(bitmap);
		// 図面を表示する
		this.photoContainer = (RelativeLayout) findViewById(R.id.photo_container);
		// The photo is a new ImageView added to photo_container, which bindButtons later removes
		// again.
		photoContainer.addView(photoView);
		animate(2);
	}
	
	public void findContainer()
	{

		AppLog.debug("Base64保存完了");
		saved= true;
		
	}
	
	
	public void bindButtons() {
		// bitmap is null after this, so animate must not be called on this view again.
		photoView.setImageBitmap(null);
		photoContainer.removeView(photoView);
		bitmap.recycle();
		bitmap = null;
		RelativeLayout p = (RelativeLayout) getParent();
		p.removeView(this);
	}

	// 各種ボタンイベント処理
	@Override
	public void onClick(View mainView) {
		if (saved) {
			showCover();

		switch (mainView.getId()) {

		case R.id.re_edit:
			animate(1);
			// 削除実行
			break;

		case R.id.send:
			if (isAcosysMode) {
				this.setBreadCrumb(6);
			} else {
				this.setBreadCrumb(8);
			}

			// SendResponseListener calls upload only when this check returns status "1".
			ApiLoader loader = new ApiLoader(app, 17);
			// ステータス確認
			app.showOverlay("@indicator");

			loader.loadDefault("https://mobile.photo-upload.example/access.php",
					new SendResponseListener(this));

			break;
		
		}
	}

}
}
