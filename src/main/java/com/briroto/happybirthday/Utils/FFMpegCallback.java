package com.briroto.happybirthday.Utils;

/**
 * Reports a finished operation by its type code and its error, which is empty on success.
 */
public interface FFMpegCallback
{
	public void FFMpegCompleted(int nType, String strCommand);	
}
