/*
 * Handles the button that ends preview. When the activity's uiType is 3, it disables undo and
 * redo, captures the capture layer into a bitmap and passes it to the activity's uploadBitmap.
 * Otherwise it leaves preview mode the way EditCancelClickListener does, but sets the capture
 * layer's id to -1. It then posts DelayedRedrawTask so that showConfirmation runs 100 ms later.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elverio.asobo.acosys.activity.MenuActivity;
import com.elverio.asobo.acosys.text.BitmapDecoder;
import com.elverio.asobo.browser.R;

class EditModeClickListener implements View.OnClickListener {
	final PhotoEditView editor;
	final MenuActivity activity;
	final ImageView undoButton;
	final ImageView redoButton;
	
	EditModeClickListener(PhotoEditView photoEditView, MenuActivity menuActivity,
			ImageView undoButton, ImageView redoButton) {
		editor = photoEditView;
		activity = menuActivity;
		this.undoButton = undoButton;
		this.redoButton = redoButton;
	}

	@Override
	public void onClick(View v) {
		if(activity.uiType==3) {
			undoButton.setEnabled(false);
			redoButton.setEnabled(false);
			BitmapDecoder decoder = new BitmapDecoder(editor.context);
			Bitmap captureBitmap = decoder.captureBitmap(editor.captureLayer);
		    activity.uploadBitmap(captureBitmap);			
		} else {
			editor.previewCoverLayer.setVisibility(View.GONE);
			editor.editMode = editor.previousEditMode;
			editor.captureLayer.setId(-1);
			editor.setPreviewMode(false);
			LinearLayout edits = (LinearLayout)editor.findViewById(R.id.edits);
			editor.updateEditButtons(edits,editor.editMode);
			
			// 少し間をおいてから実行する。
			Handler mhandler = new Handler();
			// A Handler built with no arguments binds to the looper of the calling thread. A click
			// arrives on the UI thread, so showConfirmation later runs there, after this method
			// has updated the layout.
			mhandler.postDelayed(new DelayedRedrawTask(this),100);
		}	
	}
}
