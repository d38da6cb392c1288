/*
 * Wraps an input stream and reports the fraction of the expected length read so far to a listener
 * after each read call.
 */
package com.elverio.asobo.acosys.http;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream
{
	protected long				bytesRead	= 0;

	protected long				totalLength	= 0;

	protected ProgressListener	listener;

	public ProgressInputStream(InputStream pIn, long pLength)
	{
		super(pIn);
		totalLength = pLength;
		bytesRead = 0;
	}

	@Override
	public int read() throws IOException
	{
		int aValue = super.read();
		updateProgress(1);
		return aValue;
	}

	protected void updateProgress(int pBytes)
	{
		bytesRead += pBytes;

		if (listener != null)
		{
			// Example: 512 bytes read of 2048 gives 0.25; a length of 0 always reports 0 instead
			// of dividing by zero.
			float aProgress = totalLength != 0 ? (float) bytesRead / (float) totalLength : 0;
			listener.onProgress(aProgress);
		}
	}

	public void setListener(ProgressListener pListener)
	{
		this.listener = pListener;
	}

	@Override
	public int read(byte[] pBuffer) throws IOException
	{
		// read directly from the wrapped stream so the bytes are counted only once
		int aRead = in.read(pBuffer);
		updateProgress(aRead);
		return aRead;
	}

	@Override
	public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException
	{
		int aRead = super.read(pBuffer, pOffset, pLength);
		updateProgress(aRead);
		return aRead;
	}

	@Override
	public void reset() throws IOException
	{
		super.reset();
		// FilterInputStream.reset delegates to the wrapped stream, which may throw; the count is
		// zeroed only after a reset that returns on a mark-capable stream.
		if (markSupported())
			bytesRead = 0;
	}
}
