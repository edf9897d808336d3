package com.meldavia.thefasttrack;

/**
 * Class that define the race destination info:
 * Attributes:
 *  - Started/Stop
 *  - Destination (None (Free), WPT (Prev selected), Route, Track)
 */
public class DestinationManager {
	
	/**
	 * These fields are public and not final, so code elsewhere can change the values that status
	 * comparisons rely on.
	 */
	public static int STATUS_STOP =0; // Stop Status
	public static int STATUS_MOVE =1; // Leg/Route started
	public static int DESTINATION_NONE =0; // Free sailing
	public static int DESTINATION_WPT =1; // Direct to WPT
	public static int DESTINATION_RTE =2; // Direct to Route
	public static int DESTINATION_TRK =3; // Direct to KML/Track Destination
	public static int DESTINATION_TTL =4; // Direct to TTL(Trans Timeline) Destination
	/**
	 * -1 means no waypoint. Valid waypoint indexes are 0 or more.
	 */
	private static int NO_WPT = -1 ; // WPT dummy field
	private int status = STATUS_STOP; // Stop status
	private int destination=DESTINATION_NONE; // No destination
	private int destinationWpt=NO_WPT;
	
	public DestinationManager() {
		status = STATUS_STOP; // Stop status
		destination=DESTINATION_NONE; // No destination
		destinationWpt=NO_WPT; 
	}
	
	/**
	 * Values are stored without checks, so callers must pass the STATUS_, DESTINATION_ and
	 * waypoint values themselves.
	 */
	public DestinationManager(int status, int destination, int destinationWpt) {
		this.status = status;
		this.destination = destination;
		this.destinationWpt = destinationWpt;
	}
	
	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Return if status is in STOP Status
	 * @return TRUE IF STOP ELSE FALSE
	 */
	public boolean isStopped() {
		// Only STATUS_STOP counts as stopped, so any other status value reads as moving.
		return (status == STATUS_STOP ? true: false);
	}
	/**
	 * @return the destination
	 */
	public int getDestination() {
		return destination;
	}
	/**
	 * @param destination the destination to set
	 */
	public void setDestination(int destination) {
		this.destination = destination;
	}
	/**
	 * @return the destinationWpt
	 */
	public int getDestinationWpt() {
		return destinationWpt;
	}
	/**
	 * @param destinationWpt the destinationWpt to set
	 */
	public void setDestinationWpt(int destinationWpt) {
		this.destinationWpt = destinationWpt;
	}
	
	/**
	 * Cancel the current destination info
	 */
	public void cancelDestination() {
		 // This leaves the object in the same state as the no-argument constructor.
		 status = STATUS_STOP; // Stop status
		 destination=DESTINATION_NONE; // No destination
		 destinationWpt=NO_WPT; 

	}

	
	
	

}
