/*
 * Hands the loader's response to its callback on the handler's thread, after LoadTask posts it.
 */
package com.elverio.asobo.acosys.http;

class PostResultTask implements Runnable
{
	final LoadTask	task;

	PostResultTask(LoadTask pLoadTask)
	{
		task = pLoadTask;
	}

	@Override
	public void run()
	{
		task.loader.callback.onResponse(task.loader.response);
	}
}
