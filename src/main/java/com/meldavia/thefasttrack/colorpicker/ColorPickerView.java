package com.meldavia.thefasttrack.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: a hue ring around a disc painted in the chosen colour. Touching the ring sets the
 * disc colour from the angle of the touch; a tap on the disc confirms it through the listener.
 */
public class ColorPickerView extends View {
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ColorPickerDialog.OnColorChangedListener mListener;
	private boolean mTrackingCenter;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Hues 0..360 in steps of 60, clockwise from 3 o'clock like the sweep gradient
		int[] colors = new int[7];
		// Seven stops with red at both ends, so the ring closes without a seam at 0/360.
		for (int i = 0; i < colors.length; i++)
			colors[i] = Color.HSVToColor(new float[] { i * 60, 1, 1 });
		// Centred at 0,0 because onDraw translates the canvas to the view centre first.
		mPaint.setShader(new SweepGradient(0, 0, colors, null));
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setColorPickerView(Context ctx, ColorPickerDialog.OnColorChangedListener l, int initialColor) {
		mListener = l;
		mCenterPaint.setColor(initialColor);
		invalidate();
	}

	public Paint getmCenterPaint() {
		return mCenterPaint;
	}

	private float getRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (200 * getResources().getDisplayMetrics().density);
		// The smaller of the two resolved sizes is used for both, so the wheel stays round.
		size = Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = getRadius();
		mPaint.setStrokeWidth(r / 4);
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		// Radius 7/8 r with stroke r/4 spans 3/4 r to r; r = 100 draws the ring from 75 to 100.
		canvas.drawCircle(0, 0, r * 7 / 8, mPaint);
		canvas.drawCircle(0, 0, r / 3, mCenterPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - getWidth() / 2f;
		float y = event.getY() - getHeight() / 2f;
		// Any touch outside the disc, the gap before the ring included, counts as a ring touch.
		boolean inCenter = Math.hypot(x, y) <= getRadius() / 3;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTrackingCenter = inCenter;
			if (inCenter)
				break;
			// falls through: a touch on the ring picks its colour at once
		case MotionEvent.ACTION_MOVE:
			if (!mTrackingCenter) {
				// Screen y grows downwards, so angles grow clockwise like the gradient; -90
				// becomes hue 270.
				float hue = (float) Math.toDegrees(Math.atan2(y, x));
				mCenterPaint.setColor(Color.HSVToColor(new float[] { hue < 0 ? hue + 360 : hue, 1, 1 }));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Confirms only when the touch both started and ended inside the disc.
			if (mTrackingCenter && inCenter && mListener != null)
				mListener.colorChanged(mCenterPaint.getColor());
			mTrackingCenter = false;
			break;
		}
		return true;
	}
}
