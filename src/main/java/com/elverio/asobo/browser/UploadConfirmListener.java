/*
 * Confirm-button handler that starts the upload that matches activity.mediaType. Type 1 uploads
 * the photo inside the activity through PhotoUploadTask. Type 2 passes the video path and media id
 * to MediaUploadService, shows a toast and finishes the activity at once. Any other type does
 * nothing.
 */
package com.elverio.asobo.browser;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

class UploadConfirmListener implements DialogInterface.OnClickListener {
	
	final MediaUploadActivity activity;
	
	UploadConfirmListener(MediaUploadActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(activity.mediaType == 1){
			// 画像データの送信
			new PhotoUploadTask(activity, activity).execute(activity.bitmap);
		}
		if(activity.mediaType == 2){
			// 動画データの送信
			Intent intent = new Intent(activity.getBaseContext(), MediaUploadService.class);
			intent.putExtra("movie_add", activity.videoPath);
			intent.putExtra("media_id", activity.mediaId);
			activity.startService(intent);
			Toast.makeText(activity.getApplicationContext(), "動画のアップロードを始めました！", Toast.LENGTH_LONG).show();
			activity.finish();
		}
	}
}
