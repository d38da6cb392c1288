/*
 * Click listener for the activity's alert buttons that does nothing, so the dialog's default
 * button behaviour is the only effect of a click.
 */
package com.elverio.asobo.browser;

import android.content.DialogInterface;

/**
 * BrowserActivityのアラートのボタンのリスナ
 */
class BrowserDialogListener implements DialogInterface.OnClickListener {

  /* default */final BrowserActivity activity;

  BrowserDialogListener( BrowserActivity activity ) {
    super();
    this.activity = activity;
  }

  @Override
  public void onClick( DialogInterface dialog, int which ) {
    // 何もしない
  }
}
