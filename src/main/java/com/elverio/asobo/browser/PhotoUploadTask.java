/*
 * Uploads the activity's bitmap as one JPEG POST and reports the server's answer. onPreExecute
 * shows a spinner dialog. doInBackground compresses the image, posts it to activity.mediaPath with
 * the media type and id in request headers, and returns the first response line or an error text.
 * onPostExecute hands that string to showResult, which turns it into a toast and finishes the
 * activity with the raw result.
 */
package com.elverio.asobo.browser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoUploadTask extends AsyncTask<Bitmap, Integer, String> {
	
	final MediaUploadActivity activity;
	private Activity context = null;
	private ProgressDialog progressDialog = null;
	
	public PhotoUploadTask(MediaUploadActivity aActivity, Activity context) {
		super();
		this.activity = aActivity;
		this.context = context;
	}
	
	@Override
	protected String doInBackground(Bitmap... arg0) {
		String message = "";
		HttpURLConnection httpConnection = null;
		OutputStream outputStream = null;
		InputStream inputStream = null;
		BufferedReader reader = null;
		// Bitmap形式のJPEGイメージをByteArrayOutputStreamに出力
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The varargs Bitmap argument is never read; the image comes from activity.bitmap,
		// compressed at JPEG quality 90 of 100.
		activity.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		try {
		    // HttpURLConnection取得
		    URL url = new URL(activity.mediaPath);
		    httpConnection = (HttpURLConnection) url.openConnection();

		    httpConnection.setRequestMethod("POST");
		    httpConnection.setRequestProperty("Content-Type", "image/jpeg");
		    // The type and id travel as request headers, not in the body; the body is only the
		    // JPEG bytes.
		    httpConnection.setRequestProperty("data_type", "photos");
		    httpConnection.setRequestProperty("data_id", activity.mediaId);
		    httpConnection.setDoInput(true);
		    httpConnection.setDoOutput(true);
		    httpConnection.setUseCaches(false);
		    httpConnection.connect();
		    
		    // HTTP要求送信
		    
		    outputStream = new BufferedOutputStream(httpConnection.getOutputStream());
		    outputStream.write(stream.toByteArray());
		    outputStream.flush();
		
		    // HTTP受信
		    inputStream = new BufferedInputStream(httpConnection.getInputStream());
		    
		    // InputStreamからString取得
		    reader = new BufferedReader(new InputStreamReader(inputStream));
		    // Only the first response line is kept. An empty body gives null, which becomes "".
		    String line = reader.readLine();
			message = line != null ? line : "";
			
			reader.close();
			inputStream.close();
		    outputStream.close();
		    httpConnection.disconnect();
		
		} catch (Exception e) {
			// Any exception, including a bad URL or a read error, ends here. This text matches no
			// code in showResult, so the user sees the generic interruption message with this text
			// appended.
			message = "Connection Error !";
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e1) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e1) {
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e1) {
				}
			}
		}
		return message;
	}
 
    /**
     * Runs on the UI thread after the upload. The dialog is never null because onPreExecute always
     * creates it. Comparisons are exact: "p58" gives the already-registered message, while " 1"
     * with a space falls to the generic branch. finishWithResponse is called with the raw result
     * whether or not the upload succeeded.
     */
    protected void showResult(String result) {
    	String message = "";
    	progressDialog.dismiss();
    	if(result.equals("1")){
    		message = "送信完了";
    	} else {
    		if(result.equals("p52")){
    			message = "写真BOXの件数が100件を超えています。";
    		} else if(result.equals("p55") || result.equals("p58")){
    			message = "既に写真が登録済みです。";
    		} else if(result.equals("p56") || result.equals("p59") || result.equals("p62")){
    			message = "写真登録期限が過ぎています。";
    		} else if(result.equals("p61")){
    			message = "既に写真または動画が登録済みです。";
    		} else {
    			message = "送信を中断しました。 / 理由:"+result;
    		}
    	}
    	Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    	activity.finishWithResponse(result);
    }

    @Override
    protected void onPostExecute(String result) {
    	showResult(result);
    }
    
    @Override
    protected void onPreExecute(){
    	progressDialog = new ProgressDialog(context);
    	progressDialog.setMessage("Now uploading...");
    	progressDialog.setIndeterminate(false);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.show();
    }
}
