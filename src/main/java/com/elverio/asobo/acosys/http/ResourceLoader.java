/*
 * Base for loaders that fetch one resource into a shared LoadResponse. A subclass implements load,
 * using readText, readBytes or readBitmap, which wrap the stream in a ProgressInputStream, fill
 * the response and set its status: 1 on success, 4 when reading throws. start2 runs LoadTask on a
 * new thread, and the result reaches the callback through the handler. The callback, progress
 * listener, headers and timeouts therefore need to be set before start2.
 */
package com.elverio.asobo.acosys.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.util.AppLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

abstract public class ResourceLoader
{
	protected ResultCallback			callback;
	protected ProgressListener			progressListener;
	protected ServerEndpoints			client;
	protected Handler					handler;

	protected int						connectTimeout		= 30000;

	protected int						readTimeout			= 30000;

	protected String					connectionHeader	= "Keep-Alive";

	protected Map<String, String>		extras;

	protected Map<String, String>		responseHeaders;

	protected Map<String, String>		requestHeaders;

	/**
	 * A single response object reused for the loader's lifetime; every read method and setError
	 * write into it.
	 */
	protected LoadResponse				response;

	protected Bitmap.Config				bitmapConfig;

	protected LoadTask					loadTask;

	public ResourceLoader()
	{
		client = new ServerEndpoints();
		response = new LoadResponse(this);
		loadTask = new LoadTask(this);
		extras = new LinkedHashMap();
		responseHeaders = new LinkedHashMap();
		requestHeaders = new LinkedHashMap();
	}

	public void setTimeouts(int pConnection, int pRead)
	{
		connectTimeout = pConnection;
		readTimeout = pRead;
	}

	public abstract void load();

	public void setBitmapConfig(Bitmap.Config pConfig)
	{
		bitmapConfig = pConfig;
	}

	public void setCallback(ResultCallback pCallback)
	{
		callback = pCallback;
	}

	public void setProgressListener(ProgressListener pListener)
	{
		progressListener = pListener;
	}

	protected void readBytes(InputStream pStream, int pLength)
	{
		try
		{
			ProgressInputStream aStream = new ProgressInputStream(pStream, pLength);
			aStream.setListener(progressListener);

			ByteArrayOutputStream aData = new ByteArrayOutputStream();
			// Copies in 1024-byte chunks until read returns -1, and each chunk also advances the
			// progress listener.
			byte[] aBuffer = new byte[1024];
			int i = 0;
			while ((i = aStream.read(aBuffer)) >= 0)
			{
				aData.write(aBuffer, 0, i);
			}
			aStream.close();

			response.setBytes(aData.toByteArray());
			response.setHeaders(responseHeaders);
			response.setStatusCode(1);
		}
		catch (Exception e)
		{
			AppLog.errorWithThrowable("例外発生:レスポンス", e);

			// インターネット接触エラー
			if (client.getTimeout() == 200)
			{
				response.setUrl("ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。");
			}
			else
			{
				response.setUrl(e.getMessage());
			}
			response.setStatusCode(4);
		}
	}

	public void setData(Object pData)
	{
		response.setTag(pData);
	}

	public void setError(String pMessage, int pErrorCode)
	{
		// Status 0 marks an error set by code rather than by a failed read, with the code and
		// message kept alongside.
		response.setStatusCode(0);
		response.setErrorCode(pErrorCode);
		response.setErrorMessage(pMessage);
	}

	public abstract void cacheBitmap(String pUrl, Bitmap pBitmap);

	public abstract void cacheData(String pUrl, String pData);

	protected void readText(InputStream pStream, int pLength)
	{
		try
		{
			ProgressInputStream aStream = new ProgressInputStream(pStream, pLength);
			aStream.setListener(progressListener);

			// Decodes as UTF-8 regardless of any charset in the response headers.
			BufferedReader aReader = new BufferedReader(new InputStreamReader(aStream, "UTF-8"));
			StringBuilder aBuilder = new StringBuilder();
			String aLine;
			// readLine drops line terminators, so a body of "a\nb" becomes "ab"; a single-line
			// reply such as "1" is kept as is.
			while ((aLine = aReader.readLine()) != null)
				aBuilder.append(aLine);
			aReader.close();
			aStream.close();

			response.setText(aBuilder.toString());
			response.setHeaders(responseHeaders);
			response.setStatusCode(1);
		}
		catch (Exception e)
		{
			AppLog.errorWithThrowable("例外発生:レスポンス", e);

			// インターネット接触エラー
			if (client.getTimeout() == 200)
			{
				response.setUrl("ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。");
			}
			else
			{
				response.setUrl(e.getMessage());
			}
			response.setStatusCode(4);
		}
	}

	public abstract void onPrepare();

	public void addRequestHeader(String key, String value)
	{
		requestHeaders.put(key, value);
	}

	public void start2()
	{
		// The Handler is created on the first call and binds to the calling thread's Looper, so
		// the first start2 call must come from a thread that has one.
		if (handler == null)
			handler = new Handler();
		// Task Asynchronous execution
		Thread thread = new Thread(loadTask);
		thread.start();
	}

	/**
	 * When decoding runs out of memory, status 7 is kept and the bitmap stays null. A body that
	 * does not decode to an image gives status 8.
	 */
	protected void readBitmap(InputStream pStream, int pLength)
	{
		try
		{
			Bitmap aBitmap = null;
			ProgressInputStream aStream = new ProgressInputStream(pStream, pLength);
			aStream.setListener(progressListener);

			try
			{
				if (bitmapConfig != null)
				{
					BitmapFactory.Options aOptions = new BitmapFactory.Options();
					aOptions.inPreferredConfig = bitmapConfig;
					aBitmap = BitmapFactory.decodeStream(aStream, null, aOptions);
				}
				else
				{
					aBitmap = BitmapFactory.decodeStream(aStream);
				}
			}
			catch (OutOfMemoryError e)
			{
				response.setStatusCode(7);
			}
			aStream.close();

			response.setHeaders(responseHeaders);
			response.setBitmap(aBitmap);
			if (response.getStatusCode() != 7)
				response.setStatusCode(aBitmap != null ? 1 : 8);
		}
		catch (Exception e)
		{
			AppLog.errorWithThrowable("例外発生:レスポンス", e);

			// インターネット接触エラー
			if (client.getTimeout() == 200)
			{
				response.setUrl("ネットワークに接続できませんでした。\n電波状況を確認し、もう一度接続して下さい。");
			}
			else
			{
				response.setUrl(e.getMessage());
			}
			response.setStatusCode(4);
		}
	}

	public void addResponseHeader(String pKey, String pValue)
	{
		responseHeaders.put(pKey, pValue);
	}
}
