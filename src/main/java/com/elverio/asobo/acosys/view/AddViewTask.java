/*
 * Runnable that, when run, asks its stamp overlay to add and start revealing its stamp view.
 */
package com.elverio.asobo.acosys.view;

class AddViewTask implements Runnable{
	final StampOverlayView overlay;
	AddViewTask(StampOverlayView o){
		overlay = o;
	}
	@Override
	 public void run()
  {
	  overlay.showStamp();
  }

}
