/*
 * Builds a full-screen, half-dark overlay that holds a color picker and an OK button inside a
 * centered container. The constructor builds every view through configure, but the picker is not
 * added yet. onAttached posts AddViewTask after 500 ms, and its showStamp call adds the picker.
 * showStamp then posts RevealTask after another 100 ms to size the container and reveal it. When
 * OK is tapped, StampClickListener passes the picker's values to the OnStampListener and hides the
 * overlay.
 */
package com.elverio.asobo.acosys.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.text.ScreenInfo;
import com.elverio.asobo.browser.R;

public class StampOverlayView extends BaseOverlayView
{
 /**
  * Alpha for the black backdrop on the 0-255 scale, so it is roughly half opaque.
  */
 private final int overlayAlpha = 125;
 /**
  * RevealTask multiplies the picker's size by this to get the container's size.
  */
 float scale = 1.2f;
 ColorPickerView stampView = null;
 RelativeLayout container = null;
 ImageView okButton = null;
 public float density = 0.0f;

 public StampOverlayView(Context context,int colorSelected,float lineWidth
		 ,PointF colorLocation,OnStampListener listener)
	{
		super(context);
		ScreenInfo screen = new ScreenInfo(context);
		density = screen.getDensity();
		configure(colorSelected,lineWidth,colorLocation,listener);

	}

  final void showStamp()
  {
		RelativeLayout.LayoutParams params = createLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		container.addView(stampView, params);

		// The delay gives the picker time to be laid out, so RevealTask reads its real width and
		// height rather than zero.
		new Handler().postDelayed(new RevealTask(this),100);
  }

  @Override
  public RelativeLayout.LayoutParams createLayoutParams(int w, int h)
  {
    return new RelativeLayout.LayoutParams(w, h);
  }

  public void configure(int colorSeleected,float lineWidth,PointF colorLocation,OnStampListener l)
  {
    setLayoutParams(createLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    setBackgroundColor(Color.argb(overlayAlpha, 0, 0, 0));
    // Clickable, so taps on the backdrop are consumed here instead of reaching the views
    // underneath.
    setClickable(true);

    container = new RelativeLayout(context);
    container.setBackgroundResource(R.drawable.edit_bg);
    // Stays hidden until RevealTask has given it its final size.
    container.setVisibility(View.INVISIBLE);
    this.addView(container);

    okButton = new ImageView(context);
    okButton.setImageResource(R.drawable.selector_stamp_ok);
    okButton.setOnClickListener(new StampClickListener(this,l));

    ScreenInfo screen = new ScreenInfo(context);
    // 50 dp converted to pixels; at density 2.0 the button is 100 px square.
    int buttonSize = (int) (50 * screen.getDensity());

    RelativeLayout.LayoutParams params = createLayoutParams(buttonSize,buttonSize);
    // The button sits at the container's right edge.
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    okButton.setLayoutParams(params);
    container.addView(okButton);

    // Created here but only added to the container later, in showStamp.
    stampView = new ColorPickerView(context,colorSeleected,lineWidth,colorLocation);
  }

  @Override
  public void removeFromParent()
  {
    super.removeFromParent();

    // The parent must be a RelativeLayout for this cast to succeed.
    RelativeLayout parent = (RelativeLayout) getParent();
    parent.removeView(this);
  }

  
  @Override
  public void onAttached()
  {
     super.onAttached();

	    // Adding the picker is deferred by 500 ms after attachment; the container then stays
	    // invisible until RevealTask runs.
	    new Handler().postDelayed(new AddViewTask(this),500);
  }

}
