/*
 * Leaves preview mode without committing anything. It hides the preview cover, restores the edit
 * mode saved before preview, sets the capture layer's id to 0 and refreshes the edit buttons.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;
import android.widget.LinearLayout;

import com.elverio.asobo.browser.R;

class EditCancelClickListener implements View.OnClickListener {
	final PhotoEditView editor;

	EditCancelClickListener(PhotoEditView photoEditView) {
		editor = photoEditView;
	}

	@Override
	public void onClick(View v) {
		editor.previewCoverLayer.setVisibility(View.GONE);
		editor.editMode = editor.previousEditMode;
		editor.captureLayer.setId(0);
		editor.setPreviewMode(false);
		LinearLayout edits = (LinearLayout)editor.findViewById(R.id.edits);
		editor.updateEditButtons(edits,editor.editMode);
	}
}
