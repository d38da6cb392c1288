/*
 * Turns recorder event codes into CameraLayout updates. The type of value depends on the code:
 * Bitmap for 3, Integer for 8, String for 9 and Point for 11. Any other type for these codes
 * throws ClassCastException. Codes not listed are ignored.
 */
package com.elverio.photoedit.camera;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import com.elverio.asobo.acosys.text.ResultCallback;
import com.elverio.util.AppLog;

// カメラからのイベント
class CameraEventListener implements ResultCallback{

	final CameraLayout owner;

	CameraEventListener(CameraLayout owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(int eventMode, Object value) {
		AppLog.debug("@@@@CameraCtrl イベントリスナ" + eventMode);
		switch(eventMode){
			case 1:
			{
				// 表示中の画像を破棄
				if(this.owner.photo != null){
					// The bitmap is recycled and then cleared from the ImageView, because an
					// ImageView that draws a recycled bitmap throws.
					this.owner.photo.recycle();
					this.owner.photo = null;
					((ImageView)this.owner.captureImage).setImageBitmap(null);
				}
				this.owner.captureImage.setVisibility(View.GONE);
				break;
			}
			case 3:
			{
				// 撮影した画像を表示
				this.owner.showCapturedImage((Bitmap)value);
				// The focus square added by showFocusView is removed only once a captured image
				// arrives.
				this.owner.removeFocusView();
				break;
			}
			case 7:
			{
				this.owner.resizePreview();
				break;
			}
			case 8:
			{
				int state = (Integer)value;
				this.owner.onStateChanged(state);
				break;
			}
			case 9:
			{
				this.owner.showAlert("", (String)value);
				break;
			}
			case 11:
			{
				Point mode = (Point)value;
				this.owner.updateFlashIcon(mode);
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
