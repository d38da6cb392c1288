// Stand-in for the Treasure Data Android SDK's callback interface (com.treasuredata.android.TDCallback;
// the pre-1.0 SDK the project calls is not served by any registry).
package com.treasuredata.android;

public interface TDCallback {
    void onSuccess();

    void onError(String errorCode, Exception e);
}
