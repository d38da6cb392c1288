/*
 * Cancel-button listener that dismisses the dialog held statically by PushAlertDialog and clears
 * that reference.
 */
package com.elverio.asobo.push;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        PushAlertDialog.dialog.dismiss();
        PushAlertDialog.dialog = null;
    }
}
