package com.dt.chauffeurman.Models;

/**
 * Pairs an integer id with transaction text, stored in TransText.
 */
public class Transaction {

    public int id;
    public String TransText;

    public Transaction(int _id, String trans) {
        id = _id;
        TransText = trans;
    }
}
