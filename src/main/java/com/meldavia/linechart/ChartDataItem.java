/*
 * Holds one chart sample: speed, VMG, deviance, update time and destination waypoint index. The
 * fields are package-private, so classes in this package can read them directly as well as through
 * the getters and setters.
 */
package com.meldavia.linechart;

public class ChartDataItem {
	
	float speed; 	//Входящие значения
	float	VMG;
	float	deviance;
	long updateTime;
	int 	destinationWpt;
	
	/**
	 * Empty sample: zero speed, VMG and time, deviance 180 and waypoint index -1.
	 */
	public ChartDataItem(){
		speed = 0;
		VMG = 0;
		deviance = 180;
		updateTime = 0;
		destinationWpt = -1;
	}
	
	public ChartDataItem(float _speed, float _vmg, float _deviance, long _updateTime, int _destinationWpt){
		speed = _speed;
		VMG = _vmg;
		deviance = _deviance;
		updateTime = _updateTime;
		destinationWpt = _destinationWpt;
	}
	
	public float getSpeed() {
		return speed;
	}
	public void setSpeed(float speed) {
		this.speed = speed;
	}
	public float getVMG() {
		return VMG;
	}
	public void setVMG(float vmg) {
		this.VMG = vmg;
	}
	public float getDeviance() {
		return deviance;
	}
	public void setDeviance(float deviance) {
		this.deviance = deviance;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	public int getDestinationWpt() {
		return destinationWpt;
	}

	public void setDestinationWpt(int destinationWpt) {
		this.destinationWpt = destinationWpt;
	}
}
