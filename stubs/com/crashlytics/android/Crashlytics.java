/*
 * Stand-in for the Crashlytics crash-report service, which no registry serves.
 * A crash-report service is not rebuilt: the setters DashBoardActivity calls do nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
    public static void setUserName(String name) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }
}
