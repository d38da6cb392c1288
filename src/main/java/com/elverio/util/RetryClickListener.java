/*
 * Relaunches the registrar's Activity from its own Intent when the error dialog's button is
 * pressed.
 */
package com.elverio.util;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

	final AdRegistrar registrar;
	
	RetryClickListener(AdRegistrar registrar) {
		this.registrar = registrar;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		registrar.restartActivity();
	}
}
