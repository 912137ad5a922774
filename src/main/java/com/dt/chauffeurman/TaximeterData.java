/*
 * Holds four public string fields for taximeter readings, with no behavior.
 */
package com.dt.chauffeurman;

public class TaximeterData {

    public String km;
    public String tariffId;
    public String totalAmount;
    public String elapsedTime;
}
