/*
 * Holds two millisecond timestamps for a vehicle's position, both starting at zero.
 */
package com.cyridor.devicetracker.datatypes;

/**
 * A vehicle's last reported position. Times are in ms; activeSince 0 means not active.
 */
public class Position {

	public long locationTime = 0;
	public long activeSince = 0;
}
