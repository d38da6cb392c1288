/*
 * Click handler for the overlay's OK button: it reports the stamp view's color, line width and
 * color point to the listener, then hides the overlay.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;

class StampClickListener implements View.OnClickListener{
	final StampOverlayView overlay;
	final OnStampListener listener;

   StampClickListener(StampOverlayView o,OnStampListener l){
	   overlay = o;
	   listener = l;
   }
   @Override
   public void onClick(View v) {
		// Disabled before reporting, so further taps cannot report again while the overlay is
		// hiding.
		overlay.okButton.setEnabled(false);
		
		listener.onStamp(overlay.stampView.getColor(), overlay.stampView.getLine(),overlay.stampView.getColorPoint());
		overlay.hide();
	}

}
