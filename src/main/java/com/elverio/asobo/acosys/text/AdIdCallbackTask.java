/*
 * Runnable that AdIdFetcher posts to its handler to deliver the result. It calls the callback with
 * state 0 and a two-element array: the advertising id, which may be null, and the limit-tracking
 * flag as "true" or "false".
 */
package com.elverio.asobo.acosys.text;

class AdIdCallbackTask implements Runnable {

    final AdIdFetcher parent;
    final String adId;
    final String limitFlag;

    AdIdCallbackTask(AdIdFetcher parent,String adId,String limitFlag) {
        this.parent = parent;
        this.adId = adId;
        this.limitFlag = limitFlag;
    }

    @Override
    public void run() {
        String[] vals = {adId,limitFlag};
        parent.callback.onResult(0,vals);
    }
}
