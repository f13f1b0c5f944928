/*
 * Holds a per-mille factor and applies it to double or long values.
 */
package com.cyridor.common.metrics;

public class Ratio{
	final long perMille;

	public Ratio (long perMille){
		this.perMille = perMille;
	}

	public long scale(double val){
		return (long)(perMille * val);
	}
	
	public long scaleLong(long val){
		return perMille * val / 1000;
	}
}
