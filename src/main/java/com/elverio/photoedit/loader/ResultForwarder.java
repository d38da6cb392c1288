/*
 * Adapts ErrorListener to PhotoUploader: every onError string, success codes included, goes
 * straight to handleResult.
 */
package com.elverio.photoedit.loader;

class ResultForwarder implements ErrorListener {

  final PhotoUploader uploader;

  ResultForwarder(final PhotoUploader uploader) {
    this.uploader = uploader;
  }

	@Override
	public void onError(final String response) {
		uploader.handleResult(response);
	}
}
