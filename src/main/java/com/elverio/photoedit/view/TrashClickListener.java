package com.elverio.photoedit.view;

import android.view.View;

/**
 * ゴミ箱ボタン: 選択中のスタンプを削除する。
 */
class TrashClickListener implements View.OnClickListener {
	final PhotoEditView owner;

	TrashClickListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		// Only a selected stamp (one with its handles shown) is removed, together with its handles.
		if (this.owner.toolLayer.hasStamps()) {
			this.owner.toolLayer.removeFrame();
			this.owner.toolLayer.clearChildren();
			// The chosen stamp can be placed again by tapping the photo.
			if (this.owner.stampBitmap != null) {
				this.owner.touchOverlay.setVisibility(View.VISIBLE);
			}
		}
	}
}
