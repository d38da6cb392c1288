/*
 * Dismisses the camera tutorial when it is tapped by removing it from its container. If the
 * checkbox is checked, it stores the guide key, so the next CameraView constructor skips building
 * the tutorial.
 */
package com.elverio.asobo.acosys.camera;

import android.view.View;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.components.CustomCheckBox;
import com.elverio.asobo.acosys.core.GuideButtonPrefs;

class TutorialClickListener implements View.OnClickListener {
    final CameraView owner;
    final RelativeLayout tutorialLayout;
    final CustomCheckBox checkBox;
    TutorialClickListener(CameraView arg2, RelativeLayout arg3, CustomCheckBox arg4) {
        owner = arg2;
        tutorialLayout = arg3;
        checkBox = arg4;
    }

    @Override
    public void onClick(View v) {
        owner.tutorialContainer.removeView(tutorialLayout);
        // The checkbox is read after the layout is removed; if it is unchecked, nothing is stored
        // and the tutorial appears again next time.
        boolean checked = checkBox.getStatus();
        if (checked) {
            GuideButtonPrefs.markGuideShown(owner.context, 
                    "message_tutorial");
        }
    }
}
