/*
 * Opens BrowserActivity with the push notification flag and queue key taken from the push
 * registrar, then finishes the splash screen.
 */
package com.elverio.asobo.browser;

import android.content.Intent;

/**
 * BrowserActivityへ画面遷移する
 *
 */
class SplashNavigateTask implements Runnable {

  /* default */final SplashActivity activity;

  /* default */SplashNavigateTask( SplashActivity activity ) {
    super();
    this.activity = activity;
  }

  /**
   * Activityを起動する
   */
  @Override
  public /* default */void run() {
    Intent intent = new Intent();
    intent.setClass( this.activity, BrowserActivity.class );
    intent.putExtra( "push_notification", this.activity.pushRegistrar.isPushNotification() );
    intent.putExtra( "que_key", this.activity.pushRegistrar.getQueKey() );
    this.activity.startActivity( intent );
    // The pending launch task is removed and the handler dropped before finishing, so the launch
    // does not run again and later code must not use the handler.
    this.activity.handler.removeCallbacks( this.activity.launchTask );
    this.activity.handler = null;
    this.activity.finish();
  }

}
