/*
 * Shows a non-cancelable spinner and runs a StampFetchTask on a new thread, routing its reply
 * through DismissingResultListener so the dialog closes before the caller's listener runs. The
 * constructor replaces the static stampCache that StampFetchTask reads and writes.
 */
package com.elverio.photoedit.loader;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class ImageLoader {
	ProgressDialog progressDialog = null;
	Context context = null;
    public static EncryptedSettings stampCache = null;
    
	public ImageLoader(Context ctx){
		context = ctx;
	    stampCache = new EncryptedSettings(context);
	}
	

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
        	progressDialog.setIndeterminate(false);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
        }else if(!progressDialog.isShowing()){
        	progressDialog.show();
        }
    }


	public void load(UploadListener listener) {
		showProgress();
		// The Handler binds to the calling thread's looper, so load must be called on a looper
		// thread, and replies run there.
		StampFetchTask stampTask = new StampFetchTask(new Handler());
		UploadCallback dismissListener = new DismissingResultListener(this, listener);
		stampTask.setListener(dismissListener);
		new Thread(stampTask).start();
	}

}
