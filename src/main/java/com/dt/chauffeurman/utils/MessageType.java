/*
 * Plain enum with no codes, so declaration order is its only numbering.
 */
package com.dt.chauffeurman.utils;

/**
 * Kinds of MessageEvent posted on the EventBus.
 */
public enum MessageType {
	C4MaxData,
	TaximeterStatus,
	TaximeterData,
	Toast
}
