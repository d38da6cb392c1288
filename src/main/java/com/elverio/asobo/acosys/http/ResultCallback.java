/*
 * Receives a loader's finished response on the thread of its handler.
 */
package com.elverio.asobo.acosys.http;

public interface ResultCallback
{
	public abstract void onResponse(LoadResponse pResponse);
}
