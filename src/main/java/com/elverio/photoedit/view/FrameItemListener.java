package com.elverio.photoedit.view;

import android.graphics.Bitmap;
import android.view.View;

import com.elverio.photoedit.loader.ResultListener;

import org.json.JSONArray;

/**
 * スタンプ一覧でサムネイルが選ばれた際に、そのスタンプ画像を読み込んで貼り付け可能にする。
 */
class FrameItemListener implements CellSelectListener, ResultListener {
	final PhotoEditView owner;

	FrameItemListener(PhotoEditView owner) {
		this.owner = owner;
	}

	/**
	 * The cell tag is "stamp_##<category>##<serial>", where the serial is the thumbnail's file
	 * name. The strip is sorted by that name (s08_10 before s08_2), so the stamp's index in its
	 * category is that of the JSON entry whose thumbnail has the cell's file name.
	 */
	public void onCellClick(int index, View view) {
		String[] parts = ((String) view.getTag()).split("##");
		// The cell is highlighted before the stamp loads, so it stays highlighted even if loading
		// fails.
		this.owner.setRedFrame(view);
		JSONArray stamps = this.owner.editData.getStampJson().optJSONObject("stamp").optJSONObject("data").optJSONArray(parts[1]);
		for (int i = 0; i < stamps.length(); i++) {
			String thum = stamps.optJSONObject(i).optString("thum");
			// If no thumbnail matches, index stays the value passed in; if several match, the last
			// one wins.
			if (thum.substring(thum.lastIndexOf('/') + 1).equals(parts[2])) index = i;
		}
		// this is the listener that loadStamp reports to through onResult.
		this.owner.editData.loadStamp(parts[1], index, parts[2], this);
	}

	/**
	 * A null bitmap means loading failed and shows an error toast.
	 */
	public void onResult(boolean failed, Bitmap bitmap) {
		if (bitmap != null) {
			this.owner.stampBitmap = bitmap;
			// A tap on the photo now places the stamp.
			this.owner.touchOverlay.setVisibility(View.VISIBLE);
		} else {
			this.owner.showErrorToast();
		}
	}
}
