/*
 * Lets the user pick a photo or video from the device, shows a downsampled preview of a chosen
 * photo, and confirms the choice before sending. onCreate reads MEDIA_ID, SELECTER, TYPE and
 * LASTURL from the launching intent, picks the photo or movie endpoint, and starts the picker when
 * SELECTER is 0. onActivityResult reads the picked file's path, decodes a preview or keeps the
 * video path, then runs UploadCheckRunnable after a delay. The send button runs checkNetwork and
 * then showConfirmDialog, whose OK and NG listeners act on the choice. finishWithResponse returns
 * RESPONSE and LASTURL to the caller.
 */
package com.elverio.asobo.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class MediaUploadActivity extends Activity implements View.OnClickListener{
	private ServerEndpoints pathProvider = new ServerEndpoints();
	String mediaPath, videoPath, mediaId;
	private ImageView previewImage;
	Bitmap bitmap = null;
	/**
	 * 1 means photo and 2 means video; onCreate turns any other TYPE value into 1.
	 */
	int mediaType;
	private int selectorMode;
	private static String className = "MediaUploadActivity";
	private static String TAG = "ASOBO";
	private String lastUrl;
	private Runnable pendingTask;
	/**
	 * Delay in milliseconds between receiving a pick and running UploadCheckRunnable.
	 */
	private final int resultDelayMs = 1000;
	private Handler handler = new Handler();

	private Button backButton, sendButton;

	protected void startPicker(){
		Intent intent = new Intent();
		// 1:写真 2:動画
		if( mediaType == 2 ) {
			intent.setType("video/*");
		} else {
			intent.setType("image/*"); // default
		}
		
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// This second setAction replaces the first, so the intent goes out as ACTION_PICK.
		intent.setAction(Intent.ACTION_PICK);
		// Request code 1 is the only one onActivityResult accepts.
		startActivityForResult(intent, 1);
	}

	/**
	 * Returns the given response, plus the LASTURL value received at launch, to the calling
	 * activity.
	 */
	protected void finishWithResponse(String response) {
		/* Update lastURL */
		Intent data = new Intent();
		data.putExtra("RESPONSE", response);
		data.putExtra("LASTURL", lastUrl);
		setResult(RESULT_OK,
				data);
		finish();
	}

	protected void showConfirmDialog() {
		String msg = null;

		// onCreate forces mediaType to 1 or 2, so msg is set for either type.
		if( mediaType == 1 ) {
			msg = "表示されている画像で宜しいですか？";
		}
		if( mediaType == 2 ) {
			msg = "選択した動画で宜しいですか？";
		}
		//アラートダイアログを生成
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("確認");
		builder.setMessage(msg);
		//OKボタンをtitle=okとして登録
		DialogInterface.OnClickListener positiveListener=new UploadConfirmListener(this);
		builder.setPositiveButton("OK", positiveListener);
		DialogInterface.OnClickListener negativeListener=new CancelUploadListener(this);
		builder.setNegativeButton("NG", negativeListener);

		//BACKキー(スマホに搭載されている)のタッチ操作を可能とする。 
		//trueなのでアラートダイアログの外側をクリック時にダイアログを閉じる。
		//falseなら、この場合はダイアログは閉じない
		builder.setCancelable(true);

		//AlertDialogを表示
		builder.create().show();
	}
	
	/**
	 * Returns true only when an active network is connected. Otherwise it shows a warning dialog
	 * and returns false, so the caller skips the action.
	 */
	protected boolean checkNetwork() {
       
		boolean connect = false;
		// network
		ConnectivityManager manager =
                (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
        	connect = true;
        } else {
        	//アラートダイアログを生成
    		AlertDialog.Builder builder=new AlertDialog.Builder(this);
    		builder.setTitle("ネットワーク接続確認");
    		builder.setMessage("ネットワーク接続状況が不安定なようです。接続状況を確認して下さい。");
    		//OKボタンをtitle=okとして登録
    		DialogInterface.OnClickListener positiveListener=new DismissListener(this);
    		builder.setPositiveButton("OK", positiveListener);
    		//BACKキー(スマホに搭載されている)のタッチ操作を可能とする。 
    		//trueなのでアラートダイアログの外側をクリック時にダイアログを閉じる。
    		//falseなら、この場合はダイアログは閉じない
    		builder.setCancelable(true);

    		//AlertDialogを表示
    		builder.create().show();
        }
        
        return connect;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or any other request code closes the activity.
		if(resultCode!=RESULT_OK||requestCode!=1)  {//不正の型
			finish();
		}else{
	    Uri uri = data.getData();
	    ContentResolver cr= getContentResolver();
	    Cursor c = cr.query(uri, null, null, null, null);
	    c.moveToPosition(0);
	    // Reads the path from the data column of the first row.
	    String tmppath = c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
	    c.close();
	    
	    if( mediaType == 1 ) {
			// Frees the previous preview's pixels before a new photo is decoded.
			if (bitmap != null) {
				bitmap.recycle();
			}
			Options option = new Options();
			// This first pass reads only the image's size, without allocating any pixels.
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(tmppath, option);

			// A 1520x1680 photo gives 1520/380+1=5 and 1680/420+1=5, so scale is 5; a 100x100
			// photo gives 1 and is decoded at full size.
			int scaleW = option.outWidth / 380 + 1;
			int scaleH = option.outHeight / 420 + 1;
			int scale = Math.max(scaleW, scaleH);

			option.inJustDecodeBounds = false;
			option.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(tmppath, option);
			previewImage.setImageBitmap(bitmap);
		}
	    else if( mediaType == 2 ) {
	    	// For a video only the path is kept; no preview is decoded.
	    	videoPath = tmppath;
	    } else {
	    	finish(); // other type, quit
	    }
		// 画像選択の後決定ダイアログを表示する
		pendingTask = new UploadCheckRunnable(this);
		// pendingTask holds the runnable, which runs resultDelayMs (1000 ms) later on this
		// activity's handler.
		handler.postDelayed(pendingTask, resultDelayMs);
		}
	}

	@Override
	public void onClick(View v) {
        // The back and send checks are independent; back simply closes the activity.
        if( v == backButton )
			finish();
		
		if( v == sendButton ) {
			// ネットワークのチェック
			if(checkNetwork())
				showConfirmDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.media_upload);
		
		previewImage = (ImageView) findViewById(R.id.choice_image);
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);

		Intent intent = getIntent();
		// MEDIA_ID and LASTURL are null if the launching intent does not carry them.
		mediaId = intent.getStringExtra("MEDIA_ID");
		selectorMode = intent.getIntExtra("SELECTER", 0);
		// 動画、写真の選択表示のための種類取得
		mediaType = intent.getIntExtra("TYPE", 0);
		lastUrl = intent.getStringExtra("LASTURL");
		
		if( mediaType == 1 ) {
			mediaPath = pathProvider.getPhotoUrl();
		} else if( mediaType == 2 ) {
			 mediaPath = pathProvider.getMovieUrl();
		} else {
			// A missing or unknown TYPE falls back to photo.
			mediaType = 1;
			mediaPath = pathProvider.getPhotoUrl();
		}
		
		// When SELECTER is non-zero, the picker is not started from here.
		if (selectorMode == 0) {
			startPicker();
		}

		
	}
}
