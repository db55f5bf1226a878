/*
 * Stand-in for the Zebra EMDK (a device library, not available here): an idle scanner whose
 * listeners receive the data handed to deliver(); see README.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {
    public enum TriggerType { HARD, SOFT_ONCE }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public TriggerType triggerType = TriggerType.HARD;
    private final List<DataListener> listeners = new ArrayList<>();
    private boolean enabled;
    private boolean readPending;

    public void addDataListener(DataListener listener) {
        listeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        listeners.remove(listener);
    }

    public void enable() throws ScannerException {
        enabled = true;
    }

    public void disable() throws ScannerException {
        enabled = false;
        readPending = false;
    }

    public void read() throws ScannerException {
        if (!enabled) throw new ScannerException("scanner is not enabled");
        readPending = true;
    }

    public boolean isReadPending() {
        return readPending;
    }

    /** What the trigger would do: while a read is pending, one decoded barcode goes to each listener. */
    public void deliver(String barcode) {
        if (!readPending) return;
        ScanDataCollection data = new ScanDataCollection(ScannerResults.SUCCESS, barcode);
        for (DataListener listener : new ArrayList<>(listeners)) listener.onData(data);
    }
}
