/*
 * Runnable posted to the task's handler that passes the server reply to the task's callback
 * through onError, success replies included.
 */
package com.elverio.photoedit.loader;

class ResponseDispatcher implements Runnable {

  final BitmapUploadTask uploader;
  final String response;

  ResponseDispatcher(final BitmapUploadTask uploader, final String response) {
    this.uploader = uploader;
    this.response = response;
  }

	@Override
	public void run() {
		uploader.callback.onError(response);
	}
}
