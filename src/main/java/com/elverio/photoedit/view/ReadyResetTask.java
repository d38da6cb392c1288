/*
 * Runs after a delay and sets StampView.ready back to true.
 */
package com.elverio.photoedit.view;

class ReadyResetTask implements Runnable{
	
	final StampView target;
	
	ReadyResetTask(StampView target){
		this.target = target;
	}
	
	@Override
	public void run(){
		target.ready = true;
	}

}
