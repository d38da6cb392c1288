/*
 * Empty button handler; the AlertDialog already dismisses itself when its button is clicked.
 */
package com.elverio.asobo.acosys.http;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener
{

	@Override
	public void onClick(DialogInterface pInterface, int pState)
	{
		// 空処理
	}

}
