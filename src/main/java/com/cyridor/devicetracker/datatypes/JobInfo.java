/*
 * Carries the id and scheduled time that Booking copies into its own fields.
 */
package com.cyridor.devicetracker.datatypes;

/**
 * A trip as a vehicle books it. scheduledTime is in ms, 0 when the trip has none.
 */
public class JobInfo {

	public long id;
	public long scheduledTime;

	public JobInfo (long id, long scheduledTime){
		this.id = id;
		this.scheduledTime = scheduledTime;
	}
}
