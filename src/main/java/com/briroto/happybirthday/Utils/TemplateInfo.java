/*
 * Plain holder of five template text fields, each starting as an empty string.
 */
package com.briroto.happybirthday.Utils;

public class TemplateInfo
{
	public String strFile = "";
	public String strTitle = "";
	public String strDuration = "";
	public String strThumb = "";
	public String strSound = "";
	
	TemplateInfo()
	{
		
	}
}
