/*
 * Keeps a moving average of the last maxValues readings. setSoftValue appends values until the
 * window is full and then drops the oldest. getSoftValue returns the mean of the held values, or 0
 * when empty.
 */
package com.meldavia.util;

import java.util.ArrayList;
import java.util.List;

public class SoftValue {

	private int maxValues = 10;
	private List<Float> mValues = new ArrayList<Float>();
	private int lecturesCount = 0;
	
	public SoftValue(int maxValues) {
		this.maxValues = maxValues;
		resetSoftValues();
	}
	
	public void resetSoftValues() {
		mValues = new ArrayList<Float>();
		lecturesCount = 0;
	}
	
	public float getSoftValue() {
		float softSpeed = 0;
		for (int i=0; i<lecturesCount; i++) {
			softSpeed += mValues.get(i);
		}
		if (lecturesCount>0) softSpeed /= lecturesCount;
		return softSpeed;		
	}
	
	public void setSoftValue(float value) {
		
		// Example with maxValues 3: after 1, 2 and 3 the window is full, and adding 4 shifts it to
		// [2, 3, 4] with average 3.
		if (lecturesCount>maxValues-1) {
			for (int i=0; i< lecturesCount - 1; i++) {
				float val = mValues.get(i+1);
				mValues.set(i, val);
			}
			mValues.set(maxValues - 1, value);
		} else {
			mValues.add(lecturesCount,value);
			lecturesCount++;
		}
	}
}
