package com.elverio.asobo.acosys.http;

/**
 * サーバーとの通信結果を渡すコールバック
 */
public interface ResultListener {
	/**
	 * Method is called when the response is received.
	 * 
	 * 指定したURLからのレスポンス結果を受け取るためのメソッド
	 */
	public void onResult(LoadResult msg);
}
