package com.meldavia.linechart;

/**
 * A chart point pulled by a spring from its position towards its target. LineChartViewStatic sets
 * position and target to the same value, so the point stays where it was set.
 */
public class Dynamics {
	private float springiness;
	private float dampingRatio;
	private float position;
	private float targetPosition;
	private long lastTime;

	public Dynamics(float springiness, float dampingRatio) {
		this.springiness = springiness;
		this.dampingRatio = dampingRatio;
	}

	/**
	 * Setting either position or target stamps lastTime with now, so the later of the two calls
	 * sets it.
	 */
	public void setPosition(float position, long now) {
		this.position = position;
		this.lastTime = now;
	}

	public void setTargetPosition(float targetPosition, long now) {
		this.targetPosition = targetPosition;
		this.lastTime = now;
	}

	/**
	 * Returns the stored position as is; nothing shown here moves it towards the target.
	 */
	public float getPosition() {
		return position;
	}
}
