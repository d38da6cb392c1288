/*
 * Slide-out callbacks for BaseOverlayView: running stays true while the view slides away, then it
 * is cleared and onHideEnd is called, which by default calls removeFromParent.
 */
package com.elverio.asobo.acosys.view;

import android.view.animation.Animation;

class SlideOutListener implements Animation.AnimationListener {
	final BaseOverlayView owner;

	SlideOutListener(BaseOverlayView baseOverlayView) {
		owner = baseOverlayView;
	}

	@Override
	public void  onAnimationStart(Animation a) {
		owner.running = true ;
	}

	@Override
	public void  onAnimationEnd(Animation a) {
		owner.running = false ;
		owner.onHideEnd() ;
	}

	@Override
	public void  onAnimationRepeat(Animation a) {}
}
