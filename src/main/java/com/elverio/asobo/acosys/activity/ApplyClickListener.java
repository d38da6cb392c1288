/*
 * Dialog handler that rebuilds the editor from the bitmap and flag MenuActivity saved in its last
 * showEditor call, putting a fresh EditorView on the container.
 */
package com.elverio.asobo.acosys.activity;

import android.content.DialogInterface;
import android.widget.RelativeLayout;

import com.elverio.asobo.browser.R;

final class ApplyClickListener implements DialogInterface.OnClickListener {

    final MenuActivity activity;

    ApplyClickListener(MenuActivity a) {activity = a;}

    @Override
    public void onClick(DialogInterface dlg,int v) {
        RelativeLayout rl = (RelativeLayout)activity.findViewById(R.id.view_container);
        activity.showEditor(activity.pendingBitmap, activity.pendingFlag);
    }

}
