/*
 * Handles the confirm and cancel actions for a stamp being edited. Action 1 commits: it records a
 * history entry of view type 5 with the stamp's name and position, its size and offset converted
 * back to unscaled units, and its hue, saturation, rotation and alpha, then leaves edit mode.
 * Action 2 opens a non-cancelable dialog whose OK handler removes the stamp and whose cancel
 * handler does nothing. Any other action id is ignored.
 */
package com.elverio.asobo.acosys.view;

import android.app.AlertDialog;
import android.widget.RelativeLayout;

import com.elverio.asobo.acosys.core.LayoutSpec;
import com.elverio.asobo.browser.R;
import com.elverio.util.AppLog;

class StampActionHandler implements ActionListener { 
		final PhotoEditView editor;
		final RelativeLayout container;
		final String stampName;
		final int stampX;
		final int stampY;
		/**
		 * Current display scale of the stamp; dividing by it recovers unscaled sizes. A scale of
		 * zero turns any nonzero size into Integer.MAX_VALUE and a zero size into 0.
		 */
		final float scale;
		final int hue;
		final int saturation;
		final int rotationDegrees;
		final int alpha;
		
		StampActionHandler(PhotoEditView photoEditView, 
				RelativeLayout container,String title,int stampX,int stampY,
				float scale, int hue, int saturation, int rotationDegrees, int alpha) {
			editor = photoEditView;
			this.container = container;
			this.stampName = title;
			this.stampX = stampX;
			this.stampY = stampY;
			this.scale = scale;
			this.hue = hue;
			this.saturation = saturation;
			this.rotationDegrees = rotationDegrees;
			this.alpha = alpha;
		}

		// 決定・取り消しボタンが押された場合
		@Override
		public void onModeChanged(int actionId) {
		    switch (actionId) {
		        case 1:
		        	AppLog.debug("スタンプ決定ボタン押下");
		        	LayoutSpec layoutSpec = new LayoutSpec();
		    		layoutSpec.setViewType(5);
		    		layoutSpec.setLayout(container);
		    		layoutSpec.setTitle(stampName);
		    		layoutSpec.setPriority(stampX);
		    		layoutSpec.setSpacing(stampY);
		    		
		    		// Example: a container 300 px wide at scale 1.5 gives sWidth 200. The cast
		    		// truncates, so 301 px at 1.5, which is 200.67, also gives 200.
		    		int sWidth =(int)(container.getWidth() * (1.0 / scale));
		    		int sHeight = (int) (container.getHeight() * (1.0 / scale));
		    		int sLeft = (int) (container.getLeft() * (1.0 / scale));
		    		int sTop = (int) (container.getTop() * (1.0 / scale));
		    		AppLog.debug("決定ボタン、sWidth"+sWidth+"sHeight"+sHeight+"sLeft"+sLeft+"sTop"+sTop);		    		
		    		
		    		layoutSpec.setOffsetX(sWidth);
		    		layoutSpec.setOffsetY(sHeight);
		    		// Left goes into paddingTop and top into paddingLeft, so code that reads
		    		// type-5 entries must use the same crossed mapping.
		    		layoutSpec.setPaddingTop(sLeft);
		    		layoutSpec.setPaddingLeft(sTop);
		    		
		    		layoutSpec.setPaddingRight(hue);
		    		layoutSpec.setPaddingBottom(saturation);
		    		
		    		layoutSpec.setMarginEnd(rotationDegrees);
		    		layoutSpec.setMarginStart(alpha);
		    		
		    		// historyをPUSH
		    		editor.pushHistory(layoutSpec);

		            int id = container.getId();
		            AppLog.debug("回転"+id);		            
		            layoutSpec.setMaxWidth(id);
		            // A selectedId of -1 is rewritten to 0 on the editor itself, so minWidth never
		            // receives -1.
		            if(editor.selectedId==-1) {
		            	editor.selectedId=0;
		            }
		            layoutSpec.setMinWidth(editor.selectedId);
		            // All three flags are false, which takes the editor out of stamp edit mode for
		            // this stamp.
		            editor.setEditMode(false,false,false,container,stampName,stampX,stampY);
		            break;
		        case 2: // 取り消しの場合
 		        	// 確認ダイアログを表示してOKなら消す。
		            AlertDialog.Builder builder = new AlertDialog.Builder(editor.context);
		            builder.setTitle(editor.getResources().getString(R .string.dlg_title_confirm));
		            builder.setMessage(editor.getResources().getString(R .string.dlg_body_stampclear));
		            // Not cancelable, so only the OK or Cancel button can close the dialog.
		            builder.setCancelable(false);		            
		            
		            // OKボタン 
		            builder.setNegativeButton(editor.getResources().getString(R.string.dlg_btn_ok), 
		                    new RedoStampListener(this));
		            
		            // キャンセルボタン
		            builder.setPositiveButton(editor.getResources().getString(R.string.dlg_btn_cancel), 
		                    new ClearCancelListener(this));
		            builder.show();		            
		    }
		}
	}
