/*
 * Handles the access check made before sending. Status "1" starts CoverView's upload and leaves
 * the indicator overlay up for the upload result; any other or null status hides the indicator and
 * shows the error.
 */
package com.elverio.asobo.acosys.view;

import android.app.Activity;

import com.elverio.asobo.acosys.http.ApiLoader;
import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;

class SendResponseListener implements ResultListener {
	final CoverView owner;

	SendResponseListener(CoverView coverView) {
		owner = coverView;
	}

	@Override
	public void onResult(LoadResult response) {
		String access = response.getStatus();
		if (access != null && access.equals("1")) {
			owner.upload();
		} else {
			owner.app.hideOverlay("@indicator");
			ApiLoader.showError(((Activity) owner.context), response);
		}

	}
}
