/*
 * OK handler of the upload-complete dialog. It reaches the MenuActivity through the upload
 * listener's CoverView, releases all views under view_container, sets result code 1 and finishes
 * the activity.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.browser.R;

class UploadDoneClickListener implements
		android.content.DialogInterface.OnClickListener {
	/**
	 * The UploadResultListener whose owner field is the CoverView holding the context.
	 */
	final UploadResultListener owner;

	UploadDoneClickListener(UploadResultListener uploadResultListener) {
		owner = uploadResultListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 画面終了
		RelativeLayout l1 = (RelativeLayout) ((MenuActivity) owner.owner.context)
				.findViewById(R.id.view_container);

		((MenuActivity) owner.owner.context).releaseAllView(l1);
		((MenuActivity) owner.owner.context)
		.setResult(1);
		((MenuActivity) owner.owner.context).finish();
	}
}
