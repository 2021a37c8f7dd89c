/*
 * Holds one saved video's path, date, duration and thumbnail path, and converts them to and from
 * one ampersand-joined text record.
 */
package com.briroto.happybirthday.Utils;

public class ContentInfo
{
	public String strFile = "";
	public String strDate = "";
	public String strDuration = "";
	public String strThumb = "";
	
	ContentInfo()
	{
		
	}
	
	public String GetWriteInfo()
	{
		return strFile + "&" + strDate + "&" + strDuration + "&" + strThumb;
	}
	
	public void SetReadInfo(String strInfo)
	{
		String []data = strInfo.split("&"); 
		
		// A record with fewer than four parts leaves every field unchanged.
		if(data.length>=4)
		{
			strFile = data[0];
			strDate = data[1];
			strDuration = data[2];
			strThumb = data[3];
		}
	}
}
