/*
 * Starts a bitmap upload from the UI side and turns the server's reply into a toast and a browser
 * reload. upload() stores the photo URL in the static currentUrl, shows a spinner dialog, and runs
 * a BitmapUploadTask on a new thread with a Handler bound to the calling thread. The reply comes
 * back through ResultForwarder to handleResult. dataId and currentUrl are static so the task can
 * read them, which means every instance shares them. setDataId must be called before upload, since
 * the task reads dataId while it runs.
 */
package com.elverio.photoedit.loader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

import com.elverio.asobo.browser.BrowserActivity;
import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.util.AppLog;

public class PhotoUploader {

	static String dataId;
	static String currentUrl = null;

	String sessionId;
	String showToast;
	String pageTitle;
	String pageUrl;

	ProgressDialog progressDialog = null;
	Context context = null;
	
	public PhotoUploader(Context context) {
		this.context = context;
	}

	private void showProgressDialog() {
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this.context);
			this.progressDialog.setMessage("Now uploading...");
			this.progressDialog.setCancelable(false);

			this.progressDialog.setIndeterminate(false);

			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			this.progressDialog.show();
		} else if (!this.progressDialog.isShowing()) {
			this.progressDialog.show();
		}
	}
	
	final void handleResult(final String response) {
		if(this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		
		// Only "1" maps to the success message, and the listed p codes get fixed messages.
		// Anything else, including "", gets a message that ends with the raw reply.
		String toastMessage;
		// The task passes through the server's first line, or "" for an empty body.
		if(response.equals("1")) {
			toastMessage = "送信完了";
		} else if(response.equals("p52")) {
			toastMessage = "写真BOXの件数が100件を超えています。";
		} else if(response.equals("p55") || response.equals("p58")) {
			toastMessage = "既に写真が登録済みです。";
		} else if(response.equals("p56") || response.equals("p59") || response.equals("p62")) {
			toastMessage = "写真登録期限が過ぎています。";
		} else if(response.equals("p61")) {
			toastMessage = "既に写真または動画が登録済みです。";
		}else {
			toastMessage = "送信を中断しました。 / 理由:"+response;
		}

		// The toast shows only when showToast is exactly "true"; null or any other value skips it,
		// but the browser is notified either way.
		if (showToast != null) {
			if (showToast.equals("true")) {
				Toast.makeText(this.context, toastMessage, Toast.LENGTH_LONG).show();
			}
		}
		
		notifyBrowser(response);
	}
	
	public void upload(final Bitmap bitmap) {
		final ServerEndpoints target = new ServerEndpoints();
		currentUrl = target.getPhotoUrl();

		AppLog.debug("URL" + currentUrl);
		showProgressDialog();
		// new Handler() binds to this thread's Looper, so upload must be called on a thread that
		// has one, such as the UI thread.
		final BitmapUploadTask uploader = new BitmapUploadTask(currentUrl, bitmap, new Handler());
		uploader.setCallback(new ResultForwarder(this));
		new Thread(uploader).start();
	}

	public void setDataId(String dataId) {
		PhotoUploader.dataId = dataId;
	}

	public void setSessionId(String sessionId){
		this.sessionId = sessionId;
	}

	public void setShowToast(String showToast) {
		this.showToast = showToast;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	// photoup: の各パラメータ (photo id / page URL / toast / reload / reload URL)
	public void setStampId(String dataId) {
		setDataId(dataId);
	}

	public void setLightId(String sessionId) {
		setSessionId(sessionId);
	}

	public void setFrameId(String showToast) {
		setShowToast(showToast);
	}

	public void setTextId(String pageTitle) {
		setPageTitle(pageTitle);
	}

	public void setEffectId(String pageUrl) {
		setPageUrl(pageUrl);
	}
	
	/**
	 * context must be a BrowserActivity; the title, session and page URL set earlier are passed
	 * along with the reply.
	 */
	protected void notifyBrowser(String str) {
		((BrowserActivity) context).reloadFromResult(str,pageTitle,sessionId,pageUrl);
	}
}
