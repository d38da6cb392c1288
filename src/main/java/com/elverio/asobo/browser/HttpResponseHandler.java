/*
 * Base Handler for HttpPostTask results. It reads the success flag and text from the message
 * Bundle and routes them to onSuccess or onFailure, which subclasses supply and which run on this
 * Handler's thread.
 */
package com.elverio.asobo.browser;

import android.os.Handler;
import android.os.Message;

/**
 * HttpPostTask の抽象化ハンドラ。
 * 使用する場合は、このクラスを継承し、サブクラス内で onSuccess() 及び onFailure() を実装する。
 * 
 */
public abstract class HttpResponseHandler extends Handler {

	abstract public void onSuccess(String responseBody);
	abstract public void onFailure(String responseBody);
	
	@Override
	public void handleMessage(Message msg) {
		boolean success = msg.getData().getBoolean("http_post_success");
		String response = msg.getData().get("http_response").toString();
		if(success){
			onSuccess(response);
		} else {
			onFailure(response);
		}
	}
	
}
