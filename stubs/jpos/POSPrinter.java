/*
 * Stand-in for the printer SDK's POSPrinter, which no registry serves. A printer is a device: this
 * one opens a configured entry and writes what is printed to the log.
 */
package jpos;

import android.content.Context;
import android.util.Log;

import com.fenvilia.config.editor.BXLConfigLoader;

import jpos.config.JposEntry;

public class POSPrinter {
    private static final String TAG = "POSPrinter";
    private JposEntry entry;
    private boolean claimed;
    private boolean enabled;

    public POSPrinter(Context context) {
    }

    public void open(String logicalName) {
        entry = BXLConfigLoader.find(logicalName);
        // This fails with IllegalStateException, where the JavaPOS POSPrinter throws
        // JposException.
        if (entry == null)
            throw new IllegalStateException("No printer configured as " + logicalName);
    }

    public void claim(int timeout) {
        if (entry == null)
            throw new IllegalStateException("Printer not open");
        claimed = true;
    }

    public void setDeviceEnabled(boolean enabled) {
        if (!claimed)
            throw new IllegalStateException("Printer not claimed");
        this.enabled = enabled;
    }

    /**
     * The character set is ignored here; the JavaPOS printer applies it.
     */
    public void setCharacterSet(int characterSet) {
    }

    public void printNormal(int station, String data) {
        if (!enabled)
            throw new IllegalStateException("Printer not enabled");
        Log.i(TAG, entry.getLogicalName() + " (" + entry.address + ") printed: " + data);
    }

    public void close() {
        claimed = false;
        enabled = false;
        entry = null;
    }
}
