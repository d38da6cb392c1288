/*
 * Cancel-button handler for the stamp-clear dialog that StampActionHandler builds. Its body is
 * empty, so clicking only dismisses the dialog and the stamp stays as it is.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;

		// No、気持ち変えないよ。
		class ClearCancelListener implements DialogInterface.OnClickListener {
			final  StampActionHandler owner;

			ClearCancelListener(StampActionHandler stampActionHandler) {
				owner = stampActionHandler;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}
