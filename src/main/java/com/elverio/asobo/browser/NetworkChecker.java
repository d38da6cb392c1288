package com.elverio.asobo.browser;

import android.app.Activity;

/**
 * ネットワーク接続をチェックするクラス。
 * 
 */
public class NetworkChecker {
	boolean succeeded;
	
	private Activity context;
	Runnable onChecked;
	
	public NetworkChecker(Activity context) {
		this.context = context;
	}
	
	// The answer comes back later on the main thread; onChecked runs then and reads succeeded.
	public void checkNetwork(Runnable onChecked) {
		String url = "http://portal.example/netcheck.php";
		// Reset before each check, so an earlier success is not reported if this check fails.
		succeeded = false;
		this.onChecked = onChecked;
		new HttpPostTask(context, url, new NetworkCheckHandler(this)).execute();
	}
	
}
