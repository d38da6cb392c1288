/*
 * Upload callback that passes the response string to MenuActivity.showResult, which reports it and
 * finishes the activity.
 */
package com.elverio.asobo.acosys.activity;

class ResponseHandler implements UploadCallback {
    final MenuActivity activity;

    ResponseHandler(MenuActivity a) {activity = a;}

    @Override
    public void onResult(String data) {
        activity.showResult(data);
    }
}
