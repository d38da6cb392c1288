/*
 * Runs load on the worker thread, then posts callback delivery to the loader's handler when a
 * callback is set.
 */
package com.elverio.asobo.acosys.http;

public class LoadTask implements Runnable
{
	final ResourceLoader	loader;

	public LoadTask(ResourceLoader pLoader)
	{
		loader = pLoader;
	}

	@Override
	public void run()
	{
		loader.load();

		if (loader.callback != null)
			loader.handler.post(new PostResultTask(this));
	}
}
