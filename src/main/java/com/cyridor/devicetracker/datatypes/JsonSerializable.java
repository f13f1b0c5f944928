/*
 * Pairs writing an object to a JSONObject with filling an existing instance back from one.
 */
package com.cyridor.devicetracker.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that is sent as a JSONObject and filled back from one.
 */
public interface JsonSerializable {

	public void fromJSON(JSONObject js) throws JSONException;

	public JSONObject toJSON() throws JSONException;
}
