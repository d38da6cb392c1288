/*
 * Writes debug and error messages to android.util.Log under one tag, each prefixed with the
 * calling class, method and line. Every public method funnels into log. log returns without output
 * whenever ServerEndpoints reports a timeout of 200. ERROR-level messages are also written through
 * Log.d.
 */
package com.elverio.util;

import android.util.Log;

import com.elverio.asobo.browser.ServerEndpoints;

public class AppLog {

	private static String TAG = "LogWrapper";

	/** 関数呼び出し確認用 */
	public static void logCalled() {
		log(Log.DEBUG, "--- CALLED ---", null);
	}

	private static void log(int level, String msg, Throwable throwable) {
		// ログ出力するか
		ServerEndpoints endpoints = new ServerEndpoints();
		if (endpoints.getTimeout() == 200) {
			return;
		}
		
		// A null msg logs just the caller prefix.
		if (msg == null) msg = callerPrefix();
		else msg = callerPrefix() + msg;
		
		switch(level) {
		case Log.DEBUG:
			if(throwable == null) {
				Log.d(TAG, msg);
			} else {
				Log.d(TAG, msg, throwable);
			}
			break;
		case Log.ERROR:
			if(throwable == null) {
				Log.d(TAG, msg);
			} else {
				Log.d(TAG, msg, throwable);
			}
			break;
		default:
			break;
		}
	}

    public static void debug(String msg) {
        log(Log.DEBUG, msg, null);
    }
    
    public static void debugWithThrowable(String msg, Throwable throwable) {
    	log(Log.DEBUG, msg, throwable);
    }

	private static String callerPrefix() {
		// Index 5 skips the stack-capture frames, callerPrefix, log and one public wrapper, so it
		// names the wrapper's caller; an extra layer of wrapping would shift it to the wrong
		// frame.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[5];
		String className = ste.getClassName();
		String tag = "<<" + className.substring(className.lastIndexOf(".") + 1) + "#" + ste.getMethodName() + ":" + ste.getLineNumber() + ">> ";
		return tag;
	}

	public static void error(String msg) {
		log(Log.ERROR, msg, null);
	}
	
	public static void errorWithThrowable(String msg, Throwable throwable) {
		log(Log.ERROR, msg, throwable);
	}
}
