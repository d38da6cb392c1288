/*
 * Dialog handler for the Cancel button of the finish-editing prompt; it does nothing, so the
 * dialog just closes.
 */
package com.elverio.asobo.acosys.activity;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {

    final MenuActivity activity;

    CancelClickListener(MenuActivity a) {activity = a;}

    @Override
    public void onClick(DialogInterface dlg,int v) {
        //何もしない
    }

}
