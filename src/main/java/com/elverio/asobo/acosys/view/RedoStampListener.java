/*
 * OK handler for the stamp-clear dialog. It leaves stamp edit mode and pushes a history entry of
 * view type 4 so the removal can be undone; the entry holds the stamp's container, name, position
 * and color values. It then enables undo, disables redo and refreshes the edit buttons. Last, it
 * hides the stamp container and the border cover stored in the container's tag.
 */
package com.elverio.asobo.acosys.view;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.core.LayoutSpec;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

class RedoStampListener implements DialogInterface.OnClickListener {
	final StampActionHandler owner;
	
	RedoStampListener(StampActionHandler stampActionHandler) {
		owner = stampActionHandler;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		 // スタンプ編集モードから、編集モード以外に。
		owner.editor.setEditMode(false,false,false,owner.container,
				owner.stampName,owner.stampX,owner.stampY);
		
		// historyをPUSH（可視ステータスをundo用に格納）
		LayoutSpec layoutSpec = new LayoutSpec();
		layoutSpec.setViewType(4);
		layoutSpec.setLayout(owner.container);
		layoutSpec.setTitle(owner.stampName);
		layoutSpec.setPriority(owner.stampX);
		layoutSpec.setTitle(owner.stampName);
		layoutSpec.setPriority(owner.stampX);
		layoutSpec.setSpacing(owner.stampY);
		
		// Hue, saturation, alpha and rotation are stored in the offset and padding slots, so
		// whatever replays type-4 entries must read them from these same slots.
		layoutSpec.setOffsetX(owner.hue);
		layoutSpec.setOffsetY(owner.saturation);
		layoutSpec.setPaddingLeft(owner.alpha);
		layoutSpec.setPaddingTop(owner.rotationDegrees);

		owner.editor.pushHistory(layoutSpec);
		
		// Undoが必ずできることが分かっているので
		PhotoEditView.undoEnabled = true;
		PhotoEditView.redoEnabled = false;
		AppLog.debug("redoボタンEnable");		
		LinearLayout edits = (LinearLayout)owner.editor.findViewById(R.id.edits);
		owner.editor.updateEditButtons(edits,owner.editor.editMode);		
	
		owner.container.setVisibility(View.INVISIBLE);
		// The container's tag must hold its RelativeLayout border cover. A tag of another type
		// throws ClassCastException, and a missing tag throws NullPointerException on the next
		// line.
		RelativeLayout borderCover = (RelativeLayout)owner.container.getTag();
		borderCover.setVisibility(View.GONE);		
	}
}
