/*
 * Finishes CoverView's scale animations. After the mode 1 grow-back it releases the bitmap and
 * removes the cover through bindButtons; after any other mode it shows the notice image, but only
 * in acosys mode.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

class ResultAnimationListener implements Animation.AnimationListener {

	final CoverView owner;
	final int mode;
	final ImageView animatedView;

	ResultAnimationListener(CoverView coverView, int mode, ImageView imageView) {
		owner = coverView;
		this.mode = mode;
		animatedView = imageView;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {

		if (mode == 1) {
			owner.bindButtons();
		} else if (owner.isAcosysMode) {
	animatedView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

}
