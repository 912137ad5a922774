/*
 * Codes run from 1 to 7 and are fixed in each constant, so reordering the constants changes
 * ordinal() but never getValue().
 */
package com.dt.chauffeurman;

/**
 * Order types as the dispatch server numbers them; codes come from getValue().
 */
public enum OrderType {
	GeneralOrder(1),
	NRMFromApplication(2),
	NRMFromDevice(3),
	TaxiMeter(4),
	Chauffeur(5),
	FixedOrder(6),
	TaxiMeterFromApplication(7);

	private final int value;

	OrderType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
