/*
 * Fetches the stamp resource list from the ServerEndpoints resources URL with a conditional GET;
 * run belongs on a worker thread, and each result is posted to the handler given at construction.
 * On 200 the body is read as UTF-8, its Last-Modified header is saved in ImageLoader.stampCache
 * for the next If-Modified-Since, and the text goes out through JsonDeliveryTask; on 304
 * NotModifiedTask sends the code. Any other status or failure sets connerr, so the finally block
 * posts ErrorReporter after disconnecting. setListener must be called before run, since the posted
 * tasks read listener.
 */
package com.elverio.photoedit.loader;

import android.os.Handler;

import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.util.AppLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class StampFetchTask implements Runnable {
	
	Handler handler;
	UploadCallback listener = null;
	
	//	コンストラクタ
	public StampFetchTask(Handler h) {
		handler = h;
	}
	public void setListener(UploadCallback l){
		listener = l;
	}


	@Override
	public void run() {
		String buf;
		int responseCode;
		boolean connerr = false;
		HttpURLConnection con = null;
	    Map<String, Object> sendData = new HashMap<String, Object>();
	    Map<String, Object> responseData = new HashMap<String, Object>();

		String reqUrl = null;
		try {
			ServerEndpoints se = new ServerEndpoints();
			reqUrl = se.getResourcesUrl();	//	コンテンツ/スタンプのURL
			URL url;
			try {
				url = new URL(reqUrl);
			} catch (MalformedURLException ex) {
				connerr = true;
				AppLog.debug("err1:" + ex.toString());
				sendData.put("exception", ex.toString());
				AnalyticsLogger.logUnexpectedCycle50(sendData, 515);
				// Returning still runs the finally block, which posts the error and logs
				// analytics.
				return;
			}
			sendData.put("url", url);
			AppLog.debug("@@ url = " + url);
			try {
				con = (HttpURLConnection) url.openConnection();
			} catch (IOException ex) {
				connerr = true;
				AppLog.debug("err2:" + ex.toString());
				sendData.put("exception", ex.toString());
				AnalyticsLogger.logUnexpectedCycle50(sendData, 516);
				return;
			}
			// The value saved from the previous 200 reply lets the server answer 304 when nothing
			// changed.
			con.setRequestProperty("If-Modified-Since",ImageLoader.stampCache.getSecureString("last_modified"));	 //	キャッシュヘッダ

			// Local caching is off, so freshness depends only on the If-Modified-Since header.
			con.setUseCaches(false);
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			try {
				con.setRequestMethod("GET");
			} catch (ProtocolException ex) {
				connerr = true;
				AppLog.debug("err3:" + ex.toString());
				sendData.put("exception", ex.toString());
				AnalyticsLogger.logUnexpectedCycle50(sendData, 517);
				return;
			}
			con.setRequestProperty("Connection", "Keep-Alive");

			// getResponseCode sends the request; its IOExceptions reach the outer catch.
			responseCode = con.getResponseCode();
            responseData.put("response_code", responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) { // HTTP_OK=200
				InputStream in = con.getInputStream();
				StringBuffer sb = new StringBuffer();
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				// readLine drops line breaks, so a body "{\n}" is joined as "{}"; JSON still
				// parses because raw line breaks there can only be whitespace.
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
				try{
					// A close failure is only logged; the body already read is still delivered.
					in.close();
				}catch(Exception e){
					e.printStackTrace();
					responseData.put("exception", e.toString());
					AnalyticsLogger.logUnexpectedCycle50(responseData, 518);
				}

				buf = sb.toString();
				final String json_s = buf;	// ここはJSON
				final String today = con.getHeaderField("Last-Modified");
                // Saved before delivery, so the next run's request carries this value.
                ImageLoader.stampCache.putSecureString("last_modified", today);
				AppLog.debug(today+"JSON結果" + buf);
				handler.post(new JsonDeliveryTask(this, json_s));

			} else if (responseCode == HttpURLConnection. HTTP_NOT_MODIFIED) {
				handler.post(new NotModifiedTask(this, responseCode));	//	not-modified
			} else {
				AppLog.debug("err7:response" + responseCode);
				// Any status other than 200 or 304 counts as a connection error.
				connerr = true;
			}
		} catch (Exception ex) {
			connerr = true;
			AppLog.debug("err8:" + ex.toString());
			responseData.put("exception", ex.toString());
			AnalyticsLogger.logUnexpectedCycle50(responseData, 519);
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception ex) {
					responseData.put("exception", ex.toString());
					AnalyticsLogger.logUnexpectedCycle50(responseData, 520);
					AppLog.debug("err11:" + ex.toString());
				}
			}
			if (connerr == true) {
				String errmsg = "Connection Error !";
				AppLog.debug("err9:" + errmsg);
				handler.post(new ErrorReporter(this));
			}
			// Both events are sent on every exit, including early returns, with sendData holding
			// the URL or exception and responseData the status or exception.
			AnalyticsLogger.logEventCycle50("photoedit_get_stamp_send_sv", sendData);
			AnalyticsLogger.logEventCycle50("photoedit_get_stamp_sv_response", responseData);
		}
	}

}
