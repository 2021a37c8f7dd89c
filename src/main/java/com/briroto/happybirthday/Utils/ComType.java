/*
 * Integer codes naming operation types, kept as mutable static fields.
 */
package com.briroto.happybirthday.Utils;

public class ComType
{
	public static int TYPE_CROP=1;
	public static int TYPE_MASK=2;
	public static int TYPE_FILTER=3;
	public static int TYPE_MIX_VIDEO=7;	
}
