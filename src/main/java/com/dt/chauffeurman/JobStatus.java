/*
 * Job states, each tied to an explicit integer code from 0 to 18 that getValue returns.
 */
package com.dt.chauffeurman;

public enum JobStatus {
	timeOut(0), 
	Rejected(1), 
	Pending(2),
    Commenced(3),
    Completed(4), 
    Loggedout(5), 
    Dropped(6), 
    Cancelled(7), 
    Revoked(8),
    NotRevoked(9),
    Moving(10),
    Joining(11),
    OrderReceived(12),
    Dispatched(13),
    RevokeSent(14),
    InformedGuest(15),
    OrderAlreadyExist(16),
    SMSDelivered(17),
    SMSNotDelivered(18);
	

    private final int value;
    /**
     * Codes are assigned in declaration order, so each code here equals the constant's ordinal.
     */
    private JobStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
