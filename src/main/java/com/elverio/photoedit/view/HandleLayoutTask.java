/*
 * Runnable that calls layoutHandles on its StampView when it runs.
 */
package com.elverio.photoedit.view;

class HandleLayoutTask implements Runnable{
	
	final StampView target;
	
	HandleLayoutTask(StampView target){
		this.target = target;
	}
	
	@Override
	public void run(){
		target.layoutHandles();
	}

}
