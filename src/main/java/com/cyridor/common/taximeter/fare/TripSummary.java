/*
 * Keeps a trip's distance, time and fare totals three ways: by phase, by motion and by charge.
 * Each map is prefilled with its own zeroed Totals for every constant, so callers can get a key
 * and write to it without a null check.
 */
package com.cyridor.common.taximeter.fare;

import java.util.EnumMap;

/**
 * A trip's taximeter totals, split by phase, by motion and by charge. Every map holds a Totals for
 * each of its constants from construction on.
 */
public class TripSummary {

	public enum Phase {run, wait}

	public enum Motion {moving, traffic}

	public enum Charge {initial, free, paid}

	/**
	 * Distance, time and fare, each in thousandths.
	 */
	public static class Totals {
		public long distance = 0;
		public long time = 0;
		public long fare = 0;
	}

	public final EnumMap<Phase, Totals> byPhase = totalsFor(Phase.class);
	public final EnumMap<Motion, Totals> byMotion = totalsFor(Motion.class);
	public final EnumMap<Charge, Totals> byCharge = totalsFor(Charge.class);

	/**
	 * Builds the EnumMap for any enum class and gives every constant a separate Totals, so no two
	 * keys share one object.
	 */
	private static <E extends Enum<E>> EnumMap<E, Totals> totalsFor (Class<E> keys){
		EnumMap<E, Totals> map = new EnumMap<E, Totals>(keys);
		for (E key : keys.getEnumConstants()){
			map.put(key, new Totals());
		}
		return map;
	}
}
