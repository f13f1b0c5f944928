/*
 * Exercises JobQueue through a queue with id 3, which JUnit creates afresh for each test method.
 * The tests cover ordering on insert, removal by id and by time, counts over due entries, and the
 * JSON round trip. The add helper gives every entry a fourth argument of 1 and varies only the
 * wait count in its flags.
 */
package com.cyridor.dispatch.jobs;

import static org.junit.Assert.*;

import com.cyridor.dispatch.jobs.JobQueue.QueueEntry;
import com.cyridor.dispatch.jobs.JobQueue.TripFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class JobQueueTest {

	JobQueue queue = new JobQueue(3);

	QueueEntry add(long jobId, long timeMillis, int zoneId, int waitCount){
		TripFlags flags = new TripFlags();
		flags.waitCount = waitCount;
		QueueEntry e = new QueueEntry(jobId, timeMillis, zoneId, 1, flags);
		this.queue.addEntry(e);
		return e;
	}

	List<Long> ids(){
		List<Long> out = new ArrayList<Long>();
		for (QueueEntry e : this.queue.copyEntries()){
			out.add(e.jobId);
		}
		return out;
	}

	@Test
	public void addEntryKeepsTimeOrderAndOneEntryPerJob(){
		add(1, 3000, 0, 0);
		add(2, 1000, 0, 0);
		// Equal times keep insertion order, so job 3 at 3000 lands after job 1 at 3000.
		add(3, 3000, 0, 0);
		assertEquals(Arrays.asList(2l, 1l, 3l), ids());
		// Re-adding a job replaces its entry and re-sorts it: job 3 moves to 2000 and job 2 to
		// 5000, giving 3, 1, 2 with no duplicates.
		add(3, 2000, 0, 0);
		add(2, 5000, 0, 0);
		assertEquals(Arrays.asList(3l, 1l, 2l), ids());
	}

	@Test
	public void takeByIdRemovesOnlyThatJob(){
		QueueEntry e = add(1, 1000, 0, 0);
		add(2, 2000, 0, 0);
		assertSame(e, this.queue.takeById(1));
		// Once taken, the job is gone, so a second take by the same id returns null.
		assertNull(this.queue.takeById(1));
		assertEquals(Arrays.asList(2l), ids());
	}

	@Test
	public void removeExpiredDropsEntriesBeforeTheTime(){
		add(1, 1000, 0, 0);
		add(2, 2000, 0, 0);
		// Only entries strictly before 2000 expire, so job 2 stays; the second call returns false
		// because nothing was removed.
		assertTrue(this.queue.removeExpired(2000));
		assertFalse(this.queue.removeExpired(2000));
		assertEquals(Arrays.asList(2l), ids());
	}

	@Test
	public void countsSplitDueJobsByZoneAndFlag(){
		assertTrue(this.queue.isEmpty());
		add(1, 1000, 2, 0);
		add(2, 1000, 5, 0);
		add(3, 1000, 5, 1);
		add(4, 9000, 5, 0);
		// With the due time 5000, job 4 at 9000 is left out, and job 3, which has a non-zero wait
		// count, is counted as flagged and not as available, leaving 2.
		assertEquals(2, this.queue.countAvailable(-1, -1, 5000));
		assertEquals(1, this.queue.countAvailable(3, -1, 5000));
		assertEquals(1, this.queue.countAvailable(-1, 4, 5000));
		assertEquals(1, this.queue.countFlagged(5000));
		// The test is strict: 1001 finds the jobs at 1000, but 1000 does not.
		assertTrue(this.queue.hasEntryBefore(1001));
		assertFalse(this.queue.hasEntryBefore(1000));
	}

	@Test
	public void jsonRoundTripKeepsEntriesAndFlags() throws JSONException{
		QueueEntry e = add(1, 90500, 2, 3);
		e.flags.visitedIds = new HashSet<Integer>(Arrays.asList(4, 5));
		e.flags.unvisitedIds = new HashSet<Integer>();
		add(2, 91000, 4, 0);
		JSONObject js = this.queue.toJSON();
		// An entry whose flags are all default is written as four elements.
		assertEquals(4, js.getJSONArray(JobQueue.JOBS_KEY).getJSONArray(1).length());

		JobQueue copy = new JobQueue(js);
		assertEquals(3, copy.getQueueId());
		QueueEntry first = copy.copyEntries().get(0);
		// 90500 comes back as 90000, so times survive the round trip only to whole seconds.
		assertEquals(90000, first.timeMillis);
		assertEquals(3, first.flags.waitCount);
		assertEquals(e.flags.visitedIds, first.flags.visitedIds);
		// An empty unvisitedIds set does not survive; it comes back null.
		assertNull(first.flags.unvisitedIds);
		// Re-serialising the copy must still give the same JSON, because the lost half second and
		// the empty set were already absent from it.
		assertTrue(js.similar(copy.toJSON()));
	}

	@Test
	public void fromJsonNeedsTheJobsArray(){
		// An object with only the id key is refused, so the jobs array is required.
		assertThrows(JSONException.class, () -> new JobQueue(new JSONObject().put(JobQueue.ID_KEY, 1)));
	}
}
