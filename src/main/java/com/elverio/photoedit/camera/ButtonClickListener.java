/*
 * Routes taps on the camera screen's buttons, chosen by view id, to the owning CameraLayout and
 * its recorder. The shutter works only while flashReady is set, the recorder reports done and its
 * state is 1. The flash and in/out buttons each set a flag on a tap and post a runnable that
 * clears it 2000 ms later, so taps in between are ignored. Retake frees the shown photo and
 * restarts the recorder, edit hands the photo to the result callback, and upload opens a
 * confirmation dialog.
 */
package com.elverio.photoedit.camera;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

import com.elverio.asobo.browser.R;

class ButtonClickListener implements View.OnClickListener{
	final CameraLayout owner;

	ButtonClickListener(CameraLayout owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.shutterbtn:
			{
				// State 1 is the same value onStateChanged treats as showing the shutter row, so a
				// capture cannot start while the captured image is on screen.
				if(this.owner.flashReady && this.owner.camera.isDone() && this.owner.camera.getState() == 1){
					this.owner.showFocusView();
				}
				break;
			}
			case R.id.cancelbtn:
			{
				this.owner.onCancel();
				break;
			}
			case R.id.flash:
			{
				if(this.owner.camera.isDone() && this.owner.flashReady){

					this.owner.flashReady = false;
					// アイコンのクリックを2000ms無効にする
					Handler handler = new Handler();
					// The Handler binds to the thread running onClick, the UI thread, so
					// ResetFlashRunnable clears flashReady on that same thread.
					handler.postDelayed(new ResetFlashRunnable(this), 2000);
					this.owner.camera.onDestroy();
				}
				break;
			}
			case R.id.inout:
			{
				if(this.owner.camera.isDone() && !this.owner.inoutBusy){
					this.owner.inoutBusy = true;
					// アイコンのクリックを2000ms無効にする
					Handler handler = new Handler();
					handler.postDelayed(new ResetInoutRunnable(this), 2000);
					this.owner.camera.finishPreview();
				}
				break;
			}
			case R.id.retakebtn:
			{
				if(this.owner.photo != null){
					// Recycled before the recorder restarts so the old capture's pixels are freed
					// rather than held until the next capture replaces photo.
					this.owner.photo.recycle();
					this.owner.photo = null;
				}
				this.owner.captureImage.setVisibility(View.GONE);
				this.owner.camera.start();
				break;
			}
			case R.id.editbtn:
			{
				if(this.owner.resultCallback != null){
					// The camera resumes straight after and recycles its own bitmap; photo can be
					// that very bitmap (createBitmap returns its source for an identity, full-size
					// transform), so it is then passed on as a copy.
					Bitmap shot = this.owner.photo;
					if (shot != null && shot == this.owner.camera.bitmap) {
						shot = shot.copy(shot.getConfig(), false);
					}
					this.owner.resultCallback.onResult(0, shot);
				}
				// Runs after the callback has received its bitmap, which is why the copy above
				// must be made first.
				this.owner.camera.resume();
				break;
			}
			case R.id.uploadbtn:
			{
				// The listener shares photo only when the dialog's positive button is chosen.
				this.owner.uploader.showSecondOkCancelDialog(new SaveConfirmListener(this));
				break;
			}
			default:
				break;
		}

	}
}
