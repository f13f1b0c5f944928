/*
 * Holds a block's id with its start and end in seconds; Vehicle converts these to a millisecond
 * TimeBlock.
 */
package com.cyridor.devicetracker.data;

/**
 * A time in which a vehicle takes no jobs. startTime and endTime are in seconds.
 */
public class VehicleBlock {

	public int mId;
	public int startTime;
	public int endTime;

	public VehicleBlock (int id, int startTime, int endTime){
		this.mId = id;
		this.startTime = startTime;
		this.endTime = endTime;
	}
}
