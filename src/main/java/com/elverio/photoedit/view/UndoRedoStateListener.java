/*
 * Sketch path listener that, in drawing modes 1 and 2, reads the sketch view's undo and redo state
 * and switches each of the two icons between its active and greyed-out drawable.
 */
package com.elverio.photoedit.view;

import android.graphics.PointF;
import android.widget.ImageView;

import com.elverio.asobo.browser.R;

class UndoRedoStateListener implements OnTouchDrawListener {
	final PhotoEditView owner;

	UndoRedoStateListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onPathChanged(SketchView view, int mode, int color, float lineWidth, PointF point) {
		if (mode == 2 || mode == 1) {
			boolean canRedo = view.canRedo();
			boolean canUndo = view.canUndo();
			ImageView redoView = (ImageView) this.owner.findViewById(R.id.redo);
			ImageView undoView = (ImageView) this.owner.findViewById(R.id.undo);
			// The icons are looked up on the owner on every path change; if either is not in the
			// view tree, the update is skipped.
			if(redoView == null || undoView == null) return;
			if (canRedo) {
				redoView.setImageResource(R.drawable.icon_back);
			} else {
				redoView.setImageResource(R.drawable.icon_back_g);
			}
			if (canUndo) {
				undoView.setImageResource(R.drawable.icon_advance);
			} else {
				undoView.setImageResource(R.drawable.icon_advance_g);
			}
		}
	}
}
