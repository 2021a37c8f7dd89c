package com.briroto.happybirthday.ProgressBar;

/**
 * Constants for the progress dialogs.
 */

public final class ACProgressConstant
{
	// / To draw items direction as clockwise or anti-clockwise.
	public static final int DIRECT_CLOCKWISE = 100;
	public static final int DIRECT_ANTI_CLOCKWISE = 101;

	/**
	 * Pie update modes, numbered apart from the direction values.
	 */
	public static final int PIE_AUTO_UPDATE = 200;
	public static final int PIE_MANUAL_UPDATE = 201;
}
