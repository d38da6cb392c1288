/*
 * Handles the upload response for CoverView: it hides the indicator overlay and logs the status
 * code in both cases. Code 1 advances the breadcrumb, removes the stored base64 document data and
 * shows a non-cancelable completion dialog; other codes show the loader's error.
 */
package com.elverio.asobo.acosys.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.elverio.asobo.acosys.core.SecurePrefs;
import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;
import com.elverio.asobo.browser.R;

import java.util.HashMap;
import java.util.Map;

class UploadResultListener implements ResultListener {
	final CoverView owner;

	UploadResultListener(CoverView coverView) {
		owner = coverView;
	}

	@Override
	public void onResult(LoadResult result) {
	
		Map<String, Object> logParams = new HashMap();
		// Hidden here because the send click showed the indicator and the access check left it up.
		owner.app.hideOverlay("@indicator");
		int code = result.getStatusCode();
		logParams.put("response_code", code);
		if (code == 1) {
			AppLog.debug("アップロード完了");
			if (owner.isAcosysMode) {
				owner.setBreadCrumb(8);
			} else {
				owner.setBreadCrumb(10);
			}

			AnalyticsLogger.logEventCycle40("acosys_upload_sv_response",logParams);
			 // ドキュメントデータを削除する
	        SecurePrefs prefs = new  SecurePrefs(owner.context);

	        // Done before the dialog appears, so the stored data is cleared as soon as the server
	        // reports success.
	        prefs.remove("base64");
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					owner.context);
			dialog.setTitle(owner.getResources().getString(
					R.string.dlg_title_confirm));
			dialog.setMessage(owner.getResources().getString(
					R.string.dlg_body_acosys_uploaded));
			// The dialog cannot be cancelled, so it closes only through OK, which finishes the
			// activity.
			dialog.setCancelable(false);
			dialog.setNegativeButton(owner.getResources().getString(
					R.string.dlg_btn_ok), new UploadDoneClickListener(this));
			dialog.show();
		}

		else {
			AppLog.debug("アップロード失敗" + code);
			ApiLoader.showError(((Activity) owner.context), result);
			AnalyticsLogger.logEventCycle40("acosys_upload_sv_response",logParams);
		}

	}

}
