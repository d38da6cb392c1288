/*
 * Drives one request at a time. startRequest decodes a flag and builds a new ResourceLoader, the
 * put, add and set methods fill it, and loadUrl or uploadBitmap attach progress and result
 * callbacks and start it. Every other request method does nothing while request is null, so
 * startRequest must come first, and each handled response clears request again. createResult maps
 * the response's status code to a LoadResult with a message. showProgress and hideProgress manage
 * a LoadingOverlayView, which is added to container only when a container is set.
 */
package com.elverio.asobo.acosys.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.view.LoadingOverlayView;
import com.elverio.asobo.browser.R;
import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.util.AppLog;

import org.json.JSONObject;

public class RequestLoader {
	protected Context context = null;
	protected ResourceLoader request = null;
	protected ViewGroup container = null;
	protected LoadingOverlayView overlay = null;

	protected int timeout = 0;
	/**
	 * mode, displayMode and cacheFlag hold masked parts of the startRequest flag; mode 1 makes
	 * createResult parse the response text as JSON.
	 */
	protected int mode = 0;
	protected int displayMode = 0;
	protected int cacheFlag = 0;
	/**
	 * Each load replaces this; the response handlers read it when the reply arrives.
	 */
	protected ResultListener listener = null;
	public ServerEndpoints apiConfig = new ServerEndpoints();

	public RequestLoader(Context context) {
		super();
		this.context = context;
		// Defaults to 30 s, but the value reaches a request only through setTimeout.
		this.timeout = 30 * 1000;
	}

	protected LoadResult createResult(LoadResponse resp) {
		LoadResult msg = new LoadResult(this);
		msg.setResponse(resp);
		// JSON is parsed only for mode 1 and non-empty text; a parse failure leaves json null.
		if (this.mode == 1) {
			String text = resp.getText();
			if (text != null) {
				if (text.length() > 0) {
					msg.setJson(this.parseJson(text));
				}
			}
		}
		String errstr = null;
		// Status 1 is success and leaves the result's status code at 0. Every other code sets 9998
		// and a message: 12 gives the error_httpcntout string, and 4 gives the response URL
		// itself.
		switch (resp.getStatusCode()) {
		case 1:
			errstr = null;
			break;
		case 2:
			errstr = this.context.getString(R.string.error_httpresp);
			break;
		case 3:
			errstr = this.context.getString(R.string.error_httpprotocol);
			break;
		case 4:
			errstr = msg.getResponse().getUrl();
			break;
		case 5:
			errstr = this.context.getString(R.string.error_httpexception);
			break;
		case 6:
			errstr = this.context.getString(R.string.error_httpoutmem);
			break;
		case 7:
			errstr = this.context.getString(R.string.error_httpimgmem);
			break;
		case 8:
			errstr = this.context.getString(R.string.error_httpnoimage);
			break;
		case 9:
			errstr = this.context.getString(R.string.error_httpunknown);
			break;
		case 10:
			errstr = this.context.getString(R.string.error_httpurlenc);
			break;
		case 11:
			errstr = this.context.getString(R.string.error_httptextenc);
			break;
		case 12:
			errstr = this.context.getString(R.string.error_httpcntout);
			break;
		case 13:
			errstr = this.context.getString(R.string.error_httpsctout);
			break;
		default:
			errstr = this.context.getString(R.string.error_httpother);
		}
		if (errstr != null) {
			msg.setStatusCode(9998);
			// When apiConfig's timeout equals 200, the message ends as the error_httprelease
			// string, because the second setMessage overwrites the first.
			if (apiConfig.getTimeout() == 200) {
				msg.setMessage("ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。");
				msg.setMessage(this.context.getResources().getString(R.string.error_httprelease));
			} else {
				msg.setMessage(errstr);
			}

		}
		return msg;
	}

	public void close() {
		if (this.request != null) {
			// For MultipartPostRequest, onPrepare only sets the Connection header to close.
			this.request.onPrepare();
		}
	}

	/**
	 * Creates the overlay once and reuses it afterwards. container must be set first, because the
	 * overlay is added to it.
	 */
	protected void ensureViews() {
		if (this.overlay == null) {
			this.overlay = new LoadingOverlayView(this.context);
			this.overlay.setOnClickListener(new OverlayClickListener(this));
			RelativeLayout.LayoutParams rps = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			this.container.addView(this.overlay, rps);
		}
	}

	protected ResourceLoader createRequest() {
		// Always builds a MultipartPostRequest, and subclasses can adjust it through
		// onRequestReady before it is returned.
		ResourceLoader req = new MultipartPostRequest();
		this.onRequestReady(req);
		return req;
	}

	protected void hideProgress(String url) {
		// The overlay goes away only when hide reports true for this URL.
		if (overlay != null && overlay.hide(url)) {
			overlay.setVisibility(View.GONE);
		}
	}

	protected void onRequestReady(ResourceLoader request) {
	}

	public void loadDefault(String url, ResultListener cb) {
		loadUrl(url, 1, cb);
	}

	/**
	 * Reads the body as a bitmap (flag 3); the listener finds it in getBitmap().
	 */
	public void load(String url, LoadListener cb) {
		loadUrl(url, 3, cb);
	}

	public void loadDefaultConfig(String url, ResultListener cb) {
		loadWithConfig(url, null, cb);
	}

	public void loadWithConfig(String url, Bitmap.Config cfg, ResultListener cb) {
		if (request != null) {
			// The bitmap config is set only when a request exists; the body is then read with flag
			// 3.
			this.request.setBitmapConfig(cfg);
		}
		loadUrl(url, 3, cb);
	}

	public void loadUrl(String url, int flag, ResultListener cb) {
		if (request != null) {
			// A progress listener is attached only when showProgress returns a bar, which happens
			// only for displayMode 512.
			this.listener = cb;
			request.setError(url, flag);
			ProgressBar bar = showProgress(url);

			if (bar != null) {
				// new Handler() binds to the calling thread's Looper, so this must run on a Looper
				// thread, usually the UI thread, and the bar updates are posted there.
				Handler handler = new Handler();
				request.setProgressListener(new ProgressUpdater(this, handler,
						bar));
			}
			ResponseHandler response = new ResponseHandler(this, url);
			request.setCallback(response);
			request.start2();
		}
	}

	public void putBitmap(String key, Bitmap bitmap) {
		if (request != null) {
			if (bitmap != null) {
				request.cacheBitmap(key, bitmap);
			}
		}
	}

	public void startRequest(int flag, Object param) {
		// 下位2ビットがモード、0x10がキャッシュ、0x700が進捗表示
		cacheFlag = flag & 0x10;
		displayMode = flag & 0x700;
		mode = flag & 3;
		request = createRequest();
		request.setData(param);
	}
	
	public void setTimeout(int n)
	{
		this.timeout=n;
		if (request != null) {
			// Passes 15000 and the new value to setTimeouts; with no request, only the field
			// changes.
			request.setTimeouts(15000, timeout);
		}
	}

	public void uploadBitmap(String url, String key, Bitmap bitmap,
			ResultListener cb) {
		if (request != null) {
			this.listener = cb;
			// Uploads use flag 4 and a fixed 30000 timeout. putBitmap runs before start2, so the
			// image is in the body and progress is reported.
			request.setError(url, 4);
			setTimeout(30000);
			ProgressBar bar = showProgress(url);
			this.putBitmap(key, bitmap);
			if (bar != null) {
				Handler handler = new Handler();
				request.setProgressListener(new BarProgressUpdater(this,
						handler, bar));
			}
			BarResponseHandler response = new BarResponseHandler(this, url);
			request.setCallback(response);
			request.start2();
		}
	}

	public void putString(String key, String value) {
		if (request != null) {
			if (value != null) {
				request.addRequestHeader(key, value);
			}
		}
	}

	public void addPostParam(String key, String value) {
		if (request != null) {
			if (value != null) {
				request.addResponseHeader(key, value);
			}
		}
	}

	/**
	 * Both stores the value as the single form part and adds it as a pair; a later setParam or
	 * putBitmap replaces that form part.
	 */
	public void setParam(String key, String value) {
		if (request != null) {
			if (value != null) {
				request.cacheData(key, value);
				request.addResponseHeader(key, value);
			}
		}
	}

	protected ProgressBar showProgress(String url) {

		ProgressBar bar = null;
		if (container != null) {
			this.ensureViews();
			// 256, 512 and 768 are 0x100, 0x200 and 0x300 in the 0x700 field; other values such as
			// 0x400 show nothing.
			if (displayMode == 256) {
				// スピナーのみ
				this.overlay.show(url, 0);
			} else if (displayMode == 512) {
				// スピナーと進捗バー
				this.overlay.show(url, 1);
				bar = this.overlay.getProgressBar();
			} else if (displayMode == 768) {
				// オーバレイのみ
				this.overlay.show(url, 2);
			}
		}
		return bar;
	}

	public JSONObject parseJson(String s) {
		JSONObject data = null;
		try {
			// Returns null when s is not a JSON object, after logging the error.
			data = new JSONObject(s);
		} catch (Exception ex) {
			AppLog.error(ex.getMessage());
		}
		return data;
	}

	public void releaseOnLegacy() {
		if (request != null) {
			// Connection: close を指定する
			if (Build.VERSION.SDK_INT >= 16
					&& Build.VERSION.SDK_INT <= 18) {
				request.onPrepare();
			}
		}
	}

}
