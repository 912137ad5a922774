/*
 * Stand-in for the printer SDK's BXLConfigLoader, which no registry serves: it keeps the printer
 * entries; saveFile keeps them for the printers opened after it.
 */
package com.fenvilia.config.editor;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import jpos.config.JposEntry;

public class BXLConfigLoader {
    private static List<JposEntry> saved;
    private final List<JposEntry> entries = new ArrayList<>();

    public BXLConfigLoader(Context context) {
    }

    public void openFile() throws FileNotFoundException {
        if (saved == null)
            throw new FileNotFoundException("no printer configuration saved");
        entries.clear();
        entries.addAll(saved);
    }

    public void newFile() {
        entries.clear();
    }

    public List<JposEntry> getEntries() {
        return new ArrayList<>(entries);
    }

    public void removeEntry(String logicalName) {
        for (JposEntry entry : getEntries())
            if (entry.getLogicalName().equals(logicalName))
                entries.remove(entry);
    }

    /**
     * This stub keeps only the logical name and address and ignores deviceCategory, productName
     * and deviceBus, whereas the SDK's loader records them in the entry.
     */
    public void addEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        entries.add(new JposEntry(logicalName, address));
    }

    public void saveFile() {
        saved = new ArrayList<>(entries);
    }

    public static JposEntry find(String logicalName) {
        if (saved != null)
            for (JposEntry entry : saved)
                if (entry.getLogicalName().equals(logicalName))
                    return entry;
        return null;
    }
}
