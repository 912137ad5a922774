/*
 * Static text helpers: a delimiter split that keeps empty fields, and number parsing that falls
 * back to a caller-supplied default instead of throwing. OrdersFragment uses split to break order
 * details on '~'.
 */
package com.dt.chauffeurman;

import java.util.Vector;

public class Parsing {
    /**
     * Splits a string by a certain delimiter. An entry is always added for the
     * part between the previous position and the current one, so consecutive
     * delimiters yield empty strings.
     *
     * @param toSplit
     *            ; the string to split
     * @param sep
     *            the character which separates different data inside the string
     * @return an array of strings split by the specified delimiter
     */
    public static String[] split(String toSplit, char sep) {
        if (toSplit == null) {
            return new String[0]; // if string is null, then return an empty
            // array of strings
        }
        // curPos starts at -1, so the first search begins at index 0. prevPos returns to 0 only
        // after indexOf finds no more delimiters and curPos is -1, and that ends the loop.
        int curPos = -1, prevPos = 0;
        Vector<String> differences = new Vector<String>();
        do {
            curPos = toSplit.indexOf(sep, curPos + 1); // get the next delimiter
            // in the string
            if (prevPos == curPos) {
                differences.add(""); // nothing between delimiters, so
                // append an empty string
            } else {
                // For "a~~b" with '~' the parts are "a", then "" (delimiter right after a
                // delimiter), then "b", taken up to the end once curPos is -1. A trailing
                // delimiter, as in "a~", gives a final "". An empty input gives one "".
                differences.add(toSplit.substring(prevPos, curPos != -1 ? curPos
                        : toSplit.length())); // append the data we want to split
            }
            prevPos = curPos + 1; // get latest position of the iterator in the
            // string
        } while (prevPos != 0); // we reached the end, so break
        String[] res = new String[differences.size()];
        differences.toArray(res); // copy to a string array
        return res; // return the result.
    }

    /**
     * Safely parses an integer
     *
     * @param value        The string we want the parsed integer for
     * @param defaultValue The default value which should be returned if we were unable to parse it
     * @return The integer or default value if not found or invalid
     */
    public static int getInt(String value, int defaultValue) {
        try {
            // Catching Throwable means null, non-numeric or out-of-range text all return
            // defaultValue unchanged.
            defaultValue = Integer.parseInt(value);
        } catch (Throwable dummy) {
        }
        return defaultValue;
    }

    /**
     * Safely parses a float
     *
     * @param value        The string we want the parsed float for
     * @param defaultValue The default value which should be returned if we were unable to parse
     *                     it
     * @return The parsed float or the default if it was unable to be parsed.
     */
    public static float getFloat(String value, float defaultValue) {
        try {
            defaultValue = Float.parseFloat(value);
        } catch (Throwable dummy) {
        }
        return defaultValue;
    }
}
