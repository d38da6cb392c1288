/*
 * Handles the tool submenu's back tap: setMainScroll restores the main scroll on rootLayout first,
 * then destroySubLayout removes the submenu layout passed in at construction.
 */
package com.elverio.photoedit.view;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * ツールメニューの戻るボタン押下時に呼び出される処理。
 * メイン画面を表示して、ツールメニューを削除する
 *
 */
class BackClickListener implements View.OnClickListener {
    final PhotoEditView source;
    final RelativeLayout paramView;

    BackClickListener (PhotoEditView source, RelativeLayout paramView) {
        this.source = source;             
        this.paramView = paramView;
    }

    @Override
    public void onClick(View v) {
        source.setMainScroll(source.rootLayout);

        source.destroySubLayout(paramView);
    }

};
