/*
 * Runnable, posted to the fetch task's handler, that passes the fetched JSON text to the task's
 * listener.
 */
package com.elverio.photoedit.loader;

class JsonDeliveryTask implements Runnable {
	final StampFetchTask task;
	final String json;
	JsonDeliveryTask(StampFetchTask t, String j){
		this.task = t;
		json = j;
	}
	
	@Override
	public void run() {
		task.listener.onResponse(json);
	}
	
}
