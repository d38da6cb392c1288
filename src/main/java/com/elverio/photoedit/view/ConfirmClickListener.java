package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * サブメニューの確定時に呼び出される処理。
 * ツールメニュー部分を削除する。
 *
 */
class ConfirmClickListener implements View.OnClickListener {
    final PhotoEditView source;
    final RelativeLayout paramView;

    ConfirmClickListener (PhotoEditView source, RelativeLayout paramView) {
        this.source = source;
        this.paramView = paramView;             
    }

    public void onClick(View v) {
        source.setMainScroll(source.rootLayout);
        
        // Commits the preview result as the new base image before the submenu is removed. The
        // stamp handles and frames are taken off first, so only the stamps are captured.
        source.toolLayer.clearChildren();
        source.reloadFromPreview();

        source.destroySubLayout(paramView);
    }
};
