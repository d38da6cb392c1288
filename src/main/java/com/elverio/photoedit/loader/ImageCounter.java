/*
 * Tracks, per key, an expected total and a running count of completed steps.
 */
package com.elverio.photoedit.loader;

import java.util.HashMap;

public class ImageCounter {
	HashMap values=new HashMap();
	HashMap counts=new HashMap();
	/**
	 * setValue must be called for the key first, or unboxing the missing value throws.
	 */
	public int getValue(String key)
	{
		return (Integer)values.get(key);
	}
	public void setValue(int value,String key)
	{
		counts.put(key, 0);
		values.put(key, value);
	}
	public int increment(String key)
	{
		// Returns 1 for an unseen or reset key, otherwise the previous count plus one.
		int result=0;
		if(counts.get(key)==null || (Integer)counts.get(key)==0)
		{
			result=1;
			counts.put(key, 1);
		}
		else
		{
			result=(Integer)counts.get(key)+1;
			counts.put(key,result );
		}
		return result;
	}
}
