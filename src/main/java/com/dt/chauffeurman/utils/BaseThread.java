/*
 * Thread base whose volatile exit flag is set by stopClient; invalidate does nothing here.
 */
package com.dt.chauffeurman.utils;

public class BaseThread extends Thread {
    public volatile boolean shouldExitThread = false;

    public void stopClient() {
        shouldExitThread = true;
    }

    public void invalidate() {
    }
}
