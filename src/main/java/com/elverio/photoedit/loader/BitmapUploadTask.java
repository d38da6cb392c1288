/*
 * Uploads one bitmap as a JPEG POST body and reports back through a Handler. run() opens a
 * connection to PhotoUploader.currentUrl tagged with PhotoUploader.dataId, buffers the encoded
 * image in memory, writes it out and reads the reply. HTTP 200 posts a ResponseDispatcher with the
 * reply's first line, while any failure sets connectionError so the inner finally posts a
 * ConnectionErrorNotifier instead. The map log gathers request details and log1 response details,
 * and the outer finally sends both as events whatever the outcome. setCallback must be called
 * before the thread starts, since the dispatcher reads callback when it runs.
 */
package com.elverio.photoedit.loader;

import android.graphics.Bitmap;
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

public class BitmapUploadTask implements Runnable {

	String url = null;
	Bitmap bitmap;
	ErrorListener callback = null;
	/**
	 * Everything run() posts runs on this handler's thread, so results and error notices reach
	 * listeners there rather than on the upload thread.
	 */
	Handler handler;


	public BitmapUploadTask(String url, Bitmap bitmap, Handler handler) {
		this.url = url;
		this.bitmap = bitmap;
		this.handler = handler;
	}

	public void setCallback(ErrorListener callback) {
		this.callback = callback;
	}


	@Override
	public void run() {

        // Early returns still pass through both finally blocks, so maps holding only the steps
        // reached so far get logged.
        Map<String, Object> log = new HashMap<String, Object>();
        Map<String, Object> log1 = new HashMap<String, Object>();

  	URL u;
		HttpURLConnection con = null;
		boolean connectionError = false;
		String retStr;

		ProgressOutputStream out = null;
		ByteArrayOutputStream bo = null;
		Thread watchdog = null;


		try {

			try {

				try {
					u = new URL(PhotoUploader.currentUrl);
	                log.put("url", u);
					AppLog.debug("@@ url = "+u);

				} catch (MalformedURLException e) {
					connectionError = true;
					AppLog.debug("err1:"+e.toString());
	                log.put("exception", e.toString());
	                AnalyticsLogger.logUnexpectedCycle50(log, 505);
					return;
				}

				try {
					con = (HttpURLConnection) u.openConnection();
				} catch (IOException e) {
					connectionError = true;
					AppLog.debug("err2:"+e.toString());
	                log.put("exception", e.toString());
	                AnalyticsLogger.logUnexpectedCycle50(log, 506);
					return;
				}

				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);

				con.setConnectTimeout(15000);
				con.setReadTimeout(30000);

				try {
					con.setRequestMethod("POST");
				} catch (ProtocolException e) {
					connectionError = true;
					AppLog.debug("err3:"+e.toString());
                    log.put("exception", e.toString());
                    AnalyticsLogger.logUnexpectedCycle50(log, 507);
					return;
				}

				// Request properties and the method must be set before getOutputStream connects,
				// which is why they come before the body is sent.
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Content-Type", "image/jpeg");
				con.setRequestProperty("data_type", "photos");
				con.setRequestProperty("data_id", PhotoUploader.dataId);

                log.put("data_id", PhotoUploader.dataId);

	    		// The monitor gets this thread, the connection and a limit of 30*1500 = 45000, and
	    		// runs on its own thread alongside the upload.
	    		TimeoutMonitor tm = new TimeoutMonitor(Thread.currentThread(), con, 30*1500);
	    		watchdog = new Thread(tm);
	    		watchdog.start();

	    		// The whole JPEG at quality 100 plus a trailing CRLF is encoded into memory first,
	    		// so its byte count is known before the stream to the server opens.
	    		bo = new ByteArrayOutputStream();
	    		DataOutputStream dos = new DataOutputStream(bo);


	    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, dos);
		        try {
					dos.writeBytes("\r\n");
				} catch (IOException e) {
					connectionError = true;
					AppLog.debug("err4:"+e.toString());
                    log.put("exception", e.toString());
                    AnalyticsLogger.logUnexpected(log, 404);
                    AnalyticsLogger.logUnexpectedCycle50(log, 508);
					return;
				}


		        int size = bo.size();
                log.put("totla_size", size);
		    	try {

		    		out = new ProgressOutputStream(con.getOutputStream(),size);

				} catch (IOException e) {
					connectionError = true;
					AppLog.debug("err5:"+e.toString());
                    log.put("exception", e.toString());
                    AnalyticsLogger.logUnexpectedCycle50(log, 509);
					return;
				}

				try {
					bo.writeTo(out);
				} catch (IOException e) {
					connectionError = true;
					AppLog.debug("err6:"+e.toString());
                    log.put("exception", e.toString());
                    AnalyticsLogger.logUnexpectedCycle50(log, 510);
					return;
				}

				out.flush();
				out.close();
				bo.close();
				dos.close();

				int res = con.getResponseCode();
                log1.put("response_code", res);
				if (res == HttpURLConnection.HTTP_OK) {

		    		InputStream in = new BufferedInputStream(con.getInputStream());
		    		BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
		            // Only the first line is read; an empty body is passed on as "".
		            retStr = streamReader.readLine();
		            streamReader.close();

					// Returning here still runs the inner finally for cleanup, and connectionError
					// stays false, so no error notice is posted.
					handler.post(new ResponseDispatcher(this, retStr != null ? retStr : ""));

					return;

				} else {

					// A non-200 code sets the flag and falls through to the finally, which posts
					// the error notice; no ResponseDispatcher is sent.
					connectionError = true;
					AppLog.debug("err7:response"+res);

				}

			} catch (Exception e) {
				// Any other exception, including one from getResponseCode or from reading the
				// reply, is logged into log1 with code 511 and treated as a connection error.
				connectionError = true;
				AppLog.debug("err8:"+e.toString());
                log1.put("exception", e.toString());
                AnalyticsLogger.logUnexpected(log1, 511);

			} finally {
				// The upload is over either way: the watchdog stops without logging a timeout.
				if (watchdog != null) {
					watchdog.interrupt();
				}
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (Exception e) {
						AppLog.debug("err9:"+e.toString());
                        log1.put("exception", e.toString());
                        AnalyticsLogger.logUnexpectedCycle50(log1, 512);
					}
				}

				if (bo != null) {
					try {
						bo.close();
					} catch (Exception e) {
						AppLog.debug("err10:"+e.toString());
                        log1.put("exception", e.toString());
                        AnalyticsLogger.logUnexpectedCycle50(log1, 513);
					}
				}
				if (con != null) {
					try {
						con.disconnect();
					} catch (Exception e) {
						AppLog.debug("err11:"+e.toString());
                        log1.put("exception", e.toString());
                        AnalyticsLogger.logUnexpectedCycle50(log1, 514);
					}
				}

				if(bitmap != null) {
				}

				// This check is also reached after every early return from a failed step, since
				// those returns run this finally block.
				if(connectionError) {

					AppLog.debug("err9:Connection Error !");
					handler.post(new ConnectionErrorNotifier( this ));

				}
			}
		} finally {

            AnalyticsLogger.logEventCycle50("photoedit_upload_send_sv", log);
            AnalyticsLogger.logEventCycle50("photoedit_upload_sv_response", log1);
		}
	}
	
}
