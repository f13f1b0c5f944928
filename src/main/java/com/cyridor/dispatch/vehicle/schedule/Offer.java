/*
 * A type-2 schedule entry whose array carries the offer id at index 5 and the booking id at index
 * 6.
 */
package com.cyridor.dispatch.vehicle.schedule;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An offer of a booking to the vehicle. actualTime is now plus the eta until the offer is taken.
 */
public class Offer extends ScheduleEntry {

	public static final int TYPE = 2;

	public int mId;
	public long bookingId;

	public Offer (int id, long bookingId, int etaSeconds){
		super(TYPE);
		this.mId = id;
		this.bookingId = bookingId;
		// Offers leave scheduledTime at 0, so only actualTime is set, from the eta converted in
		// long arithmetic.
		this.actualTime = System.currentTimeMillis() + etaSeconds * 1000l;
	}

	Offer (JSONArray js) throws JSONException{
		super(js);
		this.mId = js.getInt(5);
		this.bookingId = js.getLong(6);
	}

	@Override
	public JSONArray toJsonArray() throws JSONException{
		return super.toJsonArray().put(this.mId).put(this.bookingId);
	}
}
