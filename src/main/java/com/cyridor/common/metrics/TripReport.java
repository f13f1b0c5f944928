/*
 * Turns trip totals kept in thousandths into fixed-width console rows with two decimals.
 * printSummary reads the run phase and the moving and traffic motions from a TripSummary's maps,
 * and printWaitSummary reads the wait phase and the initial, free and paid charge kinds; both
 * print a label, one row per category and a divider.
 */
package com.cyridor.common.metrics;

import com.cyridor.common.taximeter.fare.TripSummary;

import java.text.DecimalFormat;

public class TripReport{
	
	/**
	 * The "0.00" pattern keeps a leading zero and exactly two decimals.
	 */
	static DecimalFormat decimalFormat = new DecimalFormat("0.00");
	
	public static String formatUnits(long v){
		// Values are thousandths, so 1500 prints as "1.50" and 250 as "0.25".
		return decimalFormat.format(v / 1000.);
	}
	
	public static String formatRow (String rowName, TripSummary.Totals tot){
		// The name is left-justified in 10 columns and each value right-justified in 10.
		return String.format("%-10s: %10s m, %10s s, fare: %10s", rowName, formatUnits(tot.distance), formatUnits(tot.time), formatUnits(tot.fare));		
	}
	
	public static void printSummary (String label, TripSummary summ){
		// Each looked-up category must be present in its map, because formatRow reads fields of
		// the totals it is given.
		TripSummary.Totals runTots = summ.byPhase.get(TripSummary.Phase.run);
		TripSummary.Totals movingTots = summ.byMotion.get(TripSummary.Motion.moving);
		TripSummary.Totals trafficTots = summ.byMotion.get(TripSummary.Motion.traffic);
		String rowRun = formatRow("run", runTots);
		String rowMoving = formatRow("moving", movingTots);
		String rowTraffic = formatRow("traffic", trafficTots);
		System.out.println(String.format("%s%n%s%n%s%n%s", label, rowRun, rowMoving, rowTraffic));		
		System.out.println("-------------------------------------------------");
	}
	
	public static void printWaitSummary (String label, TripSummary summ){
		TripSummary.Totals waitTots = summ.byPhase.get(TripSummary.Phase.wait);
		TripSummary.Totals initTots = summ.byCharge.get(TripSummary.Charge.initial);
		TripSummary.Totals freeTots = summ.byCharge.get(TripSummary.Charge.free);
		TripSummary.Totals paidTots = summ.byCharge.get(TripSummary.Charge.paid);
		String rowWait = formatRow("wait", waitTots);
		String rowInit = formatRow("initial", initTots);
		String rowFree = formatRow("free", freeTots);
		String rowPaid = formatRow("paid", paidTots);
		System.out.println(String.format("%s%n%s%n%s%n%s%n%s", label, rowWait, rowInit, rowFree, rowPaid));		
		System.out.println("-------------------------------------------------");
	}
}
