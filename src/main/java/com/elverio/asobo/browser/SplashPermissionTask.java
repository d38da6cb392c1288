/*
 * Runnable that starts the splash activity's permission check for READ_PHONE_STATE only, building
 * a fresh one-element array each time it runs.
 */
package com.elverio.asobo.browser;

import android.Manifest;

/**
 * 電話のパーミッションの確認を開始する
 *
 */
class SplashPermissionTask implements Runnable {

  /* default */final SplashActivity activity;

  /* default */SplashPermissionTask( SplashActivity activity ) {
    super();
    this.activity = activity;
  }

  @Override
  public /* default */void run() {
    String[] permissions = { Manifest.permission.READ_PHONE_STATE };
    this.activity.checkPermissions( permissions );
  }
}
