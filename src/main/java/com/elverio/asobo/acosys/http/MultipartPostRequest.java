/*
 * Sends a multipart/form-data POST and reads the reply into the inherited response. load first
 * builds the whole body in memory: each responseHeaders entry becomes a text field, followed by at
 * most one formPart as text, JPEG bitmap or copied stream. Because the body is buffered, its byte
 * size is known before it is streamed through a ProgressOutputStream. cacheData and cacheBitmap
 * each replace formPart, and onPrepare switches the Connection header to close, so both must run
 * before load. After a 200 reply, response.getErrorCode() picks the method that reads the body.
 */
package com.elverio.asobo.acosys.http;

import android.graphics.Bitmap;

import com.elverio.asobo.browser.ServerEndpoints;
import com.elverio.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MultipartPostRequest extends ResourceLoader {
	protected FormPart formPart = null;

	@Override
	public void load() {
		URL url = null;
		HttpURLConnection connection = null;
		InputStream iStream = null;
		DataOutputStream dStream = null;

		ByteArrayOutputStream baos = null;
		ProgressOutputStream pos = null;

		try {
			// The target address comes from response.getErrorMessage(); a malformed value throws
			// here, lands in the catch below, and nothing is sent.
			url = new URL(response.getErrorMessage());
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setConnectTimeout(this.connectTimeout);
			connection.setReadTimeout(this.readTimeout);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", this.connectionHeader);
			// The fixed boundary xcc2009 must match every --xcc2009 delimiter written below and
			// the closing --xcc2009--.
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=xcc2009");

			// requestHeaders become real HTTP headers; they are set after the defaults, so a
			// same-named entry replaces Connection or Content-Type.
			for (Map.Entry<String, String> pairs : this.requestHeaders
					.entrySet()) {
				connection.setRequestProperty(pairs.getKey(), pairs.getValue());
			}
			baos = new ByteArrayOutputStream(); // 出力先をメモリ
			dStream = new DataOutputStream(baos);

			// Each entry is sent as a text/plain field named by its key; writeBytes keeps only the
			// low byte of each char, so only the values are UTF-8 encoded.
			for (Map.Entry<String, String> entry : this.responseHeaders
					.entrySet()) {
				dStream.writeBytes("--xcc2009\r\n");
				dStream.writeBytes("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"\r\n");
				dStream.write(("Content-Type: text/plain;charset=utf8\r\n\r\n"
						+ entry.getValue() + "\r\n").getBytes("UTF-8"));
			}

			// Only one part is written, chosen in the order text, bitmap, stream: a FormPart with
			// both text and a bitmap sends only the text.
			if (formPart != null) {
				if (formPart.getText() != null) {
					dStream.writeBytes("--xcc2009\r\n");
					dStream.writeBytes("Content-Disposition: form-data; name=\""
							+ formPart.getName() + "\"\r\n");
					dStream.write(("Content-Type: text/plain;charset=utf8\r\n\r\n"
							+ formPart.getText() + "\r\n").getBytes("UTF-8"));
					iStream = null;
				} else if (formPart.getBitmap() != null) {
					dStream.writeBytes("--xcc2009\r\n");
					dStream.writeBytes("Content-Disposition: form-data; name=\""
							+ formPart.getName()
							+ "\"; filename=\""
							+ formPart.getFileName() + "\"\r\n");
					dStream.writeBytes("Content-Type: "
							+ formPart.getContentType() + ";charset=utf8"
							+ "\r\n\r\n");
					// JPEG at quality 100, compressed straight into the in-memory body.
					formPart.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100,
							dStream);
					dStream.writeBytes("\r\n");
					iStream = null;
				} else if (formPart.getStream() != null) {
					dStream.writeBytes("--xcc2009\r\n");
					dStream.writeBytes("Content-Disposition: form-data; name=\""
							+ formPart.getName()
							+ "\"; filename=\""
							+ formPart.getFileName() + "\"\r\n");
					dStream.writeBytes("Content-Type: "
							+ formPart.getContentType() + ";charset=utf8"
							+ "\r\n\r\n");
					iStream = formPart.getStream();
					// Each pass reads at most 2 MiB. The loop ends when read returns -1.
					int bytesAvailable = 2 * 1024 * 1024;
					byte[] buffer = new byte[bytesAvailable];
					int bytesRead = iStream.read(buffer, 0, bytesAvailable);
					while (bytesRead != -1) {
						dStream.write(buffer, 0, bytesRead);
						bytesRead = iStream.read(buffer, 0, bytesAvailable);
					}
					dStream.writeBytes("\r\n");
				}
			}
			dStream.writeBytes("--xcc2009--\r\n");

			// This total length lets ProgressOutputStream report each write as a fraction of the
			// whole body.
			int size = baos.size();

			pos = new ProgressOutputStream(connection.getOutputStream(), size);
			// Progress is reported only when a form part was attached.
			if (formPart != null) {
				pos.setListener(this.progressListener);
			}
			baos.writeTo(pos);

			pos.flush();
			pos.close();

			baos.close();
			dStream.close();
			// Nulling dStream stops the finally block from closing it a second time.
			dStream = null;

			int code = connection.getResponseCode();
			// Any status other than 200 throws; the catch only logs it, and no body is read.
			if (code != 200) {
				throw new IOException("POST送信に失敗した --> ERROR CODE: " + code);
			} else {
				// Codes 1 and 4 go to readCachedBody, 2 to readRaw, and 3 to readTextBody; any
				// other code reads nothing.
				switch (response.getErrorCode()) {
				case 1:
					if (url != null) {
						String origin=url.toString();
						// Only for code 1, and only when the URL is exactly the resources
						// endpoint, the reply's Last-Modified header is stored in responseHeaders.
						if (origin.equals(new ServerEndpoints().getResourcesUrl())) {
							String lastModified = connection
									.getHeaderField("Last-Modified");
							this.responseHeaders.put("Last-Modified",
									lastModified);
						}
					}
					this.readCachedBody(connection);
					break;
				case 2:
					this.readRaw(connection);
					break;
				case 3:
					this.readTextBody(connection);
					break;
				case 4:
					this.readCachedBody(connection);
				}
			}
		} catch (Exception err) {
			// Every failure, including a non-200 status, is only logged here together with the
			// URL.
			AppLog.debug("----例外発生:" + err.getMessage() + url);
		} finally {
			// Each close is tried on its own and its failure is ignored, so one failing close does
			// not skip the rest.
			if (pos != null) {
				try {
					pos.flush();
					pos.close();
				} catch (Exception ex) {
				}
			}
			if (dStream != null) {
				try {
					dStream.close();
				} catch (Exception ex) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception ex) {
				}
			}
			if (iStream != null) {
				try {
					iStream.close();
				} catch (Exception ex) {
				}
			}
			if (connection != null)
				try {
					connection.disconnect();
				} catch (Exception ex) {
				}
		}
	}

	/**
	 * If the connection gives no stream, readBytes still runs with a null stream and length 0;
	 * getContentLength is -1 when the server sends no length.
	 */
	public void readRaw(HttpURLConnection connection) {
		InputStream istream = null;
		int contentLength = 0;
		try {
			istream = connection.getInputStream();
			contentLength = connection.getContentLength();
		} catch (Exception err) {
		}
		this.readBytes(istream, contentLength);
	}

	/**
	 * The body is handed to readBitmap, which is what code 3 selects.
	 */
	public void readTextBody(HttpURLConnection connection) {
		InputStream istream = null;
		int contentLength = 0;
		try {
			istream = connection.getInputStream();
			contentLength = connection.getContentLength();
		} catch (Exception err) {
		}
		this.readBitmap(istream, contentLength);
	}

	/**
	 * The body is handed to readText.
	 */
	public void readCachedBody(HttpURLConnection connection) {
		InputStream istream = null;
		int contentLength = 0;
		try {
			istream = connection.getInputStream();
			contentLength = connection.getContentLength();
		} catch (Exception err) {
		}
		this.readText(istream, contentLength);
	}

	@Override
	public void cacheData(String key, String value) {
		// Builds a text part with an empty content type and no file name; it replaces any earlier
		// part.
		this.formPart = new FormPart(key, "", null, value);
	}

	@Override
	public void cacheBitmap(String key, Bitmap bitmap) {
		// The file name is the current time in milliseconds plus .jpg, so 12345 gives 12345.jpg.
		String timeStamp = Long.toString(System.currentTimeMillis());
		String fileName = String.valueOf(timeStamp) + ".jpg";
		this.formPart = new FormPart(key, "image/jpeg", fileName, bitmap);
	}

	@Override
	public void onPrepare() {
		// load sends this value as the Connection header, so it must be set before load reaches
		// that step.
		this.connectionHeader="close";
	}
}
