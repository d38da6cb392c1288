/*
 * Finishes cropping. With no shape chosen (mode -1) it only closes the submenu. Otherwise it
 * converts preview pixels to image pixels. If the area would round to zero it shows a centred
 * toast and stops; if not, it crops sourceBitmap, refreshes size and layout, and returns to the
 * main scroll.
 */
package com.elverio.photoedit.view;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

/**
 * トリミング結果を画像に反映し、メイン画面に戻す処理を行う
 *
 */
class CropConfirmListener implements View.OnClickListener {
    final PhotoEditView source;
    final RelativeLayout paramView;

    CropConfirmListener (PhotoEditView source, RelativeLayout paramView) {
        this.source = source;             
        this.paramView = paramView;             
    }

    @Override
    public void onClick(View v) {
        // モードが未選択の場合
        if (source.modeView.getMode() == -1){
            source.rootLayout.removeView(paramView);
            source.setMainScroll(source.rootLayout);
        }else{
            // トリミング画面で使用した画像の拡大率を計算
            Bitmap paramBitmap = null;
            int imageWidth = source.bitmapWidth;
            // With a nonzero imageOffsetY, the crop is cut from a capture of previewContainer
            // taken with the frame and handles hidden, and the capture's width replaces
            // bitmapWidth as the scale base.
            if (source.imageOffsetY != 0){
            	// 枠を隠した状態のキャプチャ画像の幅を基準にする
            	source.modeView.setFrameVisibility(View.INVISIBLE);
                paramBitmap = source.imageHelper.captureView(source.previewContainer);
                imageWidth = paramBitmap.getWidth();
            }
        	
            // Example: an image 1000 px wide shown in a 500 px container gives ratio 2, so a frame
            // 50 px from the left starts the crop at x 100.
            float ratio = (float)imageWidth / source.previewContainer.getWidth();
            
            // トリミング領域が小さすぎる場合は処理中止
            if (source.modeView.isTooSmall(ratio)){
            	if (source.toast != null) {
            		source.toast.cancel();
            		source.toast = null;
            	}
                source.toast = Toast.makeText(source.context, "これ以上小さく切り取ることはできません", Toast.LENGTH_SHORT);
                source.toast.setGravity(Gravity.CENTER, 0, 0);
                source.toast.show();
    			source.modeView.setFrameVisibility(View.VISIBLE);
            	return;
            }
            
            if (paramBitmap != null){
            	source.sourceBitmap = paramBitmap;
            }
            
            source.sourceBitmap = source.modeView.
            		cropBitmap(source.sourceBitmap, ratio);
        	
            source.updateBitmapSize();
            
            source.applyImageLayout();

            source.rootLayout.removeView(paramView);

            source.setMainScroll(source.rootLayout);
        }
    }
};
