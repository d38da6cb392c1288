/*
 * Uploads one local video file to a server on an IntentService worker thread and reports the
 * outcome as a notification. onHandleIntent reads the file path and media id from the intent,
 * posts a start notice and calls uploadMovie. uploadMovie validates the input, checks the size and
 * the network, sends the file as one multipart POST, and returns either the server's first reply
 * line or a local status code. showResult turns that code into a title and message and posts it
 * through postNotification under id 1, so each new notice replaces the one before it. The endpoint
 * URL comes from a static ServerEndpoints that every constructor replaces.
 */
package com.elverio.asobo.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.elverio.util.AppLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MediaUploadService extends IntentService {
    /**
     * Set for each intent in onHandleIntent, so the values from the last handled intent stay here
     * until the next one arrives.
     */
    private String filePath = null;
    private String mediaId = null;

    /**
     * Static and rebuilt by each constructor; uploadMovie reads the movie upload URL from it.
     */
    private static ServerEndpoints config;

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super
	 * constructor is used to give a name to the IntentService's worker thread.
	 * 
	 * @param name Used to name the worker thread, important only for debugging.
	 */
	public MediaUploadService(String name) {
		super(name);
		AppLog.debug("CALLED >>>>> コンストラクタ: 2 / 引数name:" + name);
		config = new ServerEndpoints();
	}
	/**
	 *  name of the worker thread name is "MediaUploadService".
	 */
	public MediaUploadService() {
		super("MediaUploadService");
		AppLog.debug("CALLED >>>>> コンストラクタ: 1");
		config = new ServerEndpoints();
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    AppLog.logCalled();
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    AppLog.logCalled();
	}

	@Override
	/** This method will be called automatically when startService() is executed */
	public void onStart(Intent intent, int startId) {
	    // The super call is required because IntentService's onStart queues the intent that later
	    // reaches onHandleIntent.
	    super.onStart(intent, startId);
	    AppLog.logCalled();
	}

		@Override
	    // This method will be called from worker thread automatically
	    // メインスレッドとは別のワーカースレッドで動作する
	    protected void onHandleIntent(Intent intent) {
		    AppLog.debug("<<<<< CALLED >>>>>");
		    // Read from this intent on the worker thread; a missing extra leaves them null.
		    filePath = intent.getStringExtra("movie_add");
		    mediaId  = intent.getStringExtra("media_id");
		    // Every notification in this service uses id 1, so the result posted later overwrites
		    // this start notice.
		    showNotification( 1, 1, "Video Upload - START" , "動画をアップロード中です...");
	    	// The upload runs only when both values are non-empty; otherwise the start notice is
	    	// replaced by an error notice under the same id.
	    	if (filePath.length() > 0 && mediaId.length() > 0) {
			    // ret is either the server's reply line or a local code such as v51 or v90 to v99,
			    // which showResult maps to text.
			    String ret=uploadMovie( mediaId, filePath );
			    AppLog.debug("CALLED >>>>> レスポンスコード:"+ret);
	    		showResult(ret);
	    	} else {
			    showNotification( 1, 1, "Video Upload - エラー" , "動画をアップロードでエラーが発生しました。");
	    	}
	    }

	/**
	 * Returns v90 for a null or empty id or path, v91 for a malformed URL, v92 when the path is
	 * not a regular file, v99 with no active network, and v51 for files over 10,000,000 bytes. It
	 * returns v98 for any I/O failure or non-200 reply, and otherwise the first line of the
	 * response body, or an empty string if the body has none.
	 */
	private String uploadMovie( String mid, String fp) {
		HttpURLConnection con   = null;
		DataOutputStream dos    = null;
		FileInputStream stream  = null;
		BufferedReader breader  = null;
		// Starts as v99, the no-network code; the success path and the catch both overwrite it.
		String responseMessage = "v99";
		if( mid == null) {
			return "v90";
		}else{
			if( fp == null) {
				return "v90";
			}
		}
		if( mid.length() == 0 ) {
			return "v90";
		}else{
			if( fp.length() == 0) {
				return "v90";
			}
		}
		// ---------------------------------------------
		URL ul = null;
		String sv_url = config.getMovieUrl();
		try {
			ul = new URL(sv_url);
		} catch (Exception e) {
			AppLog.errorWithThrowable("例外発生 Reason:", e);
			return "v91";
		}
        String FILE_PATH  = fp;
        AppLog.debug(">>>>> FilePath: " + FILE_PATH);
	    File file = new File(FILE_PATH);
	    // isFile is false for a missing path and for a directory, and both cases give v92.
	    if (! file.isFile()) {
	    	AppLog.error(">>>>> This is not a File !");
	    	return "v92";
	    }else{
	    	String fname = file.getPath().toString();
	    	// This is the text after the last dot: /sdcard/a/clip.mp4 gives mp4. With no dot,
	    	// lastIndexOf returns -1 and the whole path is used.
	    	String post = fname.substring(fname.lastIndexOf(".")+1, fname.length());
	    	AppLog.debug(">>>>> FILE_PATH: "+fname + " / SV_URL: " + sv_url + " / EXT: "+ post);
		    boolean flag = checkNetwork();
		    if (! flag) {
		    	return "v99";
		    }
		    // -----------------------------
		    try {
	            stream = new FileInputStream(new File(FILE_PATH));
	            int bytesAvailable = stream.available();
	            // The file length, cast to int, becomes the size of the single read buffer; files
	            // over the limit stop here with v51 before any connection is opened.
	            int bufferSize = (int) file.length();
	            if( bufferSize > 10000000) {
	        	    AppLog.debug("この動画は規定サイズの10Mb越えてます-->" + " Size:"+bytesAvailable + " / bufferSize: " + bufferSize );
	        	    responseMessage = "v51";
	        	    return responseMessage;
	            }
	    		con = (HttpURLConnection) ul.openConnection();
	        	con.setRequestMethod("POST");
	            // =========== リクエストヘッダー
	        	con.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + "*****");
	            // The custom headers send the bytes still readable from the stream, a fixed data
	            // type, the media id and the extension alongside the body.
	            con.setRequestProperty( "data-length", String.valueOf(stream.available()) );
	            con.setRequestProperty( "data_type", "videos");
	            con.setRequestProperty( "data_id", mid);
	            con.setRequestProperty( "extention", post );
	        	// outputを使用 (POSTやPUT)
	            con.setDoInput(true);
	        	// getOutputStream needs doOutput set to true, or writing the body fails.
	        	con.setDoOutput(true);
	        	con.setUseCaches(false);
	        	// =========== 接続
	        	con.connect();
	        	AppLog.debug(">>>>> Connected.");
	            // ===========POSTデータ.1
	        	dos = new DataOutputStream(con.getOutputStream());
	        	// The body is laid out as: opening boundary, a part header with a fixed file name,
	        	// a blank line, the raw file bytes, CRLF, and then the closing boundary with a
	        	// trailing --.
	        	dos.writeBytes( "--" + "*****"  + "\r\n");
	            // ===========POSTデータ.2
	        	dos.writeBytes( "Content-Disposition: form-data; name=\"up\";filename=\"somefile.3gp\"" + "\r\n");
	            dos.writeBytes( "\r\n");
	            // ===========POSTデータ.3
	            final byte[] data = new byte[bufferSize];
	            // The whole file is read into one array and written in one call instead of in
	            // chunks.
	            int bytesRead = stream.read( data, 0, bufferSize );
		        AppLog.debug(">>>>> bytesRead: " + bytesRead + " / bufferSize1: " + bufferSize );
		        dos.write( data, 0, bufferSize);
	            // ===========POSTデータ(末尾)
	            bytesAvailable = stream.available();
	            int maxBufferSize = 1024 * 1024;
	            bufferSize = Math.min(bytesAvailable, maxBufferSize);
		        AppLog.debug(">>>>> bytesAvailable: " + bytesAvailable );
	            AppLog.debug(">>>>> bufferSize2: " + bufferSize );
	 	        dos.writeBytes( "\r\n");
	        	dos.writeBytes( "--" + "*****" + "--" + "\r\n");
	        	dos.flush();
	        	// =========== 送信
	        	int code = con.getResponseCode();
		        AppLog.debug(">>>>> HTTPRequestレスポンスコード:" + code  );
		        if (code != HttpURLConnection.HTTP_OK) {
	                throw new Exception();
		        }
            	BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
            	breader = new BufferedReader(new InputStreamReader(bis));
                // Only the first line of the reply is kept; showResult treats 1 as success.
                responseMessage = breader.readLine();
                if (responseMessage == null) responseMessage = "";
		        breader.close();
	        } catch (Exception e) {
		  		AppLog.errorWithThrowable("!!! 動画送信時に例外発生 !!! ERROR:", e);
		        responseMessage = "v98";
	        } finally {
	            // Each resource is closed in its own try, so one failing close does not skip the
	            // others; closing breader a second time has no effect.
	            if (stream != null) {
	                try {
	                	stream.close();
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	        	if (dos != null) {
	                try {
	                    dos.close();
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	        	if (breader != null) {
	                try {
	                	breader.close();
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	            if (con != null) {
	                try {
	                    con.disconnect();
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	        }
		    // -----------------------------
	    }
	    // ---------------------------------------------
	    return responseMessage;
    }

    // 動画登録終了通知
	protected void showResult( String rc) {
		// Starts from the generic error text, so any code not listed below, such as v90, v91, v92,
		// v98 or an unexpected reply, shows it.
		boolean flag = false;
		String tit = "動画アップロード - エラー";
		String msg = "エラーが発生。もう一度挑戦して下さい。";
		// rc cannot be null here, because uploadMovie replaces a null reply line with an empty
		// string.
		if (rc.equals("1") ) {
			flag = true;
			tit = "動画アップロード - 正常終了";
			msg = "動画のアップロードが正常に終了しました。";
		} else if(rc.equals("v51") ) {
			tit = "動画アップロード - エラー";
			msg = "動画のサイズが10MBを超えています。";
		} else if(rc.equals("v52") ) {
			tit = "動画アップロード - エラー";
			msg = "動画BOXの登録件数が制限数を超えています。";
		} else if(rc.equals("v55") || rc.equals("v58") ) {
			tit = "動画アップロード - エラー";
			msg = "既に他の動画が登録済みです。";
        } else if(rc.equals("v56") || rc.equals("v59") || rc.equals("v62") ) {
			tit = "動画アップロード - エラー";
			msg = "動画登録期限が過ぎています。";
		} else if(rc.equals("v61") ) {
			tit = "動画アップロード - エラー";
			msg = "既に動画が登録済みです。";
		} else if(rc.equals("v99") ) {
			// A Service cannot show a dialog, so the no-network text goes into the notification.
			tit = "ネットワーク接続確認";
			msg = "ネットワーク接続状況が不安定なようです。接続状況を確認して下さい。";
		}
		// Only success takes the variant that sets the auto-cancel flag; both post under id 1 and
		// replace the start notice.
		if( flag) {
			showPersistentNotification( 1, 0, tit, msg);
		}else{
			showNotification( 1, 0, tit, msg);
		}
	}

    // ネットワーク状態を確認
	protected boolean checkNetwork() {
		// Returns true only when an active network exists and reports itself connected;
		// uploadMovie calls this before opening any connection and returns v99 when it is false.
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// アクティブな接続のネットワーク情報を取得
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()){
			ret = true;
		}
		return ret;
	}

	/**
	 * 通知する
	 */
	@SuppressLint("NewApi")
	private void postNotification(int num, int num2, String title, String message, boolean flag) {
		Context context         = getApplicationContext();
		Notification.Builder builder = new Notification.Builder(context);
		Intent intent           = new Intent(this, BrowserActivity.class);
		// Tapping the notification opens BrowserActivity, using request code 0 and no
		// PendingIntent flags.
		PendingIntent pending   = PendingIntent.getActivity(this, 0, intent, 0);
		builder.setContentIntent(pending);
		builder.setTicker(title);
		// Both branches set the same icon; only API 21 and later also get an accent color.
		if( android.os.Build.VERSION.SDK_INT >= 21) {
			builder.setSmallIcon(R.drawable.icon);
			builder.setColor(0xFFE0C0D0);
		}else{
			builder.setSmallIcon(R.drawable.icon);
		}
		builder.setContentText(message);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		// The title argument appears only as ticker text; the visible title is always ASOBO.
		builder.setContentTitle("ASOBO");
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		NotificationManager nm = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;
		// 端末のAndroidバージョンが4.1(API Level=16)以上か判断
		if (Build.VERSION.SDK_INT >= 16) {
			// build() exists from API 16; older devices use the older getNotification().
			notification = builder.build();
		} else {
			notification = builder.getNotification();
		}
		if( flag) {
			// The assignment replaces the whole flags field with FLAG_AUTO_CANCEL alone.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		}
		nm.notify(num, notification);
	}

	/**
	 * 通常通知
	 */
	public void showNotification( int num, int num2, String title, String message) {
	    // 空文字だった場合の処理
		if ((title.length()>0) && (message.length()>0)){
		    // num is used as the notification id, so zero or negative ids post nothing; the only
		    // difference from showPersistentNotification is the flag passed on.
		    if( num > 0) {
		    	postNotification( num, num2, title, message, false);
		    }
	    }
	}

	/**
	 * 重要な通知
	 */
	public void showPersistentNotification( int num, int num2, String title, String message) {
        // 空文字だった場合の処理
		if ((title.length()>0) && (message.length()>0)){
		    if( num > 0 ) {
		        postNotification( num, num2, title, message, true);
		    }
	    }
	}

}
