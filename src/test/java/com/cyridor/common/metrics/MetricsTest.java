/*
 * Checks Ratio arithmetic and the text TripReport prints for a TripSummary, capturing standard
 * output to compare it with fixed rows. The rows show the format: a label padded to ten
 * characters, a colon, then each value right-aligned in ten columns with two decimals, so a stored
 * 12340 prints as 12.34.
 */
package com.cyridor.common.metrics;

import static org.junit.Assert.*;

import com.cyridor.common.taximeter.fare.TripSummary;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MetricsTest {

	@Test
	public void ratioScalesByThousandths(){
		Ratio ratio = new Ratio(250);
		assertEquals(2000, ratio.scaleLong(8000));
		assertEquals(2000, ratio.scale(8.0));
	}

	/**
	 * Swaps System.out for a buffer while print runs and restores it in finally, so a failing
	 * print cannot leave later output captured.
	 */
	static String printed(Runnable print){
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			print.run();
		}
		finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void summaryPrintsRunMovingAndTrafficRows(){
		TripSummary summ = new TripSummary();
		summ.byPhase.get(TripSummary.Phase.run).distance = 1500;
		summ.byMotion.get(TripSummary.Motion.traffic).fare = 12340;
		String text = printed(() -> TripReport.printSummary("Trip 1", summ));
		assertTrue(text.startsWith("Trip 1"));
		assertTrue(text.contains(TripReport.formatRow("run", summ.byPhase.get(TripSummary.Phase.run))));
		// Untouched Totals still print, as zeros, so the moving row appears although nothing was
		// set.
		assertTrue(text.contains("moving    :       0.00 m,       0.00 s, fare:       0.00"));
		assertTrue(text.contains("traffic   :       0.00 m,       0.00 s, fare:      12.34"));
		assertEquals("1.50", TripReport.formatUnits(1500));
	}

	@Test
	public void waitSummaryPrintsWaitAndChargeRows(){
		TripSummary summ = new TripSummary();
		summ.byPhase.get(TripSummary.Phase.wait).time = 60000;
		summ.byCharge.get(TripSummary.Charge.paid).fare = 2500;
		String text = printed(() -> TripReport.printWaitSummary("Waits", summ));
		// A wait time of 60000 thousandths prints as 60.00 s.
		assertTrue(text.contains("wait      :       0.00 m,      60.00 s"));
		assertTrue(text.contains("initial   :"));
		assertTrue(text.contains("free      :"));
		assertTrue(text.contains("paid      :       0.00 m,       0.00 s, fare:       2.50"));
	}
}
