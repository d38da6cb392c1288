/*
 * Receives the ad-ID lookup as a String array holding the ID and a limit flag. Only "true", in any
 * case, counts as limited and reports step 3. Otherwise a non-empty ID is posted and a null or
 * empty one reports step 2.
 */
package com.elverio.util;

import com.elverio.asobo.acosys.text.ResultCallback;

class RegistrationCallback implements ResultCallback {

	final AdRegistrar registrar;
	
	RegistrationCallback(AdRegistrar registrar) {
		this.registrar = registrar;
	}

	@Override
	public void onResult(int status, Object obj) {
		String [] params = (String [])obj;
		String adId = params[0];
		boolean isLimited = Boolean.valueOf(params[1]);
		AppLog.debug("広告ID：" + adId);
		if (isLimited == false ) {
			if ( adId != null && !adId.equals("")) {
				AdRegistrar.sendRequestFor(registrar, adId);
			}
			else {
				registrar.listener.onStep(2);
			}
		}
		else {
			registrar.listener.onStep(3);
		}
	}
}
