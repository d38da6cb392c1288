/*
 * Sends a form-encoded HTTP POST off the main thread and hands the outcome to a Handler as a
 * Message. When an Activity is given, onPreExecute shows a progress dialog on the UI thread.
 * doInBackground then runs sendRequest, which builds the body from params, posts it, and stores
 * either the response text or a fixed error text in fields. onPostExecute passes these fields to
 * deliverResult, which closes the dialog and sends a Bundle holding a success flag and a text. The
 * response and error fields are written on the background thread and read later on the UI thread,
 * so the work relies on AsyncTask running these steps in that order.
 */
package com.elverio.asobo.browser;

import android.app.Activity;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elverio.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTPのPOST送信を非同期的に実装するためのクラス。<br>
 * 通信結果は、onSuccess() 及び onFailure() メソッドでハンドリングする。
 * 
 */
public class HttpPostTask extends AsyncTask<Void, Void, Void> {
	ServerEndpoints config = new ServerEndpoints();

	/**
	 * Only used to label the Content-Type header; the body bytes come from getBytes() further
	 * down.
	 */
	private String requestCharset = "UTF-8";
	private String responseCharset = "UTF-8";
	
	private Activity activity = null;
	private IntentService service = null;
	private String url = null;
	private Handler handler = null;
	/**
	 * Raw map whose keys and values are cast to String in sendRequest, so a non-String entry
	 * throws ClassCastException there.
	 */
	private HashMap params = null;
	private String response = null;
	private ProgressDialog progressDialog = null;
	private String error = null;
	private String lastMessage = null;
	
	public HttpPostTask(Activity app, String url, Handler handler) {
		this.activity = app;
		this.url = url;
		this.handler = handler;
		// params starts empty. With no entries the body loop is skipped and a zero-length POST is
		// sent.
		this.params = new HashMap();
	}

	/**
	 * サーバーへの送信を行う。
	 */
	protected Void sendRequest(Void... args) {

	    HttpURLConnection  urlConnection = null;
	    OutputStream out = null;
	    BufferedReader in = null;
	    
	    URL requestUrl = null;
		// A malformed URL sets error and returns before any network work, so deliverResult reports
		// failure with the generic message.
		try{
			requestUrl = new URL(url);
			AppLog.debug("URL --> OK - "+requestUrl);
		} catch(MalformedURLException e){
			AppLog.errorWithThrowable("例外発生(不正なURL)", e);
			error = "問題が発生しました。しばらく経ってからもう一度やり直して下さい。";
			return null;
		}
		
		// POST data 作成
		StringBuilder body = new StringBuilder();
		// Only values are percent-encoded with Uri.encode; keys are appended as they are, and
		// HashMap order is arbitrary. Example: {name: "a b"} becomes "name=a%20b".
		Iterator iterator = this.params.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry param = (Map.Entry)iterator.next();
			body.append((String) param.getKey()).append('=').append(Uri.encode((String) param.getValue()));
			AppLog.debug("Key:" + (String) param.getKey() + " / VAL:"+(String) param.getValue());
			// The '&' goes only between entries, so there is never a trailing separator.
			if (iterator.hasNext()) {
				body.append('&');
			}
		}
		byte[] requestBody = body.toString().getBytes();
		  
		try {
			// サーバーへのリクエストを作成し、接続
			urlConnection = (HttpURLConnection) requestUrl.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false); // キャッシュ無効化
			// Fixed-length streaming needs the exact byte count before the output stream is
			// opened; writing a different number of bytes fails the request.
			urlConnection.setFixedLengthStreamingMode(requestBody.length);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+this.requestCharset);

			// リクエストボディの送信
			out = urlConnection.getOutputStream();
			out.write(requestBody);
			out.close();

			// レスポンスをチェック
			int responseCode = urlConnection.getResponseCode();
			// Any status other than 200, including other 2xx codes, becomes an IOException and
			// ends up as the generic failure.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("POST送信に失敗した --> ERROR CODE: "+responseCode);
			}

			// レスポンスボディの受信
			StringBuilder responseBody = new StringBuilder();
			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				// Every line gets "\r\n" appended, so a body of "1" arrives as "1\r\n" and callers
				// must trim before comparing.
				responseBody.append(String.format("%s%s", line, "\r\n"));
			}
			AppLog.debug("______受信生データ:"+responseBody.toString());

			response = responseBody.toString();

		} catch (IOException e) {
			// The exception detail is dropped; only the generic text is kept, and response stays
			// null.
			error = "問題が発生しました。しばらく経ってからもう一度やり直して下さい。";

		} finally {
			// On the normal path out was already closed after writing, so it is closed a second
			// time here. An IOException while cleaning up is logged, and the method still returns
			// null.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			} catch (IOException e) {
				AppLog.errorWithThrowable(e.getMessage(), e);
				return null;
			}
		}

		AppLog.debug("===== 送受信完了 =====");
		return null;
	}

	/**
	 * Runs on the UI thread. The dialog is dismissed only when activity is set, the same condition
	 * under which onPreExecute created it. If error is set it wins, so a failed request sends
	 * false plus the error text.
	 */
	protected void deliverResult(Void result) {
		if(activity != null){
			progressDialog.dismiss();
		}
		Message msg = new Message();
		Bundle data = new Bundle();
		if(error != null){
			data.putBoolean("http_post_success", false);
			data.putString("http_response", error);
		} else {
			data.putBoolean("http_post_success", true);
			data.putString("http_response", response);
		}
		msg.setData(data);
		lastMessage = msg.toString();
		// HttpResponseHandler reads exactly these two keys, http_post_success and http_response,
		// from the Bundle.
		handler.sendMessage(msg);
	}

	@Override
	protected Void doInBackground(Void... args) {
		return sendRequest(args);
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	@Override
	protected void onPreExecute(){
		if(activity != null){
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("データ通信中・・・");
			progressDialog.show();
		}
		if(this.service != null){
			AppLog.debug("PARENT ==> IntentService");
		}
	}


}
