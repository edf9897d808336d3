/*
 * Draws a static line chart of a float series with horizontal grid lines, value labels on both
 * edges, start and end labels at the bottom, and a centred title plus average. setChartData stores
 * the values in Dynamics objects and requests a redraw. onDraw then derives the y range from the
 * largest position and paints the background before the smoothed line. Every drawing step shares
 * one Paint, so each step sets the style, colour, alignment and shadow it needs before drawing.
 */
package com.meldavia.linechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.meldavia.util.StringFormaters;

public class LineChartViewStatic extends View {
	
	/**
	 * Fraction of the neighbour-to-neighbour distance used to place Bezier control points; 0 would
	 * give straight segments between points.
	 */
	private static final float GRAPH_SMOOTHNES = 0.15f;
	
	private Paint paint = new Paint();
	/**
	 * Empty until setChartData runs, so a draw before then produces grid and labels but no line.
	 */
	private Dynamics[] datapoints = new Dynamics[0];
	
	private int lineColor = 0xff33b5e5;
	private String title = "";
	private String startPt = "";
	private String endPt = "";
 
	public LineChartViewStatic(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}
	/**
	 * Replaces the whole series on each call; the drawing code reads only getPosition from these
	 * objects.
	 */
	public void setChartData(float[] newDatapoints, int _color, String _title, String _startPt, String _endPt){
		long now = AnimationUtils.currentAnimationTimeMillis();
		datapoints = new Dynamics[newDatapoints.length];
		for (int i = 0; i < newDatapoints.length; i++){
			datapoints[i] = new Dynamics(70f, 0.3f);
			datapoints[i].setPosition(newDatapoints[i], now);
			datapoints[i].setTargetPosition(newDatapoints[i], now);
		}
		lineColor = _color;//line color
		title = _title;
		startPt = _startPt;
		endPt = _endPt;
		// Schedules onDraw so the new series appears.
		invalidate();
	}
 
	@Override
	protected void onDraw(Canvas canvas) {
 
		float minValue = 0;
		// The y range is 0 to the largest value, or 0 to 1 when every value is 0.
		float maxValue = getMax(datapoints);
		if (maxValue == 0) maxValue = 1;


		drawBackground(canvas, minValue, maxValue);
 
		drawLineChart(canvas, minValue, maxValue);
 
	}
	private void drawBackground(Canvas canvas, float minValue, float maxValue) {
	
		// With 0 to 10 the step is 10/4 = 2.5, truncated to 2, giving lines at 0, 2, 4, 6 and 8.
		// With a maximum of 3 the step truncates to 0 and is raised to 1; a step of 0 would never
		// end the loop below.
		int range = getLineDistance(minValue, maxValue);
		if (range == 0)
			range = 1;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.LTGRAY);
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(20.f);
		paint.setStrokeWidth(1);
		
		for (int y = (int) minValue; y < maxValue; y += range) {
			
			int yPos = (int)getYPos(y, minValue, maxValue);
			// Grid lines are drawn without anti-aliasing and the labels with it, so the flag is
			// switched on each pass.
			paint.setAntiAlias(false);
			canvas.drawLine(0, yPos, getWidth(), yPos, paint);
			paint.setAntiAlias(true);
			paint.setTextAlign(Align.LEFT);
			canvas.drawText(String.valueOf(y), getPaddingLeft()/4, yPos-2, paint);
			paint.setTextAlign(Align.RIGHT);
			canvas.drawText(String.valueOf(y), getWidth()-getPaddingRight()/4, yPos-2, paint);
		}
		paint.setTextSize(32.0f);
		paint.setTextAlign(Align.LEFT);
		canvas.drawText(startPt, 0, getHeight()-5, paint);
		paint.setTextAlign(Align.RIGHT);
		canvas.drawText(endPt, getWidth()-getPaddingRight()/4, getHeight()-5, paint);
		paint.setTextSize(32.0f);
        paint.setTextAlign(Align.CENTER);
        canvas.drawText(title, getWidth()/2,getHeight()/2, paint);
        // The average is taken over the same positions the line uses, with two decimal places.
        canvas.drawText("Avg: "+StringFormaters.formatFloat(getAvg(datapoints), 2), getWidth()/2, getHeight()/2+paint.getTextSize() + 5, paint);
			
	}
 
	private int getLineDistance(float minValue, float maxValue) {
 
		if (maxValue > 0)
			return (int)(Math.abs(maxValue - minValue) / 4);
 
		return 0;
	}
 
	private void drawLineChart(Canvas canvas, float minValue, float maxValue) {
 
		Path path = createSmoothPath(minValue, maxValue);
		
		if (path != null) {
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
			paint.setColor(lineColor);
			paint.setAntiAlias(true);
			paint.setShadowLayer(4, 2, 2, 0x81000000);
 
			canvas.drawPath(path, paint);
 
			// Clears the shadow so the next drawBackground pass on the shared Paint does not draw
			// shaded grid and text.
			paint.setShadowLayer(0, 0, 0, 0);
		}
	}
	private Path createSmoothPath(float minValue, float maxValue){
		
		// Before setChartData there are no points and no line.
		if (datapoints.length <= 0)
			return null;
 
		Path path = new Path();
		float firstPointY = getYPos(datapoints[0].getPosition(), minValue, maxValue);
		path.moveTo(getXPos(0), firstPointY);
 
		// Each pass adds one cubic segment from point i to point i+1. The control points follow
		// the slope between the neighbours on either side. clampIndex repeats the first or last
		// point where a neighbour is missing: at i = 0, index -1 becomes 0, so the start slope is
		// simply next minus this.
		for (int i = 0; i < datapoints.length-1; i++){
			
			float thisPointX = getXPos(i);
			float thisPointY = getYPos(datapoints[i].getPosition(), minValue, maxValue);
			float nextPointX = getXPos(i + 1);
			float nextPointY = getYPos(datapoints[clampIndex(i + 1)].getPosition(), minValue, maxValue);
			
			float startdiffX = nextPointX - getXPos(clampIndex(i - 1));
			float startdiffY = nextPointY - getYPos(datapoints[clampIndex(i - 1)].getPosition(), minValue, maxValue);
			float endDiffX = getXPos(clampIndex(i + 2)) - thisPointX;
			float endDiffY = getYPos(datapoints[clampIndex(i + 2)].getPosition(), minValue, maxValue) - thisPointY;
			
			float firstControlX = thisPointX + (GRAPH_SMOOTHNES * startdiffX);
			float firstControlY = thisPointY + (GRAPH_SMOOTHNES * startdiffY);
			float secondControlX = nextPointX - (GRAPH_SMOOTHNES * endDiffX);
			float secondControlY = nextPointY - (GRAPH_SMOOTHNES * endDiffY);
			
			path.cubicTo(firstControlX, firstControlY, secondControlX, secondControlY, nextPointX, nextPointY);
		}
 
		return path;
 
	}
	/**
	 * Keeps neighbour lookups inside 0..length-1.
	 */
	private int clampIndex(int i) {
		if (i > datapoints.length - 1)
			i = datapoints.length - 1;
		else if (i < 0)
			i = 0;
 
		return i;
	}
	private float getMax(Dynamics[] dynamics) {
 
		if (dynamics == null || dynamics.length == 0)
			return 0;
 
		float max = dynamics[0].getPosition();
		for (int i = 1; i < dynamics.length; i++) {
			if (dynamics[i].getPosition() > max)
				max = dynamics[i].getPosition();
		}
		return max;
	}
 
	/**
	 * Maps value to screen y with the maximum at the top. With height 215 and no padding, the
	 * usable height is 200, and value 5 of 10 gives 200 - 100 + 5 = 105.
	 */
	private float getYPos(float value, float minValue, float maxValue) {
		float height = getHeight() - getPaddingTop() - getPaddingBottom() - 15;
		return height - (value / (maxValue - minValue) * height) + (getPaddingTop() + 5);
	}
	
	/**
	 * Spreads indices from 1.5 x left padding to that plus the usable width, so the last point
	 * sits at the right end.
	 */
	private float getXPos(float index){
 
		float width = getWidth() - getPaddingLeft() - getPaddingRight()*2;
		float maxValue = datapoints.length - 1;
		
		return (float) (index / maxValue * width + getPaddingLeft()*1.5);
	}
	/**
	 * Returns 0 for an empty array instead of dividing by zero.
	 */
	private float getAvg(Dynamics[] array){
		float tmp = 0f;
		for(int i = 0; i < array.length; i++){
			tmp += array[i].getPosition();
			
		}
		if(array.length>0)
			tmp /= array.length;
		else 
			tmp = 0f;
		return tmp;
	}
}
