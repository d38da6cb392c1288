/*
 * Dismisses and clears the owner's progress dialog, if any, then forwards the response unchanged;
 * the cleared field makes showProgress build a new dialog next time.
 */
package com.elverio.photoedit.loader;

class DismissingResultListener implements UploadCallback {
		final ImageLoader owner;
		final UploadListener listener;
		
		DismissingResultListener(ImageLoader lo, UploadListener ul) {
			owner = lo;
			listener = ul;
		}


		@Override
		public void onResponse(String responseString) {
			if(owner.progressDialog != null){
				owner.progressDialog.dismiss();
				owner.progressDialog = null;
			}
			listener.onResponse(responseString);
		}
	}
