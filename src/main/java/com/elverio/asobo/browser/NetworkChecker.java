package com.elverio.asobo.browser;

import android.app.Activity;

/**
 * ネットワーク接続をチェックするクラス。
 * 
 */
public class NetworkChecker {
	boolean succeeded;
	
	private Activity context;
	
	public NetworkChecker(Activity context) {
		this.context = context;
	}
	
	public boolean checkNetwork() {
		String url = "http://portal.example/netcheck.php";
		succeeded = false;
		new HttpPostTask(context, url, new NetworkCheckHandler(this)).execute();
		return succeeded;
	}
	
}
