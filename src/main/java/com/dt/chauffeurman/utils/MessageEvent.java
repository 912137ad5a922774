/*
 * Carries one message on the EventBus: messageType says what the event means, and each constructor
 * sets it with one payload, a string, TaximeterData or boolean, leaving other fields at defaults.
 */
package com.dt.chauffeurman.utils;

import com.dt.chauffeurman.TaximeterData;

public class MessageEvent {
	public MessageType messageType;
	public String stringValue;
	public TaximeterData taximeterData;
	public int intValue;
	public boolean boolValue;
	public double doubleValue;
	
	/**
	 * Used by LocalTMClient to send C4MaxData as JSON text in stringValue.
	 */
	public MessageEvent(MessageType messageType, String stringValue) {
		this.messageType = messageType;
		this.stringValue = stringValue;
	}
	public MessageEvent(MessageType messageType, TaximeterData taximeterData) {
		this.messageType = messageType;
		this.taximeterData = taximeterData;
	}
	public MessageEvent(MessageType messageType, boolean value) {
		this.messageType = messageType;
		this.boolValue = value;
	}
}
