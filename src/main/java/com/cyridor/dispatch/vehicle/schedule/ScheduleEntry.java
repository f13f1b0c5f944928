/*
 * Base of the three entry kinds, sharing five fields stored at fixed positions 0 to 4 of a
 * JSONArray. Subclasses call super.toJsonArray() and append their own values, and their array
 * constructors read from index 5 on. fromJson reads element 0 to choose the subclass, so the order
 * of puts here must match the reads in every constructor.
 */
package com.cyridor.dispatch.vehicle.schedule;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One entry of a vehicle's schedule. mType 1 is a Booking, 2 an Offer and 3 a TimeBlock; mState 0
 * is not started. Times and duration are in ms. The JSON array holds type, state, scheduledTime,
 * actualTime and duration, then the fields of the kind.
 */
public abstract class ScheduleEntry {

	public int mType;
	public int mState = 0;
	public long scheduledTime = 0;
	public long actualTime = 0;
	public int duration = 0;

	protected ScheduleEntry (int type){
		this.mType = type;
	}

	protected ScheduleEntry (JSONArray js) throws JSONException{
		this.mType = js.getInt(0);
		this.mState = js.getInt(1);
		this.scheduledTime = js.getLong(2);
		this.actualTime = js.getLong(3);
		this.duration = js.getInt(4);
	}

	public JSONArray toJsonArray() throws JSONException{
		JSONArray js = new JSONArray();
		js.put(this.mType);
		js.put(this.mState);
		js.put(this.scheduledTime);
		js.put(this.actualTime);
		js.put(this.duration);
		return js;
	}

	/**
	 * Package-private subclass constructors make this the way to rebuild an entry from its array.
	 */
	public static ScheduleEntry fromJson (JSONArray js) throws JSONException{
		int type = js.getInt(0);
		switch (type){
			case Booking.TYPE:
				return new Booking(js);
			case Offer.TYPE:
				return new Offer(js);
			case TimeBlock.TYPE:
				return new TimeBlock(js);
			default:
				// An unknown type, such as 9, ends in a JSONException instead of a null entry.
				throw new JSONException("Unknown schedule entry type " + type);
		}
	}
}
