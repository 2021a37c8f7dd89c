package com.briroto.happybirthday.ProgressBar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.WindowManager;

import com.briroto.happybirthday.R;

/**
 * Base for the progress dialogs. Both constructors clear the window background to transparent, so
 * only the dialog's own content is drawn.
 */
public abstract class ACProgressBaseDialog extends Dialog
{
	protected ACProgressBaseDialog(Context context)
	{
		// Create transparent style dialog
		super(context, R.style.ACPLDialog);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	protected ACProgressBaseDialog(Context context, int theme)
	{
		// create transparent style dialog
		super(context, theme);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	/*
	 * A utility: find out which of width and height is shorter, return
	 * int as result.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	protected int getMinimumSideOfScreen(Context ctx)
	{
		int size;
		// Get Screen size of device...
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Display.getSize exists only from API 13; older devices use the deprecated
		// getWidth/getHeight.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point screenSize = new Point();
			display.getSize(screenSize);
			size = Math.min(screenSize.x, screenSize.y);
		}
		else
		{
			size = Math.min(display.getWidth(), display.getHeight());
		}
		return size;
	}
}
