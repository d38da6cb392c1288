/*
 * Turns brightness, contrast and saturation slider moves into filter values on the owner, then
 * refreshes the GPU image view so the change shows at once.
 */
package com.elverio.photoedit.view;

import android.widget.SeekBar;

import com.elverio.asobo.browser.R;

class AdjustSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final PhotoEditView owner;

	AdjustSeekBarListener(PhotoEditView owner) {
		this.owner = owner;
	}

	/**
	 * Maps progress out of 100 linearly onto min to max; for brightness, progress 25 gives 1.2 *
	 * 0.25 - 0.6 = -0.3.
	 */
	private float scaleProgress(int progress, float min, float max) {
		float range = max - min;
		return range * progress / 100.f + min;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
		switch (seekBar.getId()) {
		case R.id.sb_brightness:
			this.owner.brightnessFilter.setValue(this.scaleProgress(progress, -0.6f, 0.6f));
			break;
		case R.id.sb_contrast:
			this.owner.contrastFilter.setValue(this.scaleProgress(progress, 0.2f, 4.0f));
			break;
        case R.id.sb_Saturation:
            this.owner.saturationFilter.setValue(this.scaleProgress(progress, 0.f, 2.0f));
            break;
		}
		// The refresh runs for every slider, including ids not matched above.
		this.owner.gpuImageView.refresh();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
