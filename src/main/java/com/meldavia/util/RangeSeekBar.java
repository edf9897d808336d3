package com.meldavia.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb slider over absoluteMinValue..absoluteMaxValue. Dragging a thumb moves the selected
 * minimum or maximum; the listener gets both values on release, and while dragging too when
 * notifyWhileDragging is set.
 */
public class RangeSeekBar<T extends Number> extends View {
	private final T absoluteMinValue;
	private final double absMin, absMax;
	// Thumb positions as a fraction 0..1 of the bar
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;
	private boolean pressedMinThumb;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		absMin = absoluteMinValue.doubleValue();
		absMax = absoluteMaxValue.doubleValue();
		thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/** The value at a fraction of the bar, in the type the bar was built with. */
	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		// absMin 0, absMax 50 and fraction 0.3 give 15.
		double v = absMin + normalized * (absMax - absMin);
		Number n;
		// Rounded to the bar's own type: on an Integer bar 0..50, 0.31 gives 15.5, reported as 16.
		if (absoluteMinValue instanceof Long) n = Math.round(v);
		else if (absoluteMinValue instanceof Integer) n = (int) Math.round(v);
		else if (absoluteMinValue instanceof Float) n = (float) v;
		else n = v;
		return (T) n;
	}

	private float toScreen(double normalized) {
		// Thumbs are inset by their radius so they stay whole on the view: width 200, radius 12
		// puts 0 at 12 and 1 at 188.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width falls back to 200 px only when unspecified; height is three thumb radii unless the
		// parent says otherwise.
		setMeasuredDimension(getDefaultSize(200, widthMeasureSpec), resolveSize((int) (3 * thumbRadius), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cy = getHeight() / 2f;
		paint.setStrokeWidth(thumbRadius / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(toScreen(0), cy, toScreen(1), cy, paint);
		paint.setColor(0xff33b5e5);
		canvas.drawLine(toScreen(normalizedMinValue), cy, toScreen(normalizedMaxValue), cy, paint);
		canvas.drawCircle(toScreen(normalizedMinValue), cy, thumbRadius, paint);
		canvas.drawCircle(toScreen(normalizedMaxValue), cy, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The reverse of toScreen, clamped to 0..1; the view must be wider than two thumb radii.
		double pos = Math.min(1d, Math.max(0d, (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius)));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; when both sit together, the side of the touch decides
			pressedMinThumb = Math.abs(pos - normalizedMinValue) < Math.abs(pos - normalizedMaxValue)
					|| (normalizedMinValue == normalizedMaxValue && pos < normalizedMinValue);
			// Stops a scrolling parent from taking over the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			// falls through: the thumb jumps to the touch
		case MotionEvent.ACTION_MOVE:
			// Each thumb is stopped at the other, so the minimum never passes the maximum.
			if (pressedMinThumb) normalizedMinValue = Math.min(pos, normalizedMaxValue);
			else normalizedMaxValue = Math.max(pos, normalizedMinValue);
			invalidate();
			if (notifyWhileDragging && listener != null)
				listener.onRangeSeekBarValuesChanged(this, valueOf(normalizedMinValue), valueOf(normalizedMaxValue));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release or cancel the listener is told even if nothing moved.
			if (listener != null)
				listener.onRangeSeekBarValuesChanged(this, valueOf(normalizedMinValue), valueOf(normalizedMaxValue));
			break;
		}
		return true;
	}
}
