/*
 * Keeps one vehicle's schedule of bookings, offers and time blocks alongside its position, load
 * level, charging flag and blocked payment types, and writes them to and reads them from JSON.
 * Schedule reads and writes synchronize on the instance; mutators refresh lastUpdate and most also
 * set dirty. The status comes from whether the position is active and whether the head entry has
 * started. toJsonDelta sends the whole queue when lastUpdate is newer than the caller's stamp and
 * only the head otherwise, and fromJson applies either form. Blocked payment types live in a set
 * that is mirrored into a JSON array for output.
 */
package com.cyridor.dispatch.vehicle;

import com.cyridor.dispatch.vehicle.schedule.Offer;
import com.cyridor.dispatch.vehicle.schedule.TimeBlock;
import com.cyridor.dispatch.vehicle.schedule.ScheduleEntry;
import com.cyridor.dispatch.vehicle.schedule.Booking;
import com.cyridor.devicetracker.data.VehicleBlock;
import com.cyridor.devicetracker.datatypes.JobInfo;
import com.cyridor.devicetracker.datatypes.Position;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The schedule is an ordered list in which index 0 is the current entry. An entry's mType tells
 * whether it is a Booking, an Offer or a TimeBlock. lastUpdate decides between full and partial
 * deltas, and dirty is set on changes.
 */
public class Vehicle {

	public int fleetId = 0;
	public int vehicleId = 0;

	/**
	 * Bookings added through addBooking land in scheduled-time order via insertBooking; offers,
	 * blocks and replaced bookings go at the index the caller gives.
	 */
	protected final List<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
	protected final List<Position> locations = new ArrayList<Position>();
	
	public Position position = null;
	public float loadLevel = 0f;
	private boolean charging = false;
	public long firstTime = 0;
	public long lastTime = -1;
	public long lastUpdate = 0;
	/**
	 * Set by updateBlockedIds whenever the blocked set changes.
	 */
	public long blockUpdate = 0;
	public boolean dirty = true;
	/**
	 * Null while blockedSet is empty, so putOpt leaves the "bl" key out.
	 */
	JSONArray blockedIds = null;
	HashSet<PaymentType> blockedSet = new HashSet<PaymentType>();
	
	/**
	 * Source of offer ids; it is neither written nor read by the JSON methods.
	 */
	public int nextEntryId = 0;

	/**
	 * Bit flags: fromJson treats any value with the UPDATE_FULL bit set as a full update.
	 */
	public static final int UPDATE_PARTIAL	= 1;
	public static final int UPDATE_FULL = 2;
	
	public static final String VEHICLE_ID_KEY = "vid";
	public static final String QUEUE_KEY = "q";
	public static final String LEVEL_KEY = "l";
	public static final String CHARGE_KEY = "c";
	public static final String CID_KEY = "cid";
	public static final String UPDATE_KEY = "ut";
	public static final String TIMESTAMP_KEY = "ts";
	public static final String BLOCKED_KEY = "bl";

	public Vehicle (int fleetId, int vehicleId, Position pos){

		this.fleetId = fleetId;
		this.vehicleId = vehicleId;
		this.position = pos;
		// A null position is swapped for a default Position so getLocationTime can read it.
		if (this.position == null){
			this.position = new Position();
		}
		this.lastUpdate = System.currentTimeMillis();
	}

	public long getLocationTime(){
		return this.position.locationTime;
	}
	
	public Position getPosition () {
		return this.position;
	}

	// 0 = offline, 1 = available, 2 = first entry started, 3 = first entry is a started offer
	public boolean isAvailable() {
		// Only an online vehicle whose head entry has not started counts as available.
		return getStatus() == 1;
	}

	public boolean isOccupied() {
		return getStatus() == 3;
	}
	
	public synchronized int getStatus() {
		int status = 0;
		// A non-zero activeSince marks the vehicle online.
		if ((this.position != null) && (this.position.activeSince != 0)){
			status = 1;
		}
		// A started head entry overrides the online check, e.g. a head offer with mState 1 gives 3
		// even with no active position.
		if (!this.entries.isEmpty() && (this.entries.get(0).mState != 0)){
			status = (this.entries.get(0).mType != Offer.TYPE) ? 2 : 3;
		}
		return status;
	}
	
	/**
	 * Updates the first booking with this id; only state 3 stores actualTime, and only lastUpdate
	 * is touched, not dirty.
	 */
	public void updateBooking (long bookingId, long actualTime, int state) {
		synchronized (this) {
			int index = 0;
			for (ScheduleEntry e : this.entries) {
				if (e.mType == Booking.TYPE) {
					Booking b = (Booking)e;
					if (b.jobId == bookingId) {
						b.mState = state;
						if(state == 3){
							b.actualTime = actualTime;
						}
						this.lastUpdate = System.currentTimeMillis();
						// Charging belongs to the head booking in state 3, so any other state
						// there ends it.
						if((index == 0) && (b.mState != 3)){
							this.charging = false;
						}
						return;
					}
				}
				// Tracks the position so the head booking can be recognised.
				index++;
			}
		}
	}
	
	public void updateOffer (int offerId, long actualTime, int state) {
		synchronized (this) {
			for (ScheduleEntry e : this.entries) {
				if (e.mType == Offer.TYPE) {
					Offer o = (Offer)e;
					if (o.mId == offerId) {
						o.mState = state;
						// For offers, state 1 is the one that records actualTime.
						if(state == 1){
							o.actualTime = actualTime;
						}
						this.lastUpdate = System.currentTimeMillis();
						return;
					}
				}
			}
		}
	}
	
	public void removeBooking (long bookingId) {
		synchronized (this) {
			for (int i = 0; i < entries.size(); i++){
				if ((entries.get(i).mType == Booking.TYPE) && (((Booking)entries.get(i)).jobId == bookingId)){
					entries.remove(i);
					this.lastUpdate = System.currentTimeMillis();
					this.dirty = true;
					// Removing the head booking ends charging, since charging is tied to it.
					if(i == 0){
						this.charging = false;
					}
					return;
				}
			}
		}
	}

	public synchronized ScheduleEntry getEntry (int index){
		// A negative index is passed on to the list, which throws.
		if (index < entries.size()){
			return entries.get(index);
		}
		return null;
	}

	public long getBookingTime (long bookingId){
		synchronized(this) {
			for (int i = 0; i < entries.size(); i++){
				if ((entries.get(i).mType == Booking.TYPE) && (((Booking)entries.get(i)).jobId == bookingId)){
					// Returns the actual time, not the scheduled one; 0 means no booking with this
					// id or one with no actual time yet.
					return ((Booking)entries.get(i)).actualTime;
				}
			}
		}
		return 0;
	}

	public Booking getBooking (long bookingId){
		synchronized (this) {
			for (int i = 0; i < entries.size(); i++){
				if ((entries.get(i).mType == Booking.TYPE) && (((Booking)entries.get(i)).jobId == bookingId)){
					return (Booking)entries.get(i);
				}
			}
		}
		return null;
	}
	
	private static boolean isPending(Booking b){
		// Unstarted and due within the next 900000 ms (15 minutes), past times included; a
		// scheduledTime of 0 is always earlier, so such bookings count too.
		return (b.mState <= 0) && (b.scheduledTime < (System.currentTimeMillis() + 15 * 60 * 1000l));		
	}
	
	public synchronized boolean hasPending (){
		return (this.countPending() > 0);
	}
	
	public boolean hasOffer(){
		synchronized (this){
			for (ScheduleEntry e : entries){
				if(e.mType == Offer.TYPE){
					return true;
				}
			}
			return false;
		}
	}
	
	public int countPending (){
		int count = 0;
		synchronized(this){
			for (int i = 0; i < this.entries.size(); i++){
				if ((this.entries.get(i).mType == Booking.TYPE) && isPending((Booking)this.entries.get(i))){
					count++;
				}
			}
		}
		return count;
	}

	public synchronized int getEntryCount(){
		return entries.size();
	}
	
	public synchronized boolean updateCharging (boolean c, long bookingId){
		
		boolean didChange = false;

		if(!this.entries.isEmpty() && (this.entries.get(0).mType == Booking.TYPE)){
			Booking b = (Booking)this.entries.get(0);
			if(b.jobId == bookingId){
				boolean oldCharge = this.charging;
				this.charging = c && (b.mState == 3);
				if(oldCharge != this.charging){
					didChange = true;
					this.lastUpdate = System.currentTimeMillis();
					this.dirty = true;
				}
			}
		}
		// True only when the flag actually flipped, which is also when lastUpdate and dirty are
		// set.
		return didChange;
	}

	public boolean isCharging(){
		return this.charging;
	}
	
	public long getFirstBookingId(){
		
		synchronized (this) {
			for (int i = 0; i < this.entries.size(); i++){
				if (this.entries.get(i).mType == Booking.TYPE){
					return ((Booking)this.entries.get(i)).jobId;
				}
			}
		}
		
		// 0 means no booking in the schedule.
		return 0;
	}
	
	public Booking getFirstBooking(){
		
		synchronized(this){
			for (int i = 0; i < this.entries.size(); i++){
				if (this.entries.get(i).mType == Booking.TYPE){
					return (Booking)this.entries.get(i);
				}
			}
		}
		
		return null;
	}

	
	public ArrayList<Long> getBookingIds (){
		synchronized (this) {
			// Ids come in schedule order.
			ArrayList<Long> ids = new ArrayList<>();
			for (int i = 0; i < this.entries.size(); i++){
				if (this.entries.get(i).mType == Booking.TYPE){
					ids.add(((Booking)this.entries.get(i)).jobId);
				}
			}
			return ids;
		}
	}
	
	public synchronized void replaceBooking(JobInfo trip, int insertAt, int etaSeconds, int duration){
		// The old copy is removed first, so insertAt counts positions in the shortened list; an
		// index out of range appends.
		this.removeBooking(trip.id);
		int index = insertAt;
		if ((index < 0) || (index > this.entries.size())){
			index = this.entries.size();
		}
		Booking booking = new Booking(trip, etaSeconds, duration);
		this.entries.add(index, booking);
		this.lastUpdate = System.currentTimeMillis();
		this.dirty = true;
	}
	
	public void addBooking(JobInfo trip, int etaSeconds, int duration){
		synchronized (this) {
			// Only the first booking with this id is replaced.
			for (int i = 0; i < entries.size(); i++){
				if ((entries.get(i).mType == Booking.TYPE) && (((Booking)entries.get(i)).jobId == trip.id)){
					Booking b = (Booking)this.entries.remove(i);
					Booking newb = new Booking(trip, etaSeconds, duration);
					// An unchanged scheduled time keeps the booking's slot; a changed one goes
					// through the sorted insert.
					if(b.scheduledTime == trip.scheduledTime){
						// No change in schedule time, insert at same place
						entries.add(i,newb);
					}
					else{
						// Different time, insert in sorted order
						insertBooking(newb);
					}
					this.lastUpdate = System.currentTimeMillis();
					this.dirty = true;
					return;
				}
			}
			insertBooking(new Booking(trip, etaSeconds, duration));
			this.lastUpdate = System.currentTimeMillis();
			this.dirty = true;
		}
	}
	
	/**
	 * Inserts before the first unstarted entry due at or after the new booking, comparing
	 * scheduledTime or, where that is 0, actualTime; started entries are always passed. E.g.
	 * unstarted entries at 100 and 200 plus a booking at 150 give index 1, and a tie goes before
	 * the existing entry. Returns the final index.
	 */
	private int insertBooking(Booking booking){
		int index = 0;
		while(index < entries.size()){
			ScheduleEntry e = entries.get(index);
			if ((e.mState <= 0) && ((e.scheduledTime != 0) || (e.actualTime >= booking.scheduledTime)) && ((e.scheduledTime == 0) || (e.scheduledTime >= booking.scheduledTime))){
				this.entries.add(index,booking);
				break;
			}
			index++;
		}
		// After an insert the list has grown past index, so this branch only runs when the loop
		// found no slot.
		if(index >= entries.size()){
			this.entries.add(booking);
			index = this.entries.size() - 1;
		}
		
		return index;
	}
	
	/**
	 * Replaces the block with the same id in its current slot and does nothing if there is none.
	 */
	public void updateBlock(VehicleBlock block){
		
		synchronized (this){
			for (int i = 0; i < this.entries.size(); i++){
				if ((this.entries.get(i).mType == TimeBlock.TYPE) && (((TimeBlock)this.entries.get(i)).blockId == block.mId)){
					this.entries.remove(i);
					long startMillis = block.startTime * 1000l;
					// Block times are seconds; this difference is int arithmetic, so it holds
					// spans up to 2147483 seconds, e.g. 3600 to 5400 gives 1800000 ms.
					int duration = (block.endTime - block.startTime) * 1000;
					this.entries.add(i, new TimeBlock(block.mId, startMillis, duration));
					this.lastUpdate = System.currentTimeMillis();
					this.dirty = true;
					break;
				}
			}
		}
	}
	
	public synchronized void addBlock (VehicleBlock block, int index){
		// Any existing block with this id goes first, so the index counts positions without it.
		removeBlock(block.mId);
		int setIndex = index;
		// Out-of-range indexes append, as in createOffer and replaceBooking.
		if(setIndex < 0 || setIndex > this.entries.size()){
			setIndex = this.entries.size();
		}
		
		long startMillis = block.startTime * 1000l;
		int duration = (block.endTime - block.startTime) * 1000;
		TimeBlock tb = new TimeBlock(block.mId, startMillis, duration);
		this.entries.add(setIndex, tb);
		this.lastUpdate = System.currentTimeMillis();
		this.dirty = true;
	}
		
	public void removeBlock(int blockId){
		
		synchronized (this){
			for (int i = 0; i < this.entries.size(); i++){
				if ((this.entries.get(i).mType == TimeBlock.TYPE) && (((TimeBlock)this.entries.get(i)).blockId == blockId)){
					this.entries.remove(i);
					this.lastUpdate = System.currentTimeMillis();
					this.dirty = true;
					break;
				}
			}
		}
	}
	
	public TimeBlock getBlock (){
		synchronized (this){
			for (int i = 0; i < this.entries.size(); i++){
				// Returns the first block in schedule order, not necessarily the earliest in time.
				if (this.entries.get(i).mType == TimeBlock.TYPE){
					return (TimeBlock)this.entries.get(i);
				}
			}
		}
		return null;
	}
	
	public void removeOffer (int offerId){
		synchronized (this) {
			for (int i = 0; i < entries.size(); i++){
				if ((entries.get(i).mType == Offer.TYPE) && (((Offer)entries.get(i)).mId == offerId)) {
					entries.remove(i);
					this.lastUpdate = System.currentTimeMillis();
					this.dirty = true;
					return;
				}
			}
		}
	}

	public synchronized Offer createOffer(long bookingId, int etaSeconds, int insertAt){
		int index = insertAt;
		if ((index < 0) || (index > this.entries.size())){
			index = this.entries.size();
		}
		// Post-increment means the first offer gets id 0 and each later one the next number.
		Offer offer = new Offer(nextEntryId++, bookingId, etaSeconds);
		entries.add(index, offer);
		this.lastUpdate = System.currentTimeMillis();
		this.dirty = true;
		return offer;
	}
	
	public static boolean intervalsOverlap(long start1, long end1, long start2, long end2){
		// Intervals are closed, so touching ends overlap, e.g. [0,10] and [10,20].
		return (start1 <= end2) && (end1 >= start2);
	}

	public enum PaymentType
	{
		funds ("fd");
		
		/**
		 * This abbreviation is what goes into the "bl" JSON array.
		 */
		final String abrv;
		
		PaymentType(String abrev){
			this.abrv = abrev;
		}
	}

	/**
	 * Sets vehicleId, the schedule and loadLevel only, and leaves lastUpdate and dirty untouched.
	 */
	public void fromJson (JSONObject jo) throws JSONException {

		synchronized (this) {

			this.vehicleId = jo.getInt(VEHICLE_ID_KEY);
	
			JSONArray queue = jo.optJSONArray(QUEUE_KEY);
			
			int updateType = jo.getInt(UPDATE_KEY);
			
			// A full update replaces the whole local schedule with the received queue.
			if((queue != null) && ((updateType & UPDATE_FULL) != 0)){
				this.entries.clear();
				for (int i = 0; i < queue.length(); i++){
					this.entries.add(ScheduleEntry.fromJson(queue.getJSONArray(i)));
				}
			}
			else if((queue != null) && (queue.length() > 0) && !this.entries.isEmpty()){
				this.entries.remove(0);
				this.entries.add(0, ScheduleEntry.fromJson(queue.getJSONArray(0)));
			}
	
			// Convert level into float
			this.loadLevel = jo.getInt(LEVEL_KEY) / 100f;
		}

	}
	
	public JSONObject toJSON() throws JSONException{
		JSONObject result = null;
		synchronized (this) {

			result = new JSONObject();
			result.put(VEHICLE_ID_KEY, vehicleId);
			JSONArray arr = new JSONArray();
			for (ScheduleEntry entry : this.entries){
				arr.put(entry.toJsonArray());
			}
			result.put(QUEUE_KEY, arr);
			// The "c" key is present only while charging.
			result.putOpt(CHARGE_KEY, this.charging ? 1 : null);
			// Converting float to percentage
			result.put(LEVEL_KEY, (int)(this.loadLevel * 100f + 0.5f));
			// Always marked full, so a receiver replaces its entire schedule.
			result.put(UPDATE_KEY, UPDATE_FULL);
			result.putOpt(BLOCKED_KEY, this.blockedIds);
		}
		return result;
	}
	
	public JSONObject toJsonDelta(long updateStamp) throws JSONException{
		JSONObject result = null;
		synchronized (this) {
			result = new JSONObject();
			result.put(VEHICLE_ID_KEY, vehicleId);
			
			JSONArray arr = new JSONArray();
			int update = UPDATE_PARTIAL;
			// updateStamp is the caller's last sync time; e.g. lastUpdate 5000 and stamp 4000 send
			// the full queue, while equal values send only the head.
			if(this.lastUpdate > updateStamp){
				for (ScheduleEntry entry : entries){
					arr.put(entry.toJsonArray());
				}
				update = UPDATE_FULL;
			}
			else {
				// An empty schedule sends an empty array, which the receiver's partial branch
				// ignores.
				if (!this.entries.isEmpty()){
					arr.put(this.entries.get(0).toJsonArray());
				}
			}
			result.put(UPDATE_KEY, update);
			
			result.put(QUEUE_KEY, arr);
			result.putOpt(CHARGE_KEY, this.charging ? 1 : null);
			// Converting float to percentage
			result.put(LEVEL_KEY, (int)(this.loadLevel * 100f + 0.5f));
			result.putOpt(BLOCKED_KEY, this.blockedIds);
		}
		return result;
	}

	public synchronized boolean addBlockedId (PaymentType id){
		boolean added;
		// A duplicate returns false without touching blockUpdate or dirty.
		if(this.blockedSet.contains(id)){
			added = false;
		}
		else{
			this.blockedSet.add(id);
			updateBlockedIds();
			added = true;
		}

		return added;
	}

	public synchronized boolean removeBlockedId (PaymentType id){
		boolean removed;

		// Removing an absent type likewise changes nothing and returns false.
		if(!this.blockedSet.contains(id)){
			removed = false;
		}
		else{
			this.blockedSet.remove(id);
			updateBlockedIds();
			removed = true;
		}
		return removed;
	}

	/**
	 * Rebuilds the array from scratch in HashSet order; its callers hold the lock.
	 */
	private void updateBlockedIds (){
		
		if(this.blockedSet.isEmpty()){
			this.blockedIds = null;
		}
		else{
			this.blockedIds = new JSONArray();
			for (PaymentType id : this.blockedSet){
				this.blockedIds.put(id.abrv);
			}
		}
		
		this.blockUpdate = System.currentTimeMillis();
		this.dirty = true;
		
	}
	
	/**
	 * Returns false when some unstarted booking overlaps the closed window from start to end, and
	 * true otherwise. Bookings without a scheduled time never count.
	 */
	public boolean isAvailableBetween(long start, long end){
		
		synchronized (this) {
		
			for (int i = 0; i < this.entries.size(); i++){
				// Offers and time blocks never affect availability.
				if (this.entries.get(i).mType == Booking.TYPE){
					Booking b = (Booking) this.entries.get(i);
					if((b.mState <= 0) && overlapsWindow(b, start, end)){
						return false;
					}
				}
			}
			
		}
		
		return true;
	}
	
	private boolean overlapsWindow(Booking b, long start, long end){
		if (b.scheduledTime == 0){
			// No scheduled time for the booking, so it is treated as not overlapping
			return false;
		}
		// The booking occupies scheduledTime up to scheduledTime plus duration, e.g. 1000 with
		// duration 500 overlaps a window starting at 1500.
		return intervalsOverlap(b.scheduledTime, b.scheduledTime + b.duration, start, end);
	}
}
