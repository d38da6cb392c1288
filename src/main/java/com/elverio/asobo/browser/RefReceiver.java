/*
 * Receives a broadcast that carries a referrer extra and, when the extra is non-empty, stores it
 * in private shared preferences under a fixed key.
 */
package com.elverio.asobo.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elverio.util.AppLog;

public class RefReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String referrer = intent.getStringExtra("referrer");

    // リファラーがある場合には保存する
    if ( (referrer != null) && (0 < referrer.length()) ) {
        AppLog.error("==== Receive Referrer: " + referrer);

        this.saveReferrer(context, referrer);
    }
  }


  /**
   * リファラーを端末内に保存する
   */
  private void saveReferrer(Context context, String referrer) {
    if ( (referrer != null) && (0 < referrer.length()) ) {
      // Uses the SharedNameRef file with the key SharedKeyRef, so each new referrer overwrites the
      // one stored before.
      SharedPreferences prefs = context.getSharedPreferences("SharedNameRef", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();

      // 端末にリファラーを保存
      editor.putString("SharedKeyRef" , referrer);

      // commit writes synchronously and finishes before onReceive returns, so the value is saved
      // while the receiver is still active.
      editor.commit();
    }
  }
}
