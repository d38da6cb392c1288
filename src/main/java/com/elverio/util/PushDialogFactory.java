/*
 * Builds and shows AlertDialogs for push messages by type: 2 shows the message's title and body
 * with OK and cancel, 3 asks to confirm finishing, 4 reports a data error with OK only. The
 * constructor stores the context, its Resources and the same context cast to DialogCallback in
 * static fields, so the context must implement DialogCallback. The most recently built factory
 * decides where every listener's result goes. All dialogs are non-cancelable, so only their
 * buttons close them.
 */
package com.elverio.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;

import com.elverio.asobo.push.PushMessage;
import com.elverio.asobo.browser.R;

public class PushDialogFactory {

	private static Context context = null;
	private static Resources resources;
	
	private AlertDialog.Builder builder;
	static DialogCallback callback;

	public PushDialogFactory(Context context) {
		PushDialogFactory.context = context;
		PushDialogFactory.resources = PushDialogFactory.context.getResources();
		callback = (DialogCallback)context;
	}

	public Dialog createDialog(final int dialogType, final PushMessage message) {
		
		Dialog dialog = null;
		
		// message is dereferenced here before the type check, so it must be non-null even for
		// types 3 and 4, which otherwise ignore it.
		AppLog.debug("表示するURLのくえり ---> " + message.getQueKey());
		//ウェブサイトへ遷移
		if (dialogType == 2) {
			builder = new AlertDialog.Builder(context);
			builder.setTitle(message.getTitle())
			.setMessage(message.getBody())
			.setCancelable(false)
			.setPositiveButton(resources.getString(R.string.ok), new PositiveClickListener(this, dialogType, message))
			.setNegativeButton(resources.getString(R.string.cancel), new CancelClickListener(this));
			dialog = builder.show();
		}
		//確認
		else if (dialogType == 3) {
			builder = new AlertDialog.Builder(context);
			builder.setTitle(resources.getString(R.string.confirm))

			.setMessage(resources.getString(R.string.finish))
			.setCancelable(false)
			.setPositiveButton(resources.getString(R.string.ok), new OkClickListener(this, dialogType))
			.setNegativeButton(resources.getString(R.string.cancel), new DismissClickListener(this));
			dialog = builder.show();
		}
		//エラーメッセージ
		else if (dialogType == 4) {
			builder = new AlertDialog.Builder(context);
			builder.setTitle(resources.getString(R.string.error))
			.setMessage(resources.getString(R.string.data_error))
			.setCancelable(false)
			.setPositiveButton(resources.getString(R.string.ok), new FinishClickListener(this, dialogType));
			dialog = builder.show();
		}
		// Any type other than 2, 3 or 4 shows nothing and returns null.
		return dialog;
	}
}
