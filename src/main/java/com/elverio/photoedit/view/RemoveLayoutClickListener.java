/*
 * Closes a submenu without changing the image: the layout passed in is removed from rootLayout and
 * the main scroll is restored, while sourceBitmap is left as it is.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * サブレイアウトを削除してメイン画面に戻る際に呼び出される処理。
 *
 */
class RemoveLayoutClickListener implements View.OnClickListener {
    final PhotoEditView source;
    final RelativeLayout paramView;

    RemoveLayoutClickListener(PhotoEditView source,
                              RelativeLayout paramView) {
        this.source = source;             
        this.paramView = paramView;             
    }

    public void onClick(View v) {
        source.rootLayout.removeView(paramView);
        source.setMainScroll(source.rootLayout);
    }
};
