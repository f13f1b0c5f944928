/*
 * Walks once through the dispatch and metrics types with sample values and prints each result: a
 * queue seeded from JSON and then filled, a vehicle given a booking, an offer and a block, a trip
 * summary printed twice, and a ratio. Every time is an offset from the one timestamp read at the
 * start.
 */
import com.cyridor.common.metrics.Ratio;
import com.cyridor.common.metrics.TripReport;
import com.cyridor.common.taximeter.fare.TripSummary;
import com.cyridor.devicetracker.data.VehicleBlock;
import com.cyridor.devicetracker.datatypes.JobInfo;
import com.cyridor.dispatch.jobs.JobQueue;
import com.cyridor.dispatch.vehicle.Vehicle;

import org.json.JSONObject;

/**
 * Calls the library as a caller would: a job queue, a vehicle's schedule, a trip report and a ratio.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		long now = System.currentTimeMillis();

		JobQueue queue = new JobQueue(new JSONObject("{\"id\": 1, \"js\": []}"));
		// Job 101 goes in first but is due ten minutes later, so the printed queue lists 100
		// first, because addEntry keeps time order.
		queue.addEntry(new JobQueue.QueueEntry(101, now + 600000, 4, 2, new JobQueue.TripFlags()));
		queue.addEntry(new JobQueue.QueueEntry(100, now, 3, 1, new JobQueue.TripFlags()));
		System.out.println("queue: " + queue.toJSON());

		Vehicle vehicle = new Vehicle(1, 42, null);
		vehicle.position.activeSince = now;
		vehicle.addBooking(new JobInfo(100, now + 300000), 120, 900000);
		vehicle.createOffer(101, 60, -1);
		// VehicleBlock takes seconds, so now is divided by 1000; the block spans 7200 to 9000 s
		// ahead.
		vehicle.addBlock(new VehicleBlock(7, (int)(now / 1000) + 7200, (int)(now / 1000) + 9000), -1);
		vehicle.loadLevel = 0.42f;
		System.out.println("vehicle status: " + vehicle.getStatus() + ", available: " + vehicle.isAvailable());
		System.out.println("vehicle: " + vehicle.toJSON());

		TripSummary summ = new TripSummary();
		// Totals are in thousandths, so 5200 prints as 5.20 m and 14600 as a fare of 14.60.
		summ.byPhase.get(TripSummary.Phase.run).distance = 5200;
		summ.byPhase.get(TripSummary.Phase.run).fare = 14600;
		summ.byMotion.get(TripSummary.Motion.moving).distance = 5200;
		summ.byMotion.get(TripSummary.Motion.traffic).time = 90000;
		summ.byPhase.get(TripSummary.Phase.wait).time = 120000;
		summ.byCharge.get(TripSummary.Charge.initial).fare = 3500;
		summ.byCharge.get(TripSummary.Charge.paid).fare = 1100;
		TripReport.printSummary("Trip 100", summ);
		TripReport.printWaitSummary("Trip 100 waits", summ);

		Ratio ratio = new Ratio(250);
		System.out.println("250 per mille of 8000: " + ratio.scaleLong(8000) + ", of 8.0: " + ratio.scale(8.0));
	}
}
