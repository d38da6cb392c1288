/*
 * Static helpers for SHA-1 hex digests, date formatting, lenient JSON reads, advertising-id lookup
 * and releasing ImageView bitmaps. The hashing and JSON helpers catch exceptions and return an
 * empty string or null instead of throwing. formatDate logs a formatting failure and returns null.
 */
package com.elverio.asobo.acosys.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.elverio.util.AppLog;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	public static String sha1Hex(String string) {
		MessageDigest mdSHA1=null;
		try {
			mdSHA1 = MessageDigest.getInstance("SHA-1");
		} catch (Exception e) {
		}
		if(mdSHA1 == null) {
			return "";
		}
		//バイト配列を16進数文字列に変換
		byte[] bytes = mdSHA1.digest(string.getBytes());
		StringBuffer result = new StringBuffer();
		for(byte b : bytes) {
			// Masking with 0xff maps the signed byte to 0–255, and a single-digit value gets a
			// leading zero, so 0x0a becomes "0a" and a SHA-1 digest always gives 40 characters.
			String hex = Integer.toHexString(b & 0xff);
			if(hex.length() == 1) {
				result.append("0");
			}
			result.append(hex);
		}
		return result.toString();
	}	
	
	public static String formatDate(Date date,String pattern) {
		String ret = null;
		// A null pattern falls back to yyyy-MM-dd; a failure in format, such as a null date, is
		// logged and the result is null.
		String p = pattern==null ? "yyyy-MM-dd" : pattern;
		SimpleDateFormat dateFormat = new SimpleDateFormat(p,Locale.getDefault());
		try {
			ret = dateFormat.format(date);
		} catch (Exception e) {
			AppLog.error(e.getMessage());
		}
		return ret;
	}

    /**
     * JSONから値を取得する（エラーの場合はnullを返す）
     *
     * @param json JSONオブジェクト
     * @param key  キー
     * @return 値（nullの可能性あり）
     */
    public static String optString(JSONObject json, String key) {
        String value = null;
        if (json != null) {
            try {
                // A missing key makes getString throw; the exception is caught and null is
                // returned.
                value = json.getString(key);
            } catch (Exception e) {
            }
        }
        return value;
    }

	public static void fetchAdvertisingId(Context context, ResultCallback resultCallback) {
		// The Handler binds to the calling thread's looper, so that thread must have one and
		// receives the callback; the lookup runs on a new thread.
		Handler handler = new Handler();
		new Thread(new AdIdFetcher(context,resultCallback,handler)).start();
		return;
	}

	public static void recycleImage(ImageView image) {
		if(image != null) {
			Drawable drawable = image.getDrawable();
			if(drawable != null) {
				if(drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
					if(bitmap != null) {
						bitmap.recycle();
					}
				}
				// The drawable is detached whatever its type, but only a BitmapDrawable's bitmap
				// is recycled first.
				image.setImageDrawable(null);
			}
		}
	}

	public static JSONArray optJSONArray(JSONObject param, String key) {
		JSONArray value = null;
		if(param != null) {
			Object obj = null;
			try {
				obj = param.get(key);
			} catch (Exception e) {
			}
			// A value that exists but is not a JSONArray gives null rather than being converted.
			if(obj != null && obj instanceof JSONArray) {
				try {
					value = param.getJSONArray(key);
				} catch (Exception e) {
				}
			}
		}
		return value;
	}

}
