/*
 * Activity whose creation only runs the base setup and sets no layout.
 */
package com.briroto.happybirthday.ProgressBar;

import android.app.Activity;
import android.os.Bundle;

public class Example extends Activity
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
}
