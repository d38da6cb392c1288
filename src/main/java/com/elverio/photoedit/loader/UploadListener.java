/*
 * Public callback interface that receives a response string through onResponse.
 */
package com.elverio.photoedit.loader;

public interface UploadListener {
	public void onResponse(final String response);

}
