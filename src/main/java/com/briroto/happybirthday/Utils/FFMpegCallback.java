package com.briroto.happybirthday.Utils;

/**
 * Reports a finished operation by its type code and the command string.
 */
public interface FFMpegCallback
{
	public void FFMpegCompleted(int nType, String strCommand);	
}
