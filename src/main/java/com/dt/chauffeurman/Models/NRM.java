/*
 * Pairs an integer id with a message string, both public and mutable.
 */
package com.dt.chauffeurman.Models;

public class NRM {

    public int id;
    public String msg;

    public NRM(int _id, String _msg) {
        id = _id;
        msg = _msg;
    }
}
