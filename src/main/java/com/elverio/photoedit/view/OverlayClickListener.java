package com.elverio.photoedit.view;

import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * タッチ検知レイヤーがタップされた際に、選択中のスタンプをタップ位置に貼り付ける。
 */
class OverlayClickListener implements View.OnClickListener {
	final PhotoEditView owner;

	OverlayClickListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
		// The tag holds the last touch point, recorded by TouchPointListener on the same view.
		Point point = (Point) v.getTag();
		// Nothing is placed until a touch point, a chosen stamp and a ready tool layer all exist.
		if (point == null || this.owner.stampBitmap == null || !this.owner.toolLayer.isReady()) {
			return;
		}

		// Each tap adds a new view, and all of them show the same bitmap.
		ImageView stamp = new ImageView(this.owner.context);
		stamp.setImageBitmap(this.owner.stampBitmap);
		// The stamp fills its frame, so it follows when StampView resizes the frame.
		stamp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		// The stamp keeps its own pixel size and is centred on the tapped point.
		int width = this.owner.stampBitmap.getWidth();
		int height = this.owner.stampBitmap.getHeight();
		RelativeLayout.LayoutParams lp = this.owner.createLayoutParams(width, height);
		// A 100 by 60 stamp tapped at (300, 200) gets margins 250 and 170; near the top or left
		// edge the margins go negative.
		lp.setMargins(point.x - width / 2, point.y - height / 2, 0, 0);

		this.owner.toolLayer.setVisibility(View.VISIBLE);
		this.owner.toolLayer.addStamp(stamp, lp);

		// The touch layer sits above the stamps; it is hidden so the stamp can be moved, resized
		// and rotated. Choosing a stamp in the strip shows it again.
		this.owner.touchOverlay.setVisibility(View.INVISIBLE);
	}
}
