/*
 * Builds a LoadResult through the loader, hides the overlay for this URL, tells the listener if
 * one is set, then clears the loader's request so the next load needs startRequest.
 */
package com.elverio.asobo.acosys.http;

class ResponseHandler implements ResultCallback {
	final RequestLoader owner;
	final String url;

	ResponseHandler(RequestLoader p1, String url) {
		super();
		this.owner = p1;
		this.url = url;
	}

	@Override
	public void onResponse(LoadResponse resp) {
		LoadResult result = owner.createResult(resp);
		if (result != null) {
			owner.hideProgress(url);
			if (owner.listener != null) {
				owner.listener.onResult(result);
			}
			owner.request = null;
		}
	}
}
