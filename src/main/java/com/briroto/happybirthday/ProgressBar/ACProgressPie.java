/*
 * A progress dialog whose content is a single PieView drawing a ring with a filled wedge inside
 * it. Builder collects the context and the two colours, and build passes itself to the private
 * constructor, which sizes the view from the screen. Callers then drive the wedge through
 * setPiePercentage, which writes the value straight into the view and asks it to redraw.
 */
package com.briroto.happybirthday.ProgressBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring with a pie inside it whose angle, from the top and clockwise, shows the percentage.
 * The pie moves only through setPiePercentage (PIE_MANUAL_UPDATE).
 */
public class ACProgressPie extends ACProgressBaseDialog
{
	private PieView mPieView;

	private ACProgressPie(Builder builder)
	{
		super(builder.mContext);
		// The view is a square one third of getMinimumSideOfScreen; a value of 1080 gives 360.
		int size = getMinimumSideOfScreen(builder.mContext) / 3;
		mPieView = new PieView(builder.mContext, size, builder.mRingColor, builder.mPieColor);
		setContentView(mPieView);
	}

	/**
	 * percentage runs from 0 to 1.
	 */
	public void setPiePercentage(float percentage)
	{
		// No clamping is done, so the caller keeps the value in range.
		mPieView.mPercentage = percentage;
		mPieView.invalidate();
	}

	public static class Builder
	{
		private Context mContext;
		private int mRingColor = Color.WHITE;
		private int mPieColor = Color.WHITE;
		private int mUpdateType = ACProgressConstant.PIE_MANUAL_UPDATE;

		public Builder(Context context)
		{
			mContext = context;
		}

		public Builder ringColor(int ringColor)
		{
			mRingColor = ringColor;
			return this;
		}

		public Builder pieColor(int pieColor)
		{
			mPieColor = pieColor;
			return this;
		}

		public Builder updateType(int updateType)
		{
			mUpdateType = updateType;
			return this;
		}

		public ACProgressPie build()
		{
			return new ACProgressPie(this);
		}
	}

	private static class PieView extends View
	{
		private int mSize;
		private float mPercentage;
		private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private RectF mRect = new RectF();

		PieView(Context context, int size, int ringColor, int pieColor)
		{
			super(context);
			mSize = size;
			mRingPaint.setColor(ringColor);
			mRingPaint.setStyle(Paint.Style.STROKE);
			// The ring's thickness is one twentieth of the size: 18 for a 360 view.
			mRingPaint.setStrokeWidth(size / 20f);
			mPiePaint.setColor(pieColor);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The measure specs are ignored, so the view always asks for an mSize square.
			setMeasuredDimension(mSize, mSize);
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			float ring = mRingPaint.getStrokeWidth();
			// Insetting by the stroke width keeps the stroke, which is centred on the oval, inside
			// the view.
			mRect.set(ring, ring, mSize - ring, mSize - ring);
			canvas.drawOval(mRect, mRingPaint);
			// The wedge sits two stroke widths further in, leaving a gap inside the ring. For size
			// 360, the ring's oval spans 18 to 342 and the wedge's spans 54 to 306.
			mRect.inset(ring * 2, ring * 2);
			// -90 starts at twelve o'clock and positive sweeps run clockwise, so 0.25 fills up to
			// three o'clock.
			canvas.drawArc(mRect, -90, 360 * mPercentage, true, mPiePaint);
		}
	}
}
