/*
 * Dialog handler for the OK button of the finish-editing prompt; it releases every container view
 * and finishes the activity.
 */
package com.elverio.asobo.acosys.activity;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {

    final MenuActivity activity;

    FinishClickListener(MenuActivity a) {activity = a;}

    @Override
    public void onClick(DialogInterface dlg,int v) {
        activity.releaseAndFinish();
    }

}
