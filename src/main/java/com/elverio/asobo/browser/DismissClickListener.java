/*
 * Dialog click handler that takes no action when a button is pressed; it only keeps the browser
 * activity it was created with.
 */
package com.elverio.asobo.browser;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final BrowserActivity activity;

    DismissClickListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    }
}
