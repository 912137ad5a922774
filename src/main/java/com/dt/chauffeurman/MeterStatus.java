package com.dt.chauffeurman;

/**
 * Codes come from getValue(), not ordinal(); keep each number unchanged.
 */
public enum MeterStatus {
	
	// Note
	// Don't change any index of status 
	Hired(0),
	ForHire(1),
	OnCall(2),
	Loggedout(3),
	OrderAccepted(4);
	
	private final int value;

	MeterStatus(int _meterStatus) {
		this.value = _meterStatus;
	}

	public int getValue() {
		return value;
	}

}
