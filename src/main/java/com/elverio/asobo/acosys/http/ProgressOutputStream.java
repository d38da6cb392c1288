/*
 * Wraps an output stream and reports the fraction of the expected length written so far to a
 * listener.
 */
package com.elverio.asobo.acosys.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends FilterOutputStream
{
	protected long				bytesWritten	= 0;

	protected long				totalLength		= 0;

	protected ProgressListener	listener;

	public ProgressOutputStream(OutputStream pOut, long pLength)
	{
		super(pOut);
		bytesWritten = 0;
		totalLength = pLength;
	}

	protected void updateProgress(int pBytes)
	{
		bytesWritten += pBytes;

		if (listener != null)
		{
			// A length of 0 reports 0 instead of dividing by zero.
			float aProgress = totalLength != 0 ? (float) bytesWritten / (float) totalLength : 0;
			listener.onProgress(aProgress);
		}
	}

	public void setListener(ProgressListener pListener)
	{
		this.listener = pListener;
	}

	@Override
	public void write(int oneByte) throws IOException
	{
		out.write(oneByte);
		updateProgress(1);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		// Writes to out directly because FilterOutputStream's own array write loops through
		// write(int), which would count each byte a second time.
		out.write(buffer, offset, count);
		updateProgress(count);
	}

}
