/*
 * Holds the outcome that RequestLoader.createResult builds from a LoadResponse: the raw response,
 * a status code that createResult sets to 9998 on failure, a message, optional parsed JSON and an
 * error type. getResponseText and getBitmap read straight from the stored response.
 */
package com.elverio.asobo.acosys.http;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * レスポンスのステータスを表す 各ステータスの文字列表現も保持する。
 * 
 */
public class LoadResult {
	protected LoadResponse response;
	protected int statusCode;
	protected String message;
	protected JSONObject json;
	protected int errorType;

	final RequestLoader owner;

	public LoadResult(RequestLoader p1) {
		super();
		this.owner = p1;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	/**
	 * The status code as text: "1" for a plain "1" body.
	 */
	public String getStatus() {
		return String.valueOf(this.statusCode);
	}

	public void setStatusCode(int code) {
		this.statusCode = code;
	}

	public JSONObject getJson() {
		return this.json;
	}

	/**
	 * LoadResponseをセットする。
	 * 
	 * @param resp
	 *            LoadResponse
	 */
	public void setResponse(LoadResponse resp) {
		this.response = resp;
	}

	public String getMessage() {
		return this.message;
	}

	public void setErrorType(int n) {
		this.errorType = n;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public void setMessage(String msg) {
		this.message = msg;
	}

	/**
	 * 受信した結果のLoadResponseを取得する。
	 */
	public LoadResponse getResponse() {
		return this.response;
	}

	/**
	 * テキストとしてレスポンスを取得
	 */
	public String getResponseText()
	{
		// setResponse must have run first; with a null response this and getBitmap throw
		// NullPointerException.
		return response.getText();
	}
	
	/**
	 * Bitmapレスポンスを取得
	 */
	public Bitmap getBitmap()
	{
		return response.getBitmap();
	}
}
