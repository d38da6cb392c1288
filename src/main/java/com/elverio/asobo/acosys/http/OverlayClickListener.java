/*
 * Consumes clicks on the loading overlay without acting on them, so taps don't reach views beneath
 * it.
 */
package com.elverio.asobo.acosys.http;

import android.view.View;

class OverlayClickListener implements View.OnClickListener {
	final RequestLoader owner;

	OverlayClickListener(RequestLoader p1) {
		super();
		this.owner = p1;
	}

	@Override
	public void onClick(View v) {
		// オーバレイビューに対するクリックのキャッチ、特になし
	}
}
