/*
 * Reports a camera device error on the main thread by sending code 9 to the controller's listener,
 * with the error text appended to the message.
 */
package com.elverio.photoedit.camera;

class CameraErrorNotifier implements Runnable{

	final CameraStateCallback callback;
	final String message;
	
	CameraErrorNotifier(CameraStateCallback cb,String msg){
		callback=cb;
		message=msg;
	}
	
	@Override
    public void run(){
        callback.controller.notifyListener(9, "カメラを使用できません。("+message+")");
        
    }
}
