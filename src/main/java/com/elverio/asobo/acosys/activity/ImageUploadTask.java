/*
 * Uploads a bitmap as a single JPEG POST body and reports the outcome through a Handler. run()
 * reads the target URL and media id from static fields of MenuActivity, compresses the bitmap into
 * memory and streams it through a ProgressOutputStream. It also starts a ForceTimeoutTask thread
 * that disconnects the connection if the exchange runs past 45 seconds. On HTTP 200 the first
 * response line goes to the callback via ResponseRunnable, and every failure path posts
 * ErrorRunnable instead. The bitmap is recycled on each exit, and two analytics maps are logged at
 * the end of each path.
 */
package com.elverio.asobo.acosys.activity;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Handler;

import com.elverio.asobo.acosys.http.ProgressOutputStream;
import com.elverio.asobo.analytics.AnalyticsLogger;
import com.elverio.util.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageUploadTask implements Runnable {
	String name = null;
	/**
	 * Owned by the task after construction: run() recycles it and clears the field on every exit,
	 * so callers must not draw or reuse it afterwards.
	 */
	Bitmap bitmap;
	/**
	 * The result runnables execute on this handler's thread, so the callback is only invoked
	 * there.
	 */
	Handler handler;

	/**
	 * Must be set through setCallback before run(), since ResponseRunnable and ErrorRunnable read
	 * this field when they execute and call onResult on it directly.
	 */
	UploadCallback listener = null;
	public ImageUploadTask(String name,Bitmap bitmap, Handler handler){
		this.name = name;
		this.bitmap = bitmap;
		this.handler = handler;

	}

	public void setCallback(UploadCallback callback){
		listener = callback;
	}

	@Override
	public void run() {
		// param collects request-side data (url, data_id, totla_size, exception) and result
		// collects response_code or cleanup exceptions; each is logged as its own event at the end
		// of every path.
		Map<String , Object> param = new HashMap<String, Object>();
		Map<String , Object> result = new HashMap<String, Object>();
		HttpURLConnection httpUrlConnection = null;
		URL url = null;
		ProgressOutputStream outputStream = null;
		BufferedReader reader = null;
		boolean error = false;
		int responseCode = 0;
		ByteArrayOutputStream byteArrayOutputStream = null;
		// Stays null if the task stops before the watchdog is started, which is why finally checks
		// it before interrupting.
		Thread killer = null;
		try {
			// The URL is read when the task runs, not when it is constructed, so it reflects
			// MenuActivity's value at that moment.
			url = new URL(MenuActivity.uploadUrl);
			param.put("url", url);
			AppLog.debug("@@ url = " + url);
		} catch (MalformedURLException e) {
			AppLog.debug("err1:" + e.toString());
			param.put("exception", e.toString());
			AnalyticsLogger.logUnexpected(param, 401);
			if (outputStream != null)
			{
				try
				{
					outputStream.flush();
					outputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err9:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 408);
				}
			}
			if (byteArrayOutputStream != null)
			{
				try
				{
					byteArrayOutputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err10:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 409);
				}
			}
			if (httpUrlConnection != null)
			{
				try
				{
					httpUrlConnection.disconnect();
				}
				catch(Exception ee)
				{
					AppLog.debug("err11:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 410);
				}
			}
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			AppLog.debug("err9:Connection Error !");
			// Failure reaches the callback on the handler's thread with the fixed error text.
			handler.post(new ErrorRunnable(ImageUploadTask.this));
			AnalyticsLogger.logEventCycle40("media_upload_send_sv", param);
			AnalyticsLogger.logEventCycle40("media_upload_sv_response", result);
			return;
		} catch (Exception e) {
			AppLog.debug("err8:" + e.toString());
			result.put("exception", e.toString());
			AnalyticsLogger.logUnexpected(result, 407);
			if (outputStream != null)
			{
				try
				{
					outputStream.flush();
					outputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err9:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 408);
				}
			}
			if (byteArrayOutputStream != null)
			{
				try
				{
					byteArrayOutputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err10:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 409);
				}
			}
			if (httpUrlConnection != null)
			{
				try
				{
					httpUrlConnection.disconnect();
				}
				catch(Exception ee)
				{
					AppLog.debug("err11:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 410);
				}
			}
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			AppLog.debug("err9:Connection Error !");
			handler.post(new ErrorRunnable(ImageUploadTask.this));
			AnalyticsLogger.logEventCycle40("media_upload_send_sv", param);
			AnalyticsLogger.logEventCycle40("media_upload_sv_response", result);
			return;
		}
		try {
			// openConnection only creates the connection object; the network is first touched when
			// the output stream is requested.
			httpUrlConnection = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			AppLog.debug("err2:" + e.toString());
			param.put("exception", e.toString());
			AnalyticsLogger.logUnexpected(param, 402);
			if (outputStream != null)
			{
				try
				{
					outputStream.flush();
					outputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err9:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 408);
				}
			}
			if (byteArrayOutputStream != null)
			{
				try
				{
					byteArrayOutputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err10:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 409);
				}
			}
			if (httpUrlConnection != null)
			{
				try
				{
					httpUrlConnection.disconnect();
				}
				catch(Exception ee)
				{
					AppLog.debug("err11:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 410);
				}
			}
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			AppLog.debug("err9:Connection Error !");
			handler.post(new ErrorRunnable(ImageUploadTask.this));
			AnalyticsLogger.logEventCycle40("media_upload_send_sv", param);
			AnalyticsLogger.logEventCycle40("media_upload_sv_response", result);
			return;
		} catch (Exception e) {
			AppLog.debug("err8:" + e.toString());
			result.put("exception", e.toString());
			AnalyticsLogger.logUnexpected(result, 407);
			if (outputStream != null)
			{
				try
				{
					outputStream.flush();
					outputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err9:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 408);
				}
			}
			if (byteArrayOutputStream != null)
			{
				try
				{
					byteArrayOutputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err10:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 409);
				}
			}
			if (httpUrlConnection != null)
			{
				try
				{
					httpUrlConnection.disconnect();
				}
				catch(Exception ee)
				{
					AppLog.debug("err11:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 410);
				}
			}
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			AppLog.debug("err9:Connection Error !");
			handler.post(new ErrorRunnable(ImageUploadTask.this));
			AnalyticsLogger.logEventCycle40("media_upload_send_sv", param);
			AnalyticsLogger.logEventCycle40("media_upload_sv_response", result);
			return;
		}
		try {
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);
			// Connect timeout 15 s and read timeout 30 s bound single operations, while the
			// watchdog below caps the whole exchange at 45 s.
			httpUrlConnection.setConnectTimeout(15*1000);
			httpUrlConnection.setReadTimeout(30*1000);
			try {
				httpUrlConnection.setRequestMethod("POST");
			} catch (ProtocolException e) {
				error = true;
				AppLog.debug("err3:" + e.toString());
				param.put("exception", e.toString());
				AnalyticsLogger.logUnexpected(param, 403);
				// This return still runs finally, where error=true makes it post ErrorRunnable and
				// log both maps; the later returns in this block behave the same way.
				return;
			}
			httpUrlConnection.setRequestProperty(
					"Connection", "Keep-Alive");
			httpUrlConnection.setRequestProperty("Content-Type", "image/jpeg");
			httpUrlConnection.setRequestProperty("data_type", "photos");
			// The media id travels as a request header and is also recorded in the analytics
			// params.
			httpUrlConnection.setRequestProperty("data_id", MenuActivity.mediaId);
			param.put("data_id", MenuActivity.mediaId);

			// Force-disconnects the connection after 45 seconds
			killer = new Thread(new ForceTimeoutTask(Thread.currentThread(), httpUrlConnection, 45*1000));
			// The killer is interrupted in the finally block once the exchange has ended.
			killer.start();
			// The whole JPEG is buffered in memory first so its exact length is known before the
			// upload stream is opened; that total is handed to ProgressOutputStream.
			byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
			// Quality 100 is the highest JPEG quality setting; compress writes straight into the
			// byte buffer through dos.
			bitmap.compress(CompressFormat.JPEG, 100,  dos);
			try {
				// A trailing CRLF is appended after the image bytes and counted in len: a
				// 1,000-byte JPEG gives len 1,002.
				dos.writeBytes("\r\n");
			} catch (IOException e) {
				error = true;
				AppLog.debug("err4:" + e.toString());
				param.put("exception", e.toString());
				AnalyticsLogger.logUnexpected(param, 404);
				return;
			}
			int len = byteArrayOutputStream.size();
			param.put("totla_size", len);
			try {
				// Requesting the output stream makes the connection, so connect failures surface
				// here and are logged with code 405.
				outputStream = new ProgressOutputStream(httpUrlConnection.getOutputStream(), len);
			} catch (IOException e) {
				error = true;
				AppLog.debug("err5:" + e.toString());
				param.put("exception", e.toString());
				AnalyticsLogger.logUnexpected(param, 405);
				return;
			}

			try {
				// writeTo copies all buffered bytes into the progress stream in one call.
				byteArrayOutputStream.writeTo(outputStream);
			} catch (IOException e) {
				error = true;
				AppLog.debug("err6:" + e.toString());
				param.put("exception", e.toString());
				AnalyticsLogger.logUnexpected(param, 406);
				return;
			}
			// The request body is closed before getResponseCode, which completes the request and
			// waits for the reply.
			outputStream.flush();
			outputStream.close();
			byteArrayOutputStream.close();
			dos.close();

			responseCode = httpUrlConnection.getResponseCode();
			result.put("response_code", responseCode);
			// Only status 200 counts as success; any other code, including other 2xx values, sets
			// error so the callback gets the error text instead.
			if (responseCode == 200) {
				InputStream is = new BufferedInputStream(
						httpUrlConnection.getInputStream());
				reader = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the body is forwarded; an empty body yields null, which
				// is passed on as an empty string.
				String streamJson = reader.readLine();
				reader.close();
				handler.post(new ResponseRunnable(ImageUploadTask.this, streamJson != null ? streamJson : ""));
			} else {
				AppLog.debug("err7:response" + responseCode);
				error = true;
			}
		} catch (Exception e) {
			error = true;
			AppLog.debug("err8:" + e.toString());
			result.put("exception", e.toString());
			AnalyticsLogger.logUnexpected(result, 407);
		} finally {
			// Interrupting the watchdog ends its sleep, and it returns without logging a timeout
			// or disconnecting.
			if (killer != null)
			{
				killer.interrupt();
			}
			// Cleanup runs on success too; each step has its own catch, logged as 408, 409 or 410,
			// so one failure does not skip the others or the bitmap recycle.
			if (outputStream != null)
			{
				try
				{
					outputStream.flush();
					outputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err9:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 408);
				}
			}
			if (byteArrayOutputStream != null)
			{
				try
				{
					byteArrayOutputStream.close();
				}
				catch(Exception ee)
				{
					AppLog.debug("err10:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 409);
				}
			}
			if (httpUrlConnection != null)
			{
				try
				{
					httpUrlConnection.disconnect();
				}
				catch(Exception ee)
				{
					AppLog.debug("err11:" + ee.toString());
					result.put("exception", ee.toString());
					AnalyticsLogger.logUnexpected(result, 410);
				}
			}
			if (bitmap != null)
			{
				bitmap.recycle();
				bitmap = null;
			}
			// Success has already posted ResponseRunnable inside the try, so the error runnable is
			// posted only when a failure path set the flag.
			if (error)
			{
				AppLog.debug("err9:Connection Error !");
				handler.post(new ErrorRunnable(ImageUploadTask.this));
			}
			// Both events are logged after cleanup, so result also carries any exception raised
			// while closing.
			AnalyticsLogger.logEventCycle40("media_upload_send_sv", param);
			AnalyticsLogger.logEventCycle40("media_upload_sv_response", result);
		}
	}

}
