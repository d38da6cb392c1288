/*
 * Runnable that calls StampView.layoutRotationHandles so the handles follow the frame's rotation.
 */
package com.elverio.photoedit.view;

class RotationTask implements Runnable{
	
	final StampView target;
	
	RotationTask(StampView target){
		this.target = target;
	}
	
	@Override
	public void run(){
		target.layoutRotationHandles();
	}

}
