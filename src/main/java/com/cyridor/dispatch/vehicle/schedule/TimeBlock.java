/*
 * A type-3 schedule entry that appends the block id at index 5. Its constructor never sets
 * actualTime, so a new block keeps 0 there.
 */
package com.cyridor.dispatch.vehicle.schedule;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A time in which the vehicle takes no jobs, from scheduledTime for duration ms.
 */
public class TimeBlock extends ScheduleEntry {

	public static final int TYPE = 3;

	public int blockId;

	public TimeBlock (int blockId, long startMillis, int duration){
		super(TYPE);
		this.blockId = blockId;
		this.scheduledTime = startMillis;
		this.duration = duration;
	}

	TimeBlock (JSONArray js) throws JSONException{
		super(js);
		this.blockId = js.getInt(5);
	}

	@Override
	public JSONArray toJsonArray() throws JSONException{
		return super.toJsonArray().put(this.blockId);
	}
}
