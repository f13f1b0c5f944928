/*
 * A type-1 schedule entry that appends the job id at index 5, after the five common fields.
 */
package com.cyridor.dispatch.vehicle.schedule;

import com.cyridor.devicetracker.datatypes.JobInfo;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A booked trip. actualTime is the expected start, now plus the eta, until the real start is
 * recorded.
 */
public class Booking extends ScheduleEntry {

	public static final int TYPE = 1;

	public long jobId;

	public Booking (JobInfo trip, int etaSeconds, int duration){
		super(TYPE);
		this.jobId = trip.id;
		this.scheduledTime = trip.scheduledTime;
		// The long literal keeps the multiplication in long; in int, an eta above about 2147483 s
		// would overflow.
		this.actualTime = System.currentTimeMillis() + etaSeconds * 1000l;
		this.duration = duration;
	}

	Booking (JSONArray js) throws JSONException{
		super(js);
		this.jobId = js.getLong(5);
	}

	@Override
	public JSONArray toJsonArray() throws JSONException{
		return super.toJsonArray().put(this.jobId);
	}
}
