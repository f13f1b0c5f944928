/*
 * Drives Vehicle through its schedule API with a fresh vehicle whose vehicle id is 2 and a
 * timestamp read once per test, so all booking times are offsets from now. The tests cover status,
 * ordering by scheduled time, the fifteen-minute pending window, charging, offers, blocks
 * converted from seconds, blocked payment types, the full and delta JSON forms, and interval
 * overlap. Booking state 3 marks a started booking and state 4 ends one for charging.
 */
package com.cyridor.dispatch.vehicle;

import static org.junit.Assert.*;

import com.cyridor.devicetracker.data.VehicleBlock;
import com.cyridor.devicetracker.datatypes.JobInfo;
import com.cyridor.dispatch.vehicle.schedule.Offer;
import com.cyridor.dispatch.vehicle.schedule.TimeBlock;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class VehicleTest {

	static final long MINUTE = 60 * 1000l;

	Vehicle vehicle = new Vehicle(1, 2, null);
	long now = System.currentTimeMillis();

	@Test
	public void statusFollowsPositionAndStartedFirstEntry(){
		// Status is 0 before activeSince is set, 1 with a booking, and 2 once that booking is in
		// state 3.
		assertEquals(0, this.vehicle.getStatus());
		this.vehicle.position.activeSince = this.now;
		assertTrue(this.vehicle.isAvailable());
		this.vehicle.addBooking(new JobInfo(7, this.now), 60, 600000);
		assertEquals(1, this.vehicle.getStatus());
		this.vehicle.updateBooking(7, this.now, 3);
		assertEquals(2, this.vehicle.getStatus());
		Offer offer = this.vehicle.createOffer(8, 30, 0);
		this.vehicle.updateOffer(offer.mId, this.now, 1);
		// With a started booking and the offer moved to state 1, the vehicle reports occupied.
		assertTrue(this.vehicle.isOccupied());
	}

	@Test
	public void addBookingKeepsScheduledOrderAndOneEntryPerId(){
		this.vehicle.addBooking(new JobInfo(7, this.now + 60 * MINUTE), 60, 600000);
		assertEquals(1, this.vehicle.getEntryCount());
		// One booking makes one entry, and the duration kept is the 600000 ms passed in.
		assertEquals(600000, this.vehicle.getBooking(7).duration);
		this.vehicle.addBooking(new JobInfo(8, this.now + 30 * MINUTE), 60, 600000);
		// Re-adding job 7 replaces its entry instead of adding one: at +10 minutes it now sorts
		// before job 8 at +30, and the new duration of 300000 wins.
		this.vehicle.addBooking(new JobInfo(7, this.now + 10 * MINUTE), 0, 300000);
		assertEquals(Arrays.asList(7l, 8l), this.vehicle.getBookingIds());
		assertEquals(300000, this.vehicle.getFirstBooking().duration);
		// replaceBooking keeps job 8 at index 1 even though its new time, now, is earlier than job
		// 7's.
		this.vehicle.replaceBooking(new JobInfo(8, this.now), 99, 0, 0);
		assertEquals(8, this.vehicle.getBookingIds().get(1).longValue());
		this.vehicle.updateBooking(8, this.now + 5, 3);
		// updateBooking sets the time that getBookingTime returns.
		assertEquals(this.now + 5, this.vehicle.getBookingTime(8));
		this.vehicle.removeBooking(7);
		assertEquals(8, this.vehicle.getFirstBookingId());
		// An id no longer held gives a time of 0, and index 1 is empty once only one entry is
		// left.
		assertEquals(0, this.vehicle.getBookingTime(7));
		assertNull(this.vehicle.getEntry(1));
	}

	@Test
	public void pendingCountsUnstartedBookingsDueWithinFifteenMinutes(){
		this.vehicle.addBooking(new JobInfo(1, this.now + 10 * MINUTE), 0, 0);
		this.vehicle.addBooking(new JobInfo(2, this.now + 20 * MINUTE), 0, 0);
		this.vehicle.addBooking(new JobInfo(3, this.now - MINUTE), 0, 0);
		// Only the booking at +20 minutes falls outside the fifteen-minute window; the one a
		// minute overdue still counts, giving 2.
		assertEquals(2, this.vehicle.countPending());
		this.vehicle.updateBooking(3, this.now, 3);
		this.vehicle.updateBooking(1, this.now, 3);
		// With jobs 3 and 1 started, only the +20 minute booking is left, and it is outside the
		// window.
		assertFalse(this.vehicle.hasPending());
	}

	@Test
	public void chargingNeedsTheStartedFirstBooking(){
		this.vehicle.addBooking(new JobInfo(1, this.now), 0, 0);
		this.vehicle.addBooking(new JobInfo(2, this.now + MINUTE), 0, 0);
		// Charging is refused while no booking is started, then refused for job 2, which is not
		// first, and accepted for the started first booking.
		assertFalse(this.vehicle.updateCharging(true, 1));
		this.vehicle.updateBooking(1, this.now, 3);
		assertFalse(this.vehicle.updateCharging(true, 2));
		assertTrue(this.vehicle.updateCharging(true, 1));
		assertTrue(this.vehicle.isCharging());
		this.vehicle.updateBooking(1, this.now, 4);
		// Moving the booking to state 4 ends charging.
		assertFalse(this.vehicle.isCharging());
	}

	@Test
	public void offersAreCreatedUpdatedAndRemoved(){
		Offer first = this.vehicle.createOffer(5, 30, 0);
		Offer second = this.vehicle.createOffer(6, 30, 0);
		// Each offer gets its own id, and the later offer is entry 0, ahead of the earlier one.
		assertNotEquals(first.mId, second.mId);
		assertSame(second, this.vehicle.getEntry(0));
		this.vehicle.updateOffer(first.mId, this.now, 1);
		// updateOffer sets actualTime to the time given.
		assertEquals(this.now, first.actualTime);
		this.vehicle.removeOffer(first.mId);
		this.vehicle.removeOffer(second.mId);
		assertFalse(this.vehicle.hasOffer());
	}

	@Test
	public void blocksComeFromVehicleBlocksInSeconds(){
		this.vehicle.addBlock(new VehicleBlock(4, 3600, 7200), 0);
		this.vehicle.addBlock(new VehicleBlock(4, 3600, 5400), -1);
		// A second add with the same block id 4 does not create another entry.
		assertEquals(1, this.vehicle.getEntryCount());
		this.vehicle.updateBlock(new VehicleBlock(4, 100, 200));
		TimeBlock block = this.vehicle.getBlock();
		// Seconds become ms: a start at 100 s gives 100000, and the span from 100 to 200 s gives a
		// duration of 100000 ms.
		assertEquals(100000, block.scheduledTime);
		assertEquals(100000, block.duration);
		this.vehicle.updateBlock(new VehicleBlock(5, 0, 1));
		this.vehicle.removeBlock(4);
		// After block 4 is removed the vehicle holds no block.
		assertNull(this.vehicle.getBlock());
	}

	@Test
	public void blockedPaymentTypesShowInJson() throws JSONException{
		// Both calls return whether the set changed, so a repeat gives false; funds is written as
		// "fd", and an empty set leaves the key out of a delta.
		assertTrue(this.vehicle.addBlockedId(Vehicle.PaymentType.funds));
		assertFalse(this.vehicle.addBlockedId(Vehicle.PaymentType.funds));
		assertEquals("fd", this.vehicle.toJSON().getJSONArray(Vehicle.BLOCKED_KEY).getString(0));
		assertTrue(this.vehicle.removeBlockedId(Vehicle.PaymentType.funds));
		assertFalse(this.vehicle.removeBlockedId(Vehicle.PaymentType.funds));
		assertFalse(this.vehicle.toJsonDelta(0).has(Vehicle.BLOCKED_KEY));
	}

	@Test
	public void jsonRoundTripKeepsScheduleAndLevel() throws JSONException{
		this.vehicle.addBooking(new JobInfo(7, this.now), 60, 600000);
		this.vehicle.createOffer(7, 30, -1);
		this.vehicle.addBlock(new VehicleBlock(4, 3600, 7200), -1);
		this.vehicle.updateBooking(7, this.now, 3);
		// A fraction and a whole value are both tried, so the level must survive the round trip
		// either way.
		for (float level : new float[]{0.42f, 1f}){
			this.vehicle.loadLevel = level;
			JSONObject js = this.vehicle.toJSON();
			Vehicle copy = new Vehicle(1, 0, null);
			copy.fromJson(js);
			// The copy starts with vehicle id 0 and must take 2 from the JSON.
			assertEquals(2, copy.vehicleId);
			assertTrue(js.similar(copy.toJSON()));
		}
	}

	@Test
	public void deltaSendsOnlyTheFirstEntryWhenNothingChanged() throws JSONException{
		this.vehicle.addBooking(new JobInfo(7, this.now), 0, 0);
		this.vehicle.addBooking(new JobInfo(8, this.now + MINUTE), 0, 0);
		Vehicle copy = new Vehicle(1, 2, null);
		// A delta since just before lastUpdate carries both bookings.
		copy.fromJson(this.vehicle.toJsonDelta(this.vehicle.lastUpdate - 1));
		assertEquals(2, copy.getEntryCount());

		// Setting the state directly does not move lastUpdate, so a delta since lastUpdate is
		// partial and holds only the first entry.
		this.vehicle.getEntry(0).mState = 2;
		JSONObject delta = this.vehicle.toJsonDelta(this.vehicle.lastUpdate);
		assertEquals(Vehicle.UPDATE_PARTIAL, delta.getInt(Vehicle.UPDATE_KEY));
		assertEquals(1, delta.getJSONArray(Vehicle.QUEUE_KEY).length());
		// Applying the partial delta merges: the copy keeps both entries, and only job 7 takes the
		// new state 2.
		copy.fromJson(delta);
		assertEquals(2, copy.getEntryCount());
		assertEquals(2, copy.getBooking(7).mState);
	}

	@Test
	public void fromJsonRefusesMissingUpdateTypeAndUnknownKinds() throws JSONException{
		JSONObject js = this.vehicle.toJSON();
		js.remove(Vehicle.UPDATE_KEY);
		// Without the update key, fromJson throws; with it restored, a queue entry of type 9 is
		// refused by ScheduleEntry.fromJson.
		assertThrows(JSONException.class, () -> this.vehicle.fromJson(js));
		js.put(Vehicle.UPDATE_KEY, Vehicle.UPDATE_FULL).put(Vehicle.QUEUE_KEY, new JSONArray("[[9,0,0,0,0]]"));
		assertThrows(JSONException.class, () -> this.vehicle.fromJson(js));
	}

	@Test
	public void availableBetweenOnlyOutsideUnstartedScheduledBookings(){
		long ten = this.now + 60 * MINUTE;
		this.vehicle.addBooking(new JobInfo(7, ten), 0, (int)(30 * MINUTE));
		// Booking 8 has no scheduled time, so it never blocks a window.
		this.vehicle.addBooking(new JobInfo(8, 0), 0, (int)(30 * MINUTE));
		assertFalse(this.vehicle.isAvailableBetween(ten + 15 * MINUTE, ten + 20 * MINUTE));
		// Both ends count, so a window starting exactly at the booking's end overlaps, while one
		// starting a minute later is free.
		assertFalse(this.vehicle.isAvailableBetween(ten + 30 * MINUTE, ten + 40 * MINUTE));
		assertTrue(this.vehicle.isAvailableBetween(ten + 31 * MINUTE, ten + 40 * MINUTE));
		this.vehicle.updateBooking(7, ten, 3);
		// Once booking 7 is started, it no longer blocks its own slot.
		assertTrue(this.vehicle.isAvailableBetween(ten, ten + MINUTE));
		// Touching ends overlap: 0 to 10 meets 10 to 20, but not 11 to 20.
		assertTrue(Vehicle.intervalsOverlap(0, 10, 10, 20));
		assertFalse(Vehicle.intervalsOverlap(0, 10, 11, 20));
	}
}
