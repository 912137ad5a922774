/*
 * Plain holder for ign, speed, km, tick and seat values.
 */
package com.dt.chauffeurman;

public class C4MaxData {

	public int ign;
	public double speed;
	public double km;
	public long tick;
	public int seat;
}
