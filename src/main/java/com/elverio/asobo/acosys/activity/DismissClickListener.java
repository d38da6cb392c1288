/*
 * Dialog handler for the Cancel button of the decoration-finish prompt; it does nothing, leaving
 * the current view unchanged.
 */
package com.elverio.asobo.acosys.activity;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    final MenuActivity activity;

    DismissClickListener(MenuActivity a) {activity = a;}

    @Override
    public void onClick(DialogInterface dlg,int v) {
        //何もしない
    }

}
