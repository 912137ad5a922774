/*
 * Stand-in for the printer SDK's JposEntry, which no registry serves: one configured printer.
 */
package jpos.config;

public class JposEntry {
    private final String logicalName;
    public final String address;

    public JposEntry(String logicalName, String address) {
        this.logicalName = logicalName;
        this.address = address;
    }

    public String getLogicalName() {
        return logicalName;
    }
}
