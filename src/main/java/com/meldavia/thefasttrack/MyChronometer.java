/*
 * Counts down from a set number of milliseconds, with onTick storing the remaining time and
 * onFinish setting it to zero. It defaults to five minutes with 100 ms ticks. currentStatus is
 * switched by startChrono, stopChrono and onFinish, and the minute adjusters read it to choose
 * between restarting the running timer and resetting the stored value.
 */
package com.meldavia.thefasttrack;

import android.content.Context;
import android.os.CountDownTimer;

public class MyChronometer extends CountDownTimer {
	
	Context applicationContext; 
	static int STOPPED = 0;
	static int RUNNING = 1;
	int currentStatus = STOPPED;
	long totalMillis = 5*60*1000L;
	long leftMillis = totalMillis;
	
	public MyChronometer() {
		super(5*60*1000L, 100);
		totalMillis = 5*60*1000L;
		leftMillis = totalMillis;
	}
	
	public MyChronometer(long millisInFuture, long countDownInterval){
		super(millisInFuture, countDownInterval);
		totalMillis = millisInFuture;
		leftMillis = millisInFuture;
	}
	
	@Override
	public void onFinish() {
		leftMillis=0L;
		currentStatus= STOPPED;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		leftMillis=millisUntilFinished;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}

	public long getTotalMillis() {
		return totalMillis;
	}

	public void setTotalMillis(long totalMillis) {
		this.totalMillis = totalMillis;
	}

	public long getLeftMillis() {
		return leftMillis;
	}

	public void setLeftMillis(long leftMillis) {
		this.leftMillis = leftMillis;
	}

	public int getMinutes(){
		return (int)(leftMillis / 60 / 1000L);
	}

	public int getSeconds(){
		// Example: leftMillis 125400 gives getMinutes 2 and (125400 - 120000) / 1000 = 5 seconds.
		return (int)((leftMillis - (getMinutes() * 60 * 1000)) / 1000L);
	}

	public void startChrono(){
		super.start();
		currentStatus = RUNNING;	
	}
	
	public void stopChrono(){
		super.cancel();
		currentStatus = STOPPED;
				
	}

	public void addMinute(){
		totalMillis += 60000L;
		if (currentStatus ==  RUNNING){
			// leftMillis is saved before stopChrono, then raised by one minute and the timer is
			// restarted.
			long tmpLeftMillis=leftMillis;
			stopChrono();
			leftMillis=tmpLeftMillis+60000L;
			startChrono();
		}
		else {
			leftMillis=totalMillis;
		}
	}

	public void deleteMinute(){
		// totalMillis only drops while above 60000, so 60000 stays 60000.
		if (totalMillis > 60000) {
			totalMillis -= 60000L;
		}
		if (currentStatus ==  RUNNING){
			long tmpLeftMillis=leftMillis;
			// While running, a minute is removed only if more than a minute remains.
			if (tmpLeftMillis > 60000L){
				stopChrono();
				leftMillis=tmpLeftMillis-60000L;
				startChrono();
			}
		}
		else {
			leftMillis=totalMillis;
		}
	}

}
