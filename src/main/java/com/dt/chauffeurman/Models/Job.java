/*
 * Holds one order as public fields. The string constructor fills them by splitting a
 * pipe-delimited record and reading it by fixed index. The no-argument constructor leaves every
 * field at its Java default. getOrderType turns the numeric type into a display label, and
 * stringtoDate turns a timestamp string into a Date.
 */
package com.dt.chauffeurman.Models;

import com.dt.chauffeurman.GConvert;
import com.dt.chauffeurman.Parsing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Job {
    public String orderId;
    public String localOrderId;
    public String orderDetails;
    public String customerPhone;
    public String latPickUp;
    public String lonPickUp;
    public String passengerName;
    public String latDrop;
    public String lonDrop;
    public String smsFooter;
    public String driverPhone;
    public int orderType;
    public int basicTime;
    public int basicDistance;
    public int duration;
    public int incTime;
    public int status;
    public int smsOnStart;
    public int smsOnMove;
    public int smsOnEnd;
    public int smsId;
    public float incFareTime;
    public float incKm;
    public float incFareKm;
    public float basicAmount;
    public float additionalFare;
    public int fareDiplayable;
    public Date pickupTime;

    /**
     * Positions 0, 1, 4 and 7 are skipped, and indexes run up to 28, so a full record needs at
     * least 29 fields. Any exception, such as an index past the end, is swallowed. Fields assigned
     * before it keep their values, and the rest stay null or zero.
     */
    public Job(String order) {
        try {
            String[] det = Parsing.split(order, '|');
            orderId = det[2];
            orderType = Parsing.getInt(det[3], 1);
            orderDetails = det[5];
            customerPhone = det[6];
            duration = Parsing.getInt(det[8], 1);
            basicAmount = Parsing.getFloat(det[9], 0);
            fareDiplayable = GConvert.ToInt(det[10]);
            additionalFare = Parsing.getFloat(det[11], 0);
            latPickUp = det[12];
            lonPickUp = det[13];
            passengerName = det[14];
            basicTime = Parsing.getInt(det[15], 0);
            basicDistance = Parsing.getInt(det[16], 0);
            incFareTime = Parsing.getFloat(det[17], 0);
            incFareKm = Parsing.getFloat(det[18], 0);
            incTime = Parsing.getInt(det[19], 0);
            incKm = Parsing.getFloat(det[20], 0);
            latDrop = det[21];
            lonDrop = det[22];
            smsFooter = det[23];
            smsOnMove = Parsing.getInt(det[24], 0);
            smsOnStart = Parsing.getInt(det[25], 0);
            smsOnEnd = Parsing.getInt(det[26], 0);
            smsId = Parsing.getInt(det[27], 1);
            driverPhone = det[28];
            pickupTime = stringtoDate(det[27]);
            // This line runs only when every earlier step succeeded; 0 is also the int default.
            status = 0;
        } catch (Exception e) {
        }
    }

    public Job() {
    }

    /**
     * Maps orderType 1 through 6 to a label; any other value, including the 0 of an unparsed job,
     * gives an empty string.
     */
    public String getOrderType() {
        switch (orderType) {
            case 1:
                return "General Order";
            case 2:
                return "NRM From Application";
            case 3:
                return "NRM From Device";
            case 4:
                return "Taximeter";
            case 5:
                return "Chauffeur";
            case 6:
                return "Fixed Order";
        }

        return "";
    }

    /**
     * Parses with the pattern yyyy-MM-dd HH:mm:ss. On a ParseException it prints the stack trace
     * and returns the current time, which was created before parsing.
     */
    private Date stringtoDate(String dateString) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date convertedDate = new Date();
        try {
            convertedDate = dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }
}
