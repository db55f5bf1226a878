/*
 * Stand-in for the Urovo laser scanner's system class (a device, not available here): a present,
 * idle scanner. Decoded barcodes come as the device's "urovo.rcv.message" broadcast (see README).
 */
package android.device;

public class ScanManager {
    private boolean open;
    private boolean decoding;
    private int outputMode;

    public boolean openScanner() {
        open = true;
        return true;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public boolean getScannerState() {
        return open;
    }

    public boolean startDecode() {
        decoding = open;
        return decoding;
    }

    public boolean stopDecode() {
        decoding = false;
        return true;
    }
}
