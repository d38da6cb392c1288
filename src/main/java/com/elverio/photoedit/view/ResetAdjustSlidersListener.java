/*
 * Click handler that puts the brightness, contrast and saturation sliders back to their starting
 * positions. setProgress calls the slider's change listener whenever the value actually changes,
 * so the filters follow the sliders.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.SeekBar;

import com.elverio.asobo.browser.R;

class ResetAdjustSlidersListener implements View.OnClickListener {
	final PhotoEditView owner;

	ResetAdjustSlidersListener(PhotoEditView owner) {
		this.owner = owner;
	}

	public void onClick(View v) {
        SeekBar seekBar = (SeekBar) this.owner.findViewById(R.id.sb_brightness);
        seekBar.setProgress(50);
        seekBar = (SeekBar) this.owner.findViewById(R.id.sb_contrast);
        // Contrast maps 0.2 to 4.0, so 21 gives 1 (the panel's start). Brightness at 50 gives 0,
        // saturation at 50 gives 1.
        seekBar.setProgress(21);
        seekBar = (SeekBar) this.owner.findViewById(R.id.sb_Saturation);
        seekBar.setProgress(50);
	}
}
