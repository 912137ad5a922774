package com.dt.chauffeurman.Models;

/**
 * Wraps one vehicle identifier string, set from the constructor argument.
 */
public class Vehicle {
    public String vID;

    public Vehicle(String _msg) {
        vID = _msg;
    }
}
