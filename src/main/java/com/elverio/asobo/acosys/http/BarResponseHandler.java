/*
 * Turns a finished response into a LoadResult through the loader, hides the overlay for this URL,
 * tells the loader's listener if one is set, then clears the loader's request.
 */
package com.elverio.asobo.acosys.http;

class BarResponseHandler implements ResultCallback {
	final RequestLoader owner;
	final String url;

	BarResponseHandler(RequestLoader p1, String url) {
		super();
		this.owner = p1;
		this.url = url;
	}

	@Override
	public void onResponse(LoadResponse resp) {
		LoadResult result = this.owner.createResult(resp);
		if (result != null) {
			this.owner.hideProgress(this.url);
			if (this.owner.listener != null) {
				this.owner.listener.onResult(result);
			}
			this.owner.request = null;
		}
	}
}
