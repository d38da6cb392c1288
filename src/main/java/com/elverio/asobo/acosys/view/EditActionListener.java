/*
 * After each draw, undo or redo on a layer, copies the layer's undo and redo availability into the
 * shared static flags. New strokes are recorded in the edit view's history, and the edit mode and
 * top bar buttons are brought in line with the stroke that is now current.
 */
package com.elverio.asobo.acosys.view;

import android.graphics.PointF;
import android.widget.LinearLayout;

import com.elverio.asobo.acosys.core.LayoutSpec;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

class EditActionListener implements EditListener {

	final PhotoEditView editView;

	EditActionListener(PhotoEditView editView) {
		this.editView = editView;
	}

	@Override
	public void onDrawAction(DrawView selectedLayer, int actionType, int lineColor, float lineThickness,
		PointF colorPoint) {
		PhotoEditView.undoEnabled = selectedLayer.canUndo();
		PhotoEditView.redoEnabled = selectedLayer.canRedo();

		int viewType = -1;
		LinearLayout topBar = (LinearLayout) editView.findViewById(R.id.edits);


		// With nothing left to undo, the pen goes back to the saved line style in mode 1.
		if (!PhotoEditView.undoEnabled) {
			editView.editMode = 1;
			editView.drawView.setPen(editView.getLineColor(), editView.getLineThickness(), editView.getColorPoint());
			editView.updateEditButtons(topBar, editView.editMode);
		} else {
			//透明な線は2、それ以外は1
			int type = 1;
			if (lineColor == 0) {
				type = 2;
			}
			// Any action other than type 2 is a new stroke, so the redo chain is dropped and a
			// history entry of type 1 or 2 is pushed.
			if (actionType != 2) {
				PhotoEditView.redoEnabled = false;
				LayoutSpec spec = new LayoutSpec();
				spec.setViewType(type);
				editView.pushHistory(spec);
			} else if (actionType == 2) {
				// At index 0, viewType stays -1 and passes the check below. A current entry of any
				// other non-line type returns early and leaves the buttons untouched.
				if (editView.historyIndex > 0) {
					viewType = ((LayoutSpec) editView.historyList.get(editView.historyIndex)).getViewType();
				}
				AppLog.debug("UNREDOの場合の現在のID" + viewType + "ポインタ"
					+ editView.historyIndex);
				if (viewType != 1 && viewType != 2 && viewType >= 0) {
					return;
				}
				if (!PhotoEditView.undoEnabled) {
					editView.editMode = 1;
					lineColor = editView.getLineColor();
					lineThickness = editView.getLineThickness();
					colorPoint = editView.getColorPoint();
				} else if (lineColor == 0) {
					AppLog.debug("透明" + lineColor);
					editView.editMode = 2;
					colorPoint = editView.getColorPoint();
				} else {
					editView.editMode = 1;
				}
				editView.saveLineStyle(lineColor, lineThickness, colorPoint);
			}
			editView.updateEditButtons(topBar, editView.editMode);
		}
	}

}
