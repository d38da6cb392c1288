/*
 * Handles OK on the type-2 dialog by passing its type, R.string.ok and the message's query key to
 * PushDialogFactory's stored callback. It is the only listener here that supplies that third
 * argument.
 */
package com.elverio.util;

import android.content.DialogInterface;

import com.elverio.asobo.push.PushMessage;
import com.elverio.asobo.browser.R;

class PositiveClickListener implements DialogInterface.OnClickListener {

	final PushDialogFactory factory;
	final int type;
	final PushMessage message;
	
	PositiveClickListener(PushDialogFactory factory, int type, PushMessage message) {
		this.factory = factory;
		this.type = type;
		this.message = message;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		//ウェブサイトへ遷移
		PushDialogFactory.callback.onDialogResult(type, R.string.ok, message.getQueKey());
	}
}
