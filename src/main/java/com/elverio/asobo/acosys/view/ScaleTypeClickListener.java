/*
 * Each tap cycles the scale type 1→2→3→1, then updates the toggle icon and pins the layouts.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;

/**
 * 縦横比制御操作リスナー
 */
class ScaleTypeClickListener implements View.OnClickListener {
    final ImageCropView owner;

    ScaleTypeClickListener(ImageCropView view) {
        owner = view;
    }

    @Override
    public void onClick(View arg0) {
        if (owner.scaleType == 3)
            owner.scaleType = 1;
        else
            owner.scaleType++;
        owner.setScaleTypeButton(false);
    }
}
