/*
 * Called after each read or write with the bytes so far divided by the expected length.
 */
package com.elverio.asobo.acosys.http;

public abstract interface ProgressListener
{
	public abstract void onProgress(float pProgress);
}
