/*
 * Holds the jobs of one queue id in time order and writes them to compact JSON. addEntry keeps the
 * list sorted by timeMillis and drops older copies of the same jobId, and removeExpired relies on
 * that order to trim only from the head. Every method that touches the list synchronizes on the
 * instance, and addEntry, takeById and removeExpired refresh mTimestamp when they change it. Each
 * QueueEntry is a positional JSON array whose optional fifth element is a TripFlags object written
 * only when it has content.
 */
package com.cyridor.dispatch.jobs;

import com.cyridor.devicetracker.datatypes.JsonSerializable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobQueue implements JsonSerializable{

	/**
	 * Sorted by ascending timeMillis as long as entries arrive through addEntry; fromJSON keeps
	 * the input's order instead.
	 */
	private List<QueueEntry> entries;
	private int queueId;
	/**
	 * Wall-clock millis of the last list change, or of construction.
	 */
	public long mTimestamp;
	public static final String ID_KEY = "id";
	public static final String JOBS_KEY = "js";

	public static class TripFlags implements JsonSerializable {
		public static final String WAIT_COUNT_KEY = "wc";
		public static final String RVID_KEY = "rvid";
		public static final String VISITED_KEY = "vt";
		public static final String UNVISITED_KEY = "ut";

		/**
		 * Zero stands for absent: toJSON leaves zero counters out and optInt reads a missing key
		 * back as 0.
		 */
		public int waitCount = 0;
		public int revisionId = 0;
		/**
		 * Null stands for an empty set, since parseIdSet returns null for a missing or empty
		 * array.
		 */
		public HashSet<Integer> visitedIds;
		public HashSet<Integer> unvisitedIds;

		public TripFlags (){

		}

		public TripFlags (JSONObject js){
			if (js != null){
				this.fromJSON(js);
			}
		}

		@Override
		public void fromJSON(JSONObject js){
			this.waitCount = js.optInt(WAIT_COUNT_KEY);
			this.revisionId = js.optInt(RVID_KEY);

			this.visitedIds = parseIdSet(js.optJSONArray(VISITED_KEY));
			this.unvisitedIds = parseIdSet(js.optJSONArray(UNVISITED_KEY));
		}

		@Override
		public JSONObject toJSON() throws JSONException{
			JSONObject js = new JSONObject();
			// putOpt with a null value skips the key, so zero counters never reach the JSON.
			js.putOpt(WAIT_COUNT_KEY, this.waitCount != 0 ? this.waitCount : null);
			js.putOpt(RVID_KEY, this.revisionId != 0 ? this.revisionId : null);
			js.putOpt(VISITED_KEY, toJsonArray(this.visitedIds));
			js.putOpt(UNVISITED_KEY, toJsonArray(this.unvisitedIds));
			return js;
		}
		
		/**
		 * True exactly when toJSON would write at least one key; QueueEntry.toJsonArray uses it to
		 * decide whether to append the flags element.
		 */
		boolean hasContent (){
			return (this.waitCount != 0 || this.revisionId != 0 || ((this.visitedIds != null) && !this.visitedIds.isEmpty()) || ((this.unvisitedIds != null) && !this.unvisitedIds.isEmpty()));
		}

		public static HashSet<Integer> parseIdSet (JSONArray js){
			if((js != null) && (js.length() > 0)){
				HashSet<Integer> out = new HashSet<Integer>();
				for (int i = 0; i < js.length(); i++){
					// Items that are not numbers become 0, and repeated ids collapse into one.
					out.add(js.optInt(i));
				}
				return out;
			}
			else{
				return null;
			}
		}

		public static JSONArray toJsonArray (Set<Integer> ids){
			if((ids != null) && !ids.isEmpty()){
				JSONArray arr = new JSONArray();
				// Order follows HashSet iteration, so two writes of the same set may list ids
				// differently.
				for (int i : ids){
					arr.put(i);
				}
				return arr;
			}
			else{
				return null;
			}
		}
		
	}

	/**
	 * Wire form is [jobId, time in seconds, zoneId, passengers, flags?].
	 */
	public static class QueueEntry {
		public long jobId;
		public long timeMillis;
		public int zoneId;
		public int passengers;
		public TripFlags flags;
		public QueueEntry(long jobId, long timeMillis, int zoneId, int passengers, TripFlags flags){
			this.jobId = jobId;
			this.timeMillis = timeMillis;
			this.zoneId = zoneId;
			this.passengers = passengers;
			this.flags = flags;
		}
		
		public QueueEntry(JSONArray js) throws JSONException{
			this.fromJson(js);
		}
		
		public void fromJson(JSONArray js) throws JSONException{
			this.jobId = js.getLong(0);
			// Time travels in whole seconds and is kept in millis, e.g. 1700 becomes 1700000.
			this.timeMillis = js.getLong(1) * 1000l;
			this.zoneId = js.getInt(2);
			this.passengers = js.optInt(3);
			// A missing flags element still yields a TripFlags with default values, so flags is
			// non-null after parsing.
			this.flags = new TripFlags(js.optJSONObject(4));
		}
		
		public JSONArray toJsonArray() throws JSONException{
			JSONArray js = new JSONArray();
			js.put(this.jobId);
			// Integer division drops the sub-second part, e.g. 1500999 ms goes out as 1500.
			js.put(this.timeMillis / 1000);
			js.put(this.zoneId);
			js.put(this.passengers);

			// Relies on flags being non-null, which the JSON constructor guarantees.
			if (this.flags.hasContent()){
				js.put(this.flags.toJSON());
			}
			return js;
		}
	}
	
	/**
	 * Drops leading entries timed strictly before currentMillis and stops at the first one that is
	 * not; an entry exactly at currentMillis stays. Returns whether anything was removed.
	 */
	boolean removeExpired(long currentMillis){
		
		boolean removed = false;
		
		synchronized (this) {
			while ((this.entries.size() > 0) && (this.entries.get(0).timeMillis < currentMillis)){
				this.entries.remove(0);
				removed = true;
				this.mTimestamp = System.currentTimeMillis();
			}
		}
		
		return removed;
	}
	
	/**
	 * Inserts before the first entry with a strictly later time, so equal times keep arrival
	 * order, and removes any existing entry with the same jobId in the same pass. E.g. [A@10,
	 * B@30] plus B@20 becomes [A@10, B@20, B@30], then the old B is removed, giving [A@10, B@20].
	 */
	public void addEntry(QueueEntry entry){
		
		synchronized (this) {
			boolean added = false;
			int index = 0;
			while (index < this.entries.size()){
				QueueEntry e = this.entries.get(index);
				if ((!added) && (entry.timeMillis < e.timeMillis)){
					this.entries.add(index,entry);
					added = true;
					// Skips past the inserted entry so index again points at e, which the insert
					// shifted up by one.
					index++;
				}
				if (entry.jobId == e.jobId){
					this.entries.remove(index);
					// Cancels the coming increment so the element that slid into this slot is
					// checked next.
					index--;
				}
				index++;
			}
			
			// No later entry was found, which includes an empty list, so the new entry goes at the
			// tail.
			if (!added){
				this.entries.add(entry);
			}
			
			this.mTimestamp = System.currentTimeMillis();
		}
	}
	
	/**
	 * Removes and returns the first entry with this jobId, or returns null; mTimestamp changes
	 * only on a hit.
	 */
	public QueueEntry takeById(long id) {
		
		QueueEntry taken = null;
		
		synchronized (this) {
			int index = 0;
			while (index < this.entries.size()){
				QueueEntry e = this.entries.get(index);
				if (id == e.jobId){
					taken = e;
					this.entries.remove(index);
					this.mTimestamp = System.currentTimeMillis();
					break;
				}
				index++;
			}
		}
		return taken;
	}
	
	JobQueue(int queueId){
		this.entries = new ArrayList<QueueEntry>();
		this.queueId = queueId;
		this.mTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * The list must exist before fromJSON, which appends to it.
	 */
	public JobQueue (JSONObject js) throws JSONException{
		this.entries = new ArrayList<QueueEntry>();
		this.mTimestamp = System.currentTimeMillis();
		this.fromJSON(js);
	}
	
	@Override
	public void fromJSON (JSONObject js) throws JSONException{
		synchronized (this) {
			this.queueId = js.getInt(ID_KEY);
			JSONArray jobs = js.getJSONArray(JOBS_KEY);
			for (int i = 0; i < jobs.length(); i++){
				this.entries.add(new QueueEntry(jobs.getJSONArray(i)));
			}
		}
	}
	
	@Override
	public JSONObject toJSON() throws JSONException{
		synchronized (this) {
			JSONObject js = new JSONObject();
			js.put(ID_KEY, this.queueId);
			JSONArray arr = new JSONArray();
			for (QueueEntry e : this.entries){
				arr.put(e.toJsonArray());
			}
			js.put(JOBS_KEY, arr);
			return js;
		}
	}
	
	public synchronized boolean isEmpty(){
		return this.entries.isEmpty();
	}
	
	/**
	 * A new list sharing the same QueueEntry objects, so changes to an entry show through.
	 */
	public synchronized List<QueueEntry> copyEntries (){
		return new ArrayList<QueueEntry>(entries);
	}

	public int getQueueId (){
		return this.queueId;
	}
	
	public int countAvailable (int minZoneId, int maxZoneId, long currentTimeMillis){
		synchronized (this) {
			// A negative bound means no limit on that side, e.g. (-1, 5) counts zones up to 5.
			if (minZoneId < 0){
				minZoneId = Integer.MIN_VALUE;
			}
			
			if (maxZoneId < 0){
				maxZoneId = Integer.MAX_VALUE;
			}
			
			int count = 0;
			for (QueueEntry e : this.entries){
				// Counts entries already due, in zone range, with no wait count.
				if ((e.timeMillis < currentTimeMillis) && (minZoneId <= e.zoneId) && (e.zoneId <= maxZoneId) && (e.flags.waitCount == 0)){
					count++;
				}
			}
			return count;
		}
	}
	
	public int countFlagged (long currentTimeMillis){
		synchronized (this) {
			int count = 0;
			for (QueueEntry e : this.entries){
				// Counts due entries with a positive wait count, the ones countAvailable leaves
				// out.
				if ((e.timeMillis < currentTimeMillis) && (e.flags.waitCount > 0)){
					count++;
				}
			}
			return count;
		}
	}
	
	/**
	 * Scans the whole list rather than relying on its order, and returns on the first earlier
	 * entry.
	 */
	public synchronized boolean hasEntryBefore(long timeMillis){
		
		for (QueueEntry e : this.entries){
			if (e.timeMillis < timeMillis){
				return true;
			}
		}
		
		return false;
	}
}
