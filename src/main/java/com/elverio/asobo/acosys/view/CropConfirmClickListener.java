/*
 * On a confirm tap, crops the picture for the current status, hides the frame and both buttons,
 * then calls the tap listener with that status, state 0 and no bitmap.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;

/**
 * 選択終了操作リスナー
 */
class CropConfirmClickListener implements View.OnClickListener {
    final ImageCropView owner;

    CropConfirmClickListener(ImageCropView view) {
        owner = view;
    }

    @Override
    public void onClick(View view) {
        owner.trimImage(owner.status);
        owner.setControlsVisibility(View.GONE);
        owner.tapListener.onTap(owner.status, 0, null);
    }
}
