/*
 * Holds the outcome of one ResourceLoader fetch: a text, byte or bitmap body, the status code,
 * error code and message, response headers and a caller tag.
 */
package com.elverio.asobo.acosys.http;

import android.graphics.Bitmap;

import java.util.Map;

public class LoadResponse
{
	final ResourceLoader	loader;

	private String			url;

	private String			text;

	private byte[]			bytes;

	private Bitmap			bitmap;

	protected Object		tag;

	private int				errorCode;

	private String			errorMessage;

	/**
	 * ResourceLoader uses 1 for success, 4 for a read failure, 7 when bitmap decoding runs out of
	 * memory, 8 for an undecodable image and 0 from setError.
	 */
	private int				statusCode;

	/**
	 * Stores the loader's own header map, not a copy, so later addResponseHeader calls show up
	 * here.
	 */
	private Map				headers;

	public LoadResponse(ResourceLoader pLoader)
	{
		this.loader = pLoader;
	}

	public String getText()
	{
		return this.text;
	}

	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public void setBitmap(Bitmap pBitmap)
	{
		bitmap = pBitmap;
	}

	public void setTag(Object pTag)
	{
		tag = pTag;
	}

	public void setText(String pText)
	{
		text = pText;
	}

	public void setHeaders(Map pHeaders)
	{
		headers = pHeaders;
	}

	public void setBytes(byte[] pBytes)
	{
		bytes = pBytes;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setErrorCode(int pErrorCode)
	{
		errorCode = pErrorCode;
	}

	public void setErrorMessage(String pErrorMessage)
	{
		errorMessage = pErrorMessage;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public void setUrl(String pUrl)
	{
		url = pUrl;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public Map getHeaders()
	{
		return headers;
	}

	public String getUrl()
	{
		return url;
	}
}
