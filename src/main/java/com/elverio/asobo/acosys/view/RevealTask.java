/*
 * Delayed step that sizes the overlay's container to the stamp view's size times the overlay's
 * scale, centers it, and makes both visible. It is posted by showStamp after the stamp view has
 * been added, so the view has had time to be laid out.
 */
package com.elverio.asobo.acosys.view;

import android.view.View;
import android.widget.RelativeLayout;

class RevealTask implements Runnable
{
	  final StampOverlayView overlay;

	  RevealTask(StampOverlayView o){
		  overlay = o;
	  }
	  @Override
	  public void run()
	  {

	    // With the default scale 1.2, a 300x200 px stamp view gives a 360x240 px container.
	    int stampX = (int) (overlay.stampView.getWidth() * overlay.scale);
	    int stampY = (int) (overlay.stampView.getHeight() * overlay.scale);

	  

	    int boxWidth  = stampX ;
	    int boxHeight = stampY ;


	    RelativeLayout.LayoutParams params = overlay.createLayoutParams(boxWidth, boxHeight);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);

	    overlay.container.setLayoutParams(params);

	    overlay.stampView.setVisibility(View.VISIBLE);
	    overlay.container.setVisibility(View.VISIBLE);
	  }

}
