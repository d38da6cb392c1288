/*
 * Runnable that sets the activity's canStartPurchase flag back to true, so a new purchase may
 * begin once it runs.
 */
package com.elverio.asobo.browser;

/**
 *
 * 購入開始のフラグを有効に戻す
 */
class EnableFlagTask implements Runnable {

    /* default */final BrowserActivity activity;

    EnableFlagTask( BrowserActivity activity ) {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.canStartPurchase = true;
    }
}
