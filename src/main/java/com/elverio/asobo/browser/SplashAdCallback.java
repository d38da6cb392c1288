/*
 * Receives the step result of sending the advertising ID. For any step other than 4 it asks the
 * splash activity to schedule its launch; step 4 schedules nothing.
 */
package com.elverio.asobo.browser;

import com.elverio.util.AppLog;
import com.elverio.util.StepListener;

/**
 * 広告IDの送信結果を受け取るリスナ
 *
 */
class SplashAdCallback implements StepListener {

  /* default */final SplashActivity activity;

  /* default */SplashAdCallback( SplashActivity activity ) {
    super();
    this.activity = activity;
  }

  /*
   * 結果が4以外なら画面遷移を予約する
   */
  @Override
  public void onStep( int step ) {
    AppLog.debug( "広告ID送信結果" + step );
    if ( step != 4 ) {
      this.activity.scheduleLaunch();
    }
  }
}
