/*
 * Maps the registration response to a step: status 1 reports step 1, while any other code first
 * shows AdRegistrar's error dialog and then reports step 4.
 */
package com.elverio.util;

import com.elverio.asobo.acosys.http.LoadResult;
import com.elverio.asobo.acosys.http.ResultListener;

class ResponseHandler implements ResultListener {

	final AdRegistrar registrar;
	
	ResponseHandler(AdRegistrar registrar) {
		this.registrar = registrar;
	}

	@Override
	public void onResult(LoadResult result) {
		int code = result.getStatusCode();
		if (code != 1) {
			registrar.showErrorDialog();
			registrar.listener.onStep(4);
		}
		else {
			registrar.listener.onStep(1);
		}
	}
}
